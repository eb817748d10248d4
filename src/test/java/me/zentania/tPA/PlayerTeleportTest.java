/*
 * Drives the TPA plug-in end to end: each test calls start to load it on a fresh Server with
 * optional config.yml lines, sends commands as players or the console through run, advances the
 * scheduler with ticks, and checks what each sender received. taken copies and clears a sender's
 * received list, so later checks see only new messages, while last reads the newest one without
 * clearing. Warm-ups depend on both scheduler ticks and real elapsed time, so tests that wait for
 * a teleport sleep first and then tick. Calling start again builds a new server with new players,
 * so one test can try several configs.
 */
package me.zentania.tPA;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class PlayerTeleportTest {
    /**
     * JUnit gives each test its own empty directory, so every test begins with no config.yml and
     * the plug-in is expected to write its default one.
     */
    @TempDir
    File plugins;
    Server server;
    Player alice;
    Player bob;

    /** Loads the plug-in as the console server does, with these config.yml lines if any; Alice and Bob join, Bob at 10.5 64 10.5. */
    void start(String... config) throws Exception {
        if (config.length > 0) {
            Files.createDirectories(configFile().getParent());
            // Files.write replaces earlier content, so the file holds only the given lines; with
            // no lines, a config left by an earlier start in the same test stays as it was.
            Files.write(configFile(), List.of(config));
        }
        server = new Server();
        server.load(getClass().getClassLoader(), plugins);
        alice = server.join("Alice");
        bob = server.join("Bob");
        // Bob stands away from the join point 0.5 64 0.5, so a finished teleport shows up in
        // Alice's location.
        bob.move(at(10.5, 64, 10.5));
    }

    Path configFile() {
        return plugins.toPath().resolve("TPA/config.yml");
    }

    Location at(double x, double y, double z) {
        return new Location(server.getWorld("world"), x, y, z);
    }

    void run(CommandSender sender, String command) {
        server.dispatch(sender, command);
    }

    void ticks(int count) {
        for (int i = 0; i < count; i++) server.getScheduler().tick();
    }

    static String last(CommandSender sender) {
        // The newest message; throws IndexOutOfBoundsException if the sender has received none.
        return sender.getReceived().get(sender.getReceived().size() - 1);
    }

    /** What the sender has received since the last call. */
    static List<String> taken(CommandSender sender) {
        // Copied before clearing because getReceived hands back the sender's own list, which clear
        // empties.
        List<String> received = new ArrayList<>(sender.getReceived());
        sender.getReceived().clear();
        return received;
    }

    /** Alice's request to Bob, accepted: her warm-up runs. */
    void warmUp() {
        run(alice, "tpa Bob");
        run(bob, "tpaccept");
        // Drops the request and acceptance messages, so callers see only what the warm-up sends.
        taken(alice);
        taken(bob);
    }

    @Test
    void startWritesTheDefaultConfigAndStopCancelsWarmups() throws Exception {
        start();
        // The path is relative to the working directory, so the test must run from the project
        // root; the written file must match the bundled config exactly.
        assertEquals(Files.readString(Path.of("src/main/resources/config.yml")), Files.readString(configFile()));
        // With a stand-still time of 0 the teleport would be due at once, so an unchanged location
        // after ten ticks shows that stop cancelled the warm-up.
        start("stand-still-millis: 0");
        warmUp();
        server.stop();
        ticks(10);
        assertEquals("world 0.5 64.0 0.5", alice.getLocation().toString());
        assertEquals(List.of(), taken(alice));
    }

    @Test
    void tpaSendsAcceptAndDenyButtons() throws Exception {
        start();
        run(alice, "tpa Bob");
        assertEquals(List.of("TPA request sent to Bob."), alice.getReceived());
        String id = alice.getUniqueId().toString();
        assertEquals(List.of("Alice wants to teleport to you.\n[Accept]{/tpaccept " + id + "} [Deny]{/tpdeny " + id
                + "}  (expires in 60s)"), bob.getReceived());
    }

    @Test
    void acceptCountsDownThenTeleportsOneBlockUpOnASolidBlock() throws Exception {
        start("stand-still-millis: 100");
        // y 63 is solid in this world, so the expected landing spot is one block higher, at 64.
        bob.move(at(10.5, 63, 10.5));
        warmUp();
        ticks(1);
        // A 100 ms stand-still is expected to show as 1s, the remaining time rounded up to whole
        // seconds.
        assertEquals(List.of("(action bar) Teleporting in 1s"), taken(alice));
        // Real time must pass the 100 ms before the next ticks let the warm-up finish.
        Thread.sleep(150);
        ticks(5);
        assertEquals("world 10.5 64.0 10.5", alice.getLocation().toString());
        assertEquals(List.of("(action bar) Teleporting in 0s", "Teleported to Bob", "(action bar) Teleported!"), taken(alice));
        assertEquals(List.of("Alice has been teleported to you."), taken(bob));

        bob.move(at(20.5, 64, 20.5));
        run(alice, "tpa Bob");
        run(bob, "tpaccept");
        // Index 0 is the sent notice; the stand-still hint is expected before the acceptance
        // notice.
        assertEquals(List.of("Stand still for 0.1s to teleport to Bob", "Bob accepted your request."), taken(alice).subList(1, 3));
        Thread.sleep(150);
        ticks(1);
        // Bob now stands where y 64 is passable, so Alice lands at his height with no lift.
        assertEquals("world 20.5 64.0 20.5", alice.getLocation().toString());
    }

    @Test
    void denyTellsBothAndFreesTheRequest() throws Exception {
        start();
        run(alice, "tpa Bob");
        run(bob, "tpdeny");
        assertEquals("Your TPA request to Bob was denied.", last(alice));
        assertEquals("Denied request from Alice.", last(bob));
        // Succeeds only if the denied request no longer counts as a duplicate.
        run(alice, "tpa Bob");
        assertEquals("TPA request sent to Bob.", last(alice));
    }

    @Test
    void reloadIsForTheConsoleAndAppliesTheChangedConfig() throws Exception {
        start();
        Files.writeString(configFile(), "request-expire-seconds: 5");
        run(bob, "tpreload");
        // Players hold no permission on this server and the console holds every one, so Bob is
        // refused.
        assertEquals("You do not have permission to run this command.", last(bob));
        run(alice, "tpa Bob");
        // The edited expiry applies only after a reload.
        assertTrue(last(bob).endsWith("  (expires in 60s)"));
        run(server.getConsoleSender(), "tpreload");
        assertEquals("TPA config reloaded.", last(server.getConsoleSender()));
        run(bob, "tpa Alice");
        assertTrue(last(alice).endsWith("  (expires in 5s)"));
    }

    @Test
    void movingToAnotherBlockCancelsTheWarmupButShiftingWithinItDoesNot() throws Exception {
        start();
        warmUp();
        // 0.9, 64.7 and 0.1 floor to the same block 0 64 0, so this counts as standing still.
        alice.move(at(0.9, 64.7, 0.1));
        ticks(1);
        assertEquals(List.of("(action bar) Teleporting in 3s"), taken(alice));
        // x 1.5 floors to block 1, a different block, which is expected to cancel on the next
        // warm-up tick.
        alice.move(at(1.5, 64, 0.5));
        ticks(5);
        assertEquals(List.of("Teleport cancelled: you moved.", "(action bar) "), taken(alice));
        assertEquals(List.of("Teleport cancelled: Alice moved or disconnected."), taken(bob));
    }

    @Test
    void tpaRefusals() throws Exception {
        start("max-outgoing-requests-per-player: 1");
        run(server.getConsoleSender(), "tpa Bob");
        assertEquals("Players only.", last(server.getConsoleSender()));
        run(alice, "tpa");
        assertEquals("Usage: /tpa <player>", last(alice));
        run(alice, "tpa Nobody");
        assertEquals("Player not found or offline.", last(alice));
        // Lower-case alice still finds Alice because player lookup ignores case, so this is a
        // request to oneself.
        run(alice, "tpa alice");
        assertEquals("You cannot send a request to yourself.", last(alice));
        run(alice, "tpa Bob");
        run(alice, "tpa Bob");
        assertEquals("You already have sent a request to Bob", last(alice));
        server.join("Carl");
        // Alice's pending request to Bob already fills her single outgoing slot.
        run(alice, "tpa Carl");
        assertEquals("You have too many outgoing requests. Wait or cancel them.", last(alice));
    }

    @Test
    void limitsOfZero() throws Exception {
        start("max-requests-per-target: 0");
        run(alice, "tpa Bob");
        assertEquals("That player already has too many pending requests.", last(alice));
        start("max-outgoing-requests-per-player: 0");
        // Zero outgoing is expected to mean no limit, so all eight requests go through.
        for (int i = 0; i < 8; i++) {
            server.join("P" + i);
            run(alice, "tpa P" + i);
            assertEquals("TPA request sent to P" + i + ".", last(alice));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"tpaccept", "tpdeny"})
    void choosingARequest(String command) throws Exception {
        start();
        Player carl = server.join("Carl");
        run(bob, command);
        assertEquals("No pending TPA requests.", last(bob));
        run(alice, "tpa Bob");
        run(carl, "tpa Bob");
        run(bob, command + " Dave");
        assertEquals("No pending request from Dave.", last(bob));
        // Upper-case CARL is expected to answer Carl's request, which the next line confirms by
        // finding nothing from Carl.
        run(bob, command + " CARL");
        run(bob, command + " Carl");
        assertEquals("No pending request from Carl.", last(bob));
        run(carl, "tpa Bob");
        // With requests from Alice and Carl pending, the bare command is expected to take Alice's,
        // the older one, as the next line shows.
        run(bob, command);
        run(bob, command + " " + alice.getUniqueId());
        assertEquals("No pending request from " + alice.getUniqueId() + ".", last(bob));
        // A UUID also names a requester; this answers Carl's, leaving none.
        run(bob, command + " " + carl.getUniqueId());
        run(bob, command);
        assertEquals("No pending TPA requests.", last(bob));
    }

    @Test
    void expiredRequestsCannotBeAnsweredAndDoNotCount() throws Exception {
        // With a zero-second expiry each request goes stale after the short sleeps below; the
        // limit of one per target would block Carl unless stale requests are left out of the
        // count.
        start("request-expire-seconds: 0", "max-requests-per-target: 1");
        run(alice, "tpa Bob");
        Thread.sleep(5);
        run(bob, "tpaccept");
        assertEquals("No pending TPA requests.", last(bob));
        run(alice, "tpa Bob");
        Thread.sleep(5);
        Player carl = server.join("Carl");
        run(carl, "tpa Bob");
        assertEquals("TPA request sent to Bob.", last(carl));
        Thread.sleep(5);
        run(bob, "tpdeny");
        assertEquals("No pending TPA requests.", last(bob));
    }

    @Test
    void damageCancelsOnlyWhenConfiguredAndDeathAndQuittingAlways() throws Exception {
        start("warmup-cancel-on-damage: true");
        warmUp();
        server.getPluginManager().callEvent(new EntityDamageEvent(alice));
        assertEquals(List.of("Teleport cancelled: you took damage.", "(action bar) "), taken(alice));
        assertEquals(List.of("Teleport cancelled: Alice took damage."), taken(bob));
        warmUp();
        server.quit(bob);
        // Bob's logout is expected to reach Alice only on the warm-up's next tick, unlike Alice's
        // own logout below, which Bob hears during quit.
        ticks(1);
        assertEquals(List.of("Teleport cancelled: target logged out.", "(action bar) "), taken(alice));
        // Rejoining under the same name gives the same UUID.
        bob = server.join("Bob");
        warmUp();
        server.quit(alice);
        assertEquals(List.of("Teleport cancelled: Alice logged out."), taken(bob));

        start("warmup-cancel-on-damage: false");
        warmUp();
        server.getPluginManager().callEvent(new EntityDamageEvent(alice));
        // A tick that still shows the countdown proves the damage did not cancel.
        ticks(1);
        assertEquals(List.of("(action bar) Teleporting in 3s"), taken(alice));
        // Death cancels even with damage cancelling turned off.
        server.getPluginManager().callEvent(new PlayerDeathEvent(alice));
        assertEquals(List.of("Teleport cancelled: you died.", "(action bar) "), taken(alice));
        assertEquals(List.of("Teleport cancelled: Alice died."), taken(bob));
    }

    @Test
    void quittingCleansUpRequests() throws Exception {
        start("max-outgoing-requests-per-player: 1");
        Player carl = server.join("Carl");
        run(alice, "tpa Carl");
        // Carl leaving frees Alice's one outgoing slot, so her request to Bob is accepted.
        server.quit(carl);
        run(alice, "tpa Bob");
        assertEquals("TPA request sent to Bob.", last(alice));
        // Alice leaving is expected to drop her request to Bob.
        server.quit(alice);
        run(bob, "tpaccept");
        assertEquals("No pending TPA requests.", last(bob));
    }
}
