// Stand-in for the Bukkit API, not the real server: a player of an offline-mode server, who holds
// no permission.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public class Player extends CommandSender implements Entity {
    private final UUID id;
    private final Spigot spigot = new Spigot();
    private Location location;

    public Player(String name, Location location) {
        super(name);
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
    }

    public UUID getUniqueId() {
        return id;
    }

    public boolean isOnline() {
        return Bukkit.getPlayer(id) == this;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Location getLocation() {
        return location.clone();
    }

    /** The player walks or turns to this place. */
    public void move(Location to) {
        location = to.clone();
    }

    public boolean teleport(Location to) {
        // Always succeeds here; Bukkit's teleport can refuse and return false.
        move(to);
        Bukkit.getServer().print("[" + getName() + "] teleported to " + location);
        return true;
    }

    @Override
    public boolean hasPermission(String permission) {
        return false;
    }

    public Spigot spigot() {
        return spigot;
    }

    public class Spigot {
        public void sendMessage(BaseComponent... components) {
            receive(plainText(components));
        }

        public void sendMessage(ChatMessageType type, BaseComponent... components) {
            receive((type == ChatMessageType.ACTION_BAR ? "(action bar) " : "") + plainText(components));
        }
    }

    /** A clickable component is followed by its command in braces. */
    private static String plainText(BaseComponent... components) {
        StringBuilder text = new StringBuilder();
        for (BaseComponent component : components) {
            text.append(component.toPlainText());
            if (component.getClickEvent() != null) text.append('{').append(component.getClickEvent().getValue()).append('}');
        }
        return text.toString();
    }
}
