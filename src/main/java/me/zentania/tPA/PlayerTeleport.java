/*
 * Handles player-to-player teleport requests on a Bukkit server. /tpa appends a timestamped
 * request to the target's queue in incoming and records the target in the requester's set in
 * outgoingIndex. /tpaccept and /tpdeny choose a request by requester UUID, by name or as the
 * oldest, then remove it from both maps. Accepting starts a repeating warmup task that teleports
 * the requester once they have stayed in the same block for the configured time. The two request
 * maps must change together, which is why pruneExpired, removeOutgoing and onQuit always touch
 * both; warmupTasks and warmupTargets are keyed by requester UUID and cleared by cancelWarmup or
 * by the task itself.
 */
package me.zentania.tPA;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class PlayerTeleport extends JavaPlugin implements Listener {

    // target UUID -> queue of requests
    private final Map<UUID, LinkedList<TPARequest>> incoming = new ConcurrentHashMap<>();
    // requester UUID -> set of targets they've requested (for outgoing duplicate check)
    private final Map<UUID, Set<UUID>> outgoingIndex = new ConcurrentHashMap<>();

    // warmup tasks & mapping for cancellation
    private final Map<UUID, BukkitTask> warmupTasks = new ConcurrentHashMap<>();
    private final Map<UUID, UUID> warmupTargets = new ConcurrentHashMap<>(); // requester -> target

    // config values
    private int requestExpireSeconds;
    /**
     * Length of the warmup in milliseconds; the running task reads it on every tick, so a reload
     * affects warmups already in progress.
     */
    private long standStillMillis;
    /**
     * Compared with >= and no zero guard, so a value of 0 or less refuses every new request.
     */
    private int maxRequestsPerTarget;
    /**
     * A value of 0 or less turns this cap off; see the > 0 guard in the /tpa handler.
     */
    private int maxOutgoingRequestsPerPlayer;
    /**
     * Only onDamage reads this; death always cancels a warmup whatever the setting.
     */
    private boolean warmupCancelOnDamage;
    private boolean useActionBarCountdown;

    @Override
    public void onEnable() {
        // Writes the bundled default config only if none exists, so the file is there before
        // loadConfigValues reads it.
        saveDefaultConfig();
        loadConfigValues();

        // Registers onQuit, onDamage and onDeath; without this, warmups would survive logouts,
        // damage and deaths until the task's own checks ran.
        getServer().getPluginManager().registerEvents(this, this);

        // register commands
        Objects.requireNonNull(getCommand("tpa")).setExecutor((sender, cmd, label, args) -> {
            // The sender must be a player because the request is keyed by the sender's UUID and
            // the teleport moves the sender.
            if (!(sender instanceof Player p)) {
                sender.sendMessage("Players only.");
                return true;
            }
            if (args.length != 1) {
                p.sendMessage(ChatColor.RED + "Usage: /tpa <player>");
                return true;
            }
            String targetName = args[0];
            Player target = Bukkit.getPlayerExact(targetName);
            if (target == null || !target.isOnline()) {
                p.sendMessage(ChatColor.RED + "Player not found or offline.");
                return true;
            }
            if (target.getUniqueId().equals(p.getUniqueId())) {
                p.sendMessage(ChatColor.RED + "You cannot send a request to yourself.");
                return true;
            }

            // outgoing duplicate check for requester
            Set<UUID> outs = outgoingIndex.computeIfAbsent(p.getUniqueId(), k -> new HashSet<>());
            // This set comes from computeIfAbsent, so the new target is added to the same instance
            // further down once every check passes.
            if (outs.contains(target.getUniqueId())) {
                p.sendMessage(ChatColor.RED + "You already have sent a request to " + target.getName());
                return true;
            }
            // Example: with the cap at 6, a player who already has requests pending to 6 different
            // targets is refused.
            if (maxOutgoingRequestsPerPlayer > 0 && outs.size() >= maxOutgoingRequestsPerPlayer) {
                p.sendMessage(ChatColor.RED + "You have too many outgoing requests. Wait or cancel them.");
                return true;
            }

            // Expired requests are pruned first so they don't count toward maxRequestsPerTarget.
            pruneExpired(target.getUniqueId()); // clean expired for target

            LinkedList<TPARequest> list = incoming.computeIfAbsent(target.getUniqueId(), k -> new LinkedList<>());
            if (list.size() >= maxRequestsPerTarget) {
                p.sendMessage(ChatColor.RED + "That player already has too many pending requests.");
                return true;
            }

            // createdAt is the millisecond timestamp that pruneExpired compares against
            // requestExpireSeconds.
            TPARequest req = new TPARequest(p.getUniqueId(), p.getName(), System.currentTimeMillis(), target.getWorld().getUID());
            // New requests go to the tail, so the head is always the oldest one that a bare
            // /tpaccept or /tpdeny picks.
            list.addLast(req);
            outs.add(target.getUniqueId());

            p.sendMessage(ChatColor.GREEN + "TPA request sent to " + target.getName() + ".");

            // build interactive message
            TextComponent header = new TextComponent(p.getName() + " wants to teleport to you.\n");
            header.setColor(ChatColor.YELLOW);

            TextComponent accept = new TextComponent("[Accept]");
            accept.setColor(ChatColor.GREEN);
            accept.setBold(true);
            // The buttons pass the requester's UUID rather than the name, and the accept and deny
            // handlers try to parse the token as a UUID first.
            accept.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/tpaccept " + p.getUniqueId()));

            TextComponent spacer = new TextComponent(" ");

            TextComponent deny = new TextComponent("[Deny]");
            deny.setColor(ChatColor.RED);
            deny.setBold(true);
            deny.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/tpdeny " + p.getUniqueId()));

            // The expiry shown here is the value at send time; pruneExpired uses the live value,
            // so a reload changes the real window for requests already pending.
            TextComponent expiry = new TextComponent("  (expires in " + requestExpireSeconds + "s)");
            expiry.setColor(ChatColor.GRAY);

            // The components are joined into one chat message; the newline in header puts the
            // buttons and the expiry on a second line.
            target.spigot().sendMessage(header, accept, spacer, deny, expiry);
            return true;
        });

        // Here the sender is the target of the request, the player being teleported to.
        Objects.requireNonNull(getCommand("tpaccept")).setExecutor((sender, cmd, label, args) -> {
            if (!(sender instanceof Player target)) {
                sender.sendMessage("Players only.");
                return true;
            }
            // Pruning first means an expired request can't be accepted, even by clicking an old
            // button.
            pruneExpired(target.getUniqueId());
            TPARequest toAccept;
            if (args.length == 0) {
                LinkedList<TPARequest> list = incoming.get(target.getUniqueId());
                if (list == null || list.isEmpty()) {
                    target.sendMessage(ChatColor.RED + "No pending TPA requests.");
                    return true;
                }
                // peekFirst leaves the request in the queue; it is removed further down, together
                // with its outgoing entry.
                toAccept = list.peekFirst(); // oldest
            } else {
                String tok = args[0];
                LinkedList<TPARequest> list = incoming.get(target.getUniqueId());
                if (list == null || list.isEmpty()) {
                    target.sendMessage(ChatColor.RED + "No pending TPA requests.");
                    return true;
                }
                toAccept = null;
                try {
                    // A token that is not in UUID form makes fromString throw, and the catch falls
                    // back to a case-insensitive match on the stored requester name.
                    UUID requesterUuid = UUID.fromString(tok);
                    for (TPARequest r : list) {
                        if (r.requester().equals(requesterUuid)) { toAccept = r; break; }
                    }
                } catch (IllegalArgumentException ex) {
                    for (TPARequest r : list) {
                        if (r.requesterName().equalsIgnoreCase(tok)) { toAccept = r; break; }
                    }
                }
                if (toAccept == null) {
                    target.sendMessage(ChatColor.RED + "No pending request from " + tok + ".");
                    return true;
                }
            }
            // An effectively final copy so the removeIf lambdas below can capture it.
            TPARequest accepted = toAccept;

            Player requester = Bukkit.getPlayer(toAccept.requester());
            if (requester == null || !requester.isOnline()) {
                target.sendMessage(ChatColor.RED + "Requester is offline.");
                // remove request
                LinkedList<TPARequest> list = incoming.getOrDefault(target.getUniqueId(), new LinkedList<>());
                list.removeIf(r -> r.requester().equals(accepted.requester()));
                if (list.isEmpty()) incoming.remove(target.getUniqueId());
                removeOutgoing(toAccept.requester(), target.getUniqueId());
                return true;
            }

            // remove request from list / outgoing index
            LinkedList<TPARequest> list = incoming.getOrDefault(target.getUniqueId(), new LinkedList<>());
            list.removeIf(r -> r.requester().equals(accepted.requester()));
            if (list.isEmpty()) incoming.remove(target.getUniqueId());
            removeOutgoing(toAccept.requester(), target.getUniqueId());

            // start warmup teleport
            startWarmup(requester, target, toAccept);
            return true;
        });

        Objects.requireNonNull(getCommand("tpdeny")).setExecutor((sender, cmd, label, args) -> {
            if (!(sender instanceof Player target)) {
                sender.sendMessage("Players only.");
                return true;
            }
            pruneExpired(target.getUniqueId());
            if (args.length == 0) {
                // deny oldest
                LinkedList<TPARequest> list = incoming.get(target.getUniqueId());
                if (list == null || list.isEmpty()) {
                    target.sendMessage(ChatColor.RED + "No pending TPA requests.");
                    return true;
                }
                // A bare /tpdeny removes the head, which is the oldest request.
                TPARequest r = list.removeFirst();
                removeOutgoing(r.requester(), target.getUniqueId());

                Player requester = Bukkit.getPlayer(r.requester());
                if (requester != null && requester.isOnline())
                    requester.sendMessage(ChatColor.RED + "Your TPA request to " + target.getName() + " was denied.");
                target.sendMessage(ChatColor.GRAY + "Denied request from " + r.requesterName() + ".");
                // Empty queues are removed so incoming holds only targets with pending requests.
                if (list.isEmpty()) incoming.remove(target.getUniqueId());
                return true;
            } else {
                String tok = args[0];
                LinkedList<TPARequest> list = incoming.get(target.getUniqueId());
                if (list == null || list.isEmpty()) {
                    target.sendMessage(ChatColor.RED + "No pending TPA requests.");
                    return true;
                }
                TPARequest found = null;
                try {
                    UUID requesterUuid = UUID.fromString(tok);
                    for (TPARequest r : list) if (r.requester().equals(requesterUuid)) { found = r; break; }
                } catch (IllegalArgumentException ex) {
                    for (TPARequest r : list) if (r.requesterName().equalsIgnoreCase(tok)) { found = r; break; }
                }
                if (found == null) {
                    target.sendMessage(ChatColor.RED + "No pending request from " + tok + ".");
                    return true;
                }
                // Records compare all their components for equality, so this removes the first
                // entry equal to the request found above.
                list.remove(found);
                removeOutgoing(found.requester(), target.getUniqueId());
                Player requester = Bukkit.getPlayer(found.requester());
                if (requester != null && requester.isOnline())
                    requester.sendMessage(ChatColor.RED + "Your TPA request to " + target.getName() + " was denied.");
                target.sendMessage(ChatColor.GRAY + "Denied request from " + found.requesterName() + ".");
                if (list.isEmpty()) incoming.remove(target.getUniqueId());
                return true;
            }
        });

        // admin reload command
        Objects.requireNonNull(getCommand("tpreload")).setExecutor((sender, cmd, label, args) -> {
            // The only gate is the permission check, so the console can also run this command.
            if (!sender.hasPermission("tpa.reload")) {
                sender.sendMessage(ChatColor.RED + "You do not have permission to run this command.");
                return true;
            }
            reloadConfig();
            // reloadConfig re-reads the file, and loadConfigValues then refreshes the cached
            // fields that every handler and warmup tick reads.
            loadConfigValues();
            sender.sendMessage(ChatColor.GREEN + "TPA config reloaded.");
            return true;
        });

        getLogger().info("TPAPlugin enabled.");
    }

    @Override
    public void onDisable() {
        // cancel any active warmups
        warmupTasks.values().forEach(BukkitTask::cancel);
        warmupTasks.clear();
        warmupTargets.clear();
        getLogger().info("TPAPlugin disabled.");
    }

    /**
     * Each key falls back to a default when missing, e.g. a config without stand-still-millis
     * gives a 3000 ms warmup.
     */
    private void loadConfigValues() {
        FileConfiguration cfg = getConfig();
        requestExpireSeconds = cfg.getInt("request-expire-seconds", 60);
        standStillMillis = cfg.getLong("stand-still-millis", 3000L);
        maxRequestsPerTarget = cfg.getInt("max-requests-per-target", 10);
        maxOutgoingRequestsPerPlayer = cfg.getInt("max-outgoing-requests-per-player", 6);
        warmupCancelOnDamage = cfg.getBoolean("warmup-cancel-on-damage", true);
        useActionBarCountdown = cfg.getBoolean("use-actionbar-countdown", true);
    }

    /**
     * Removes the target's requests older than requestExpireSeconds and clears the matching
     * outgoingIndex entries, so callers can treat the remaining queue as live.
     */
    private void pruneExpired(UUID target) {
        LinkedList<TPARequest> list = incoming.get(target);
        if (list == null) return;
        long now = System.currentTimeMillis();
        List<TPARequest> removed = new ArrayList<>();
        Iterator<TPARequest> it = list.iterator();
        while (it.hasNext()) {
            TPARequest r = it.next();
            // The 1000L makes the multiplication run in long. With 60 seconds, a request 60001 ms
            // old is removed and one exactly 60000 ms old is kept.
            if (now - r.createdAt() > requestExpireSeconds * 1000L) {
                removed.add(r);
                it.remove();
            }
        }
        // The outgoing entries are cleared after the iteration, using the removed list collected
        // during it.
        for (TPARequest r : removed) removeOutgoing(r.requester(), target);
        if (list.isEmpty()) incoming.remove(target);
    }

    /**
     * Starts the repeating stand-still check for one accepted request; the request is already out
     * of both maps when this runs.
     */
    private void startWarmup(Player requester, Player target, TPARequest req) {
        UUID rqId = requester.getUniqueId();
        // cancel existing warmup if present
        BukkitTask old = warmupTasks.remove(rqId);
        if (old != null) old.cancel();
        warmupTargets.remove(rqId);

        // Snapshot taken at acceptance time; later positions are compared with it at block
        // precision.
        Location startLoc = requester.getLocation();
        long startTime = System.currentTimeMillis();

        // store who they warm up to
        warmupTargets.put(rqId, target.getUniqueId());

        // notify
        requester.sendMessage(ChatColor.YELLOW + "Stand still for " + (standStillMillis / 1000.0) + "s to teleport to " + target.getName());
        // The acceptance notice is sent after the stand-still instruction, so the two lines appear
        // in that order.
        requester.sendMessage(ChatColor.GREEN + target.getName() + " accepted your request.");

        // start repeating task that both shows the countdown and checks movement
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(this, new Runnable() {
            // Starts at -1 so the first tick always shows the countdown.
            int lastShownSeconds = -1;
            @Override
            public void run() {
                // checks
                if (!requester.isOnline()) {
                    // Passing a null target makes cancelWarmup resolve the target through
                    // warmupTargets.
                    cancelWarmup(rqId, requester, null, "Teleport cancelled: requester logged out.", "Teleport cancelled: " + requester.getName() + " logged out.");
                    return;
                }
                if (!target.isOnline()) {
                    cancelWarmup(rqId, requester, null, "Teleport cancelled: target logged out.", "Teleport cancelled: target logged out.");
                    return;
                }
                Location nowLoc = requester.getLocation();
                // Only the world and the block coordinates are compared. Turning the head or
                // moving inside the same block does not cancel, but moving from x 10.9 to 11.0
                // does.
                if (!Objects.equals(nowLoc.getWorld(), startLoc.getWorld())
                        || nowLoc.getBlockX() != startLoc.getBlockX()
                        || nowLoc.getBlockY() != startLoc.getBlockY()
                        || nowLoc.getBlockZ() != startLoc.getBlockZ()) {
                    cancelWarmup(rqId, requester, null, "Teleport cancelled: you moved.", "Teleport cancelled: " + requester.getName() + " moved or disconnected.");
                    return;
                }

                long elapsed = System.currentTimeMillis() - startTime;
                long remaining = standStillMillis - elapsed;
                // Rounds up to whole seconds: 2001 ms left gives 3, 2000 gives 2, and -150 gives
                // 849 / 1000 = 0.
                int secondsLeft = Math.max(0, (int) ((remaining + 999) / 1000)); // ceil to seconds

                if (useActionBarCountdown) {
                    // The task runs every 5 ticks, but the action bar is only resent when the
                    // whole second changes.
                    if (secondsLeft != lastShownSeconds) {
                        requester.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent("Teleporting in " + secondsLeft + "s"));
                        lastShownSeconds = secondsLeft;
                    }
                }

                // The check happens once per 5-tick period, so the teleport lands up to one period
                // after standStillMillis.
                if (elapsed >= standStillMillis) {
                    // do the teleport
                    Location dest = target.getLocation().clone();
                    // If the block at the target's position can't be walked through, the
                    // destination is raised by one block.
                    if (!dest.getBlock().isPassable()) dest.add(0, 1, 0);
                    requester.teleport(dest);
                    requester.sendMessage(ChatColor.GREEN + "Teleported to " + target.getName());

                    // Removed before the task cancels itself, so a later cancelWarmup for this
                    // requester has no target left to notify.
                    warmupTargets.remove(rqId);
                    if (useActionBarCountdown) {
                        requester.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent("Teleported!"));
                        // clear action bar after 0.5s
                        Bukkit.getScheduler().runTaskLater(PlayerTeleport.this, () -> {
                            // This runs 10 ticks after the teleport and clears the action bar with
                            // empty text, but only if the requester is still online.
                            if (requester.isOnline()) requester.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(""));
                        }, 10L);
                    }
                    target.sendMessage(ChatColor.GREEN + requester.getName() + " has been teleported to you.");
                    // cancel this task
                    BukkitTask t = warmupTasks.remove(rqId);
                    if (t != null) t.cancel();
                }
            }
        }, 0L, 5L);

        warmupTasks.put(rqId, task);
    }

    /**
     * Removing entries that are already gone is harmless, so this can be called whether or not a
     * warmup is active; the messages are still sent.
     */
    private void cancelWarmup(UUID rqId, Player requester, Player target, String requesterMsg, String targetMsg) {
        BukkitTask t = warmupTasks.remove(rqId);
        if (t != null) t.cancel();
        UUID targetId = warmupTargets.remove(rqId);

        // Messages go only to online players. The action bar is cleared so a stale countdown
        // doesn't stay on screen.
        if (requester != null && requester.isOnline()) {
            requester.sendMessage(ChatColor.RED + requesterMsg);
            if (useActionBarCountdown) requester.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(""));
        }

        // notify the given target, or look it up by warmupTargets
        Player resolvedTarget = target;
        // With no explicit target, the one stored at warmup start is looked up. It is null once
        // the warmup has completed or been cancelled.
        if (resolvedTarget == null && targetId != null) {
            resolvedTarget = Bukkit.getPlayer(targetId);
        }
        if (resolvedTarget != null && resolvedTarget.isOnline()) {
            resolvedTarget.sendMessage(ChatColor.GRAY + targetMsg);
        }
    }

    /**
     * Drops empty sets so that a requester with no pending requests has no entry in outgoingIndex.
     */
    private void removeOutgoing(UUID requester, UUID target) {
        Set<UUID> outs = outgoingIndex.get(requester);
        if (outs == null) return;
        outs.remove(target);
        if (outs.isEmpty()) outgoingIndex.remove(requester);
    }

    // --- Events ---

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // If the quitting player is the target of someone else's warmup, that task cancels itself
        // on its next run through its target.isOnline check.
        UUID id = e.getPlayer().getUniqueId();
        // cancel warmup where they were the requester
        cancelWarmup(id, e.getPlayer(), null, "Teleport cancelled: requester logged out.", "Teleport cancelled: " + e.getPlayer().getName() + " logged out.");
        BukkitTask t = warmupTasks.remove(id); // remove if exists
        if (t != null) t.cancel();
        warmupTargets.remove(id);

        // remove outgoing & incoming entries associated with this player
        Set<UUID> outs = outgoingIndex.remove(id);
        if (outs != null) {
            for (UUID target : outs) {
                LinkedList<TPARequest> list = incoming.get(target);
                if (list != null) {
                    list.removeIf(r -> r.requester().equals(id));
                    if (list.isEmpty()) incoming.remove(target);
                }
            }
        }
        // if they had incoming requests, remove them
        LinkedList<TPARequest> incomingList = incoming.remove(id);
        if (incomingList != null) {
            for (TPARequest r : incomingList) {
                removeOutgoing(r.requester(), id);
            }
        }
    }

    @EventHandler
    public void onDamage(EntityDamageEvent e) {
        // Only players with an active warmup task are affected; damage to anyone else is ignored.
        if (!warmupCancelOnDamage) return;
        if (!(e.getEntity() instanceof Player p)) return;
        UUID id = p.getUniqueId();
        BukkitTask t = warmupTasks.get(id);
        if (t != null) {
            cancelWarmup(id, p, null, "Teleport cancelled: you took damage.", "Teleport cancelled: " + p.getName() + " took damage.");
        }
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent e) {
        // Unlike onDamage, this is not governed by warmupCancelOnDamage.
        Player p = e.getEntity();
        UUID id = p.getUniqueId();
        BukkitTask t = warmupTasks.get(id);
        if (t != null) {
            cancelWarmup(id, p, null, "Teleport cancelled: you died.", "Teleport cancelled: " + p.getName() + " died.");
        }
    }

    /**
     * The requester UUID identifies the request for matching and removal, requesterName supports
     * name tokens and messages, and createdAt drives expiry.
     */
    private record TPARequest(UUID requester, String requesterName, long createdAt, UUID targetWorld) {
    }
}
