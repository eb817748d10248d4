// Stand-in for the Minecraft server, not the real one: loads the plug-in jars in ./plugins, ticks
// 20 times a second and, between ticks, runs each line of standard input as a player's or the
// console's action (see the README). "stop" or the end of input disables the plug-ins.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;

public final class ConsoleServer {
    private ConsoleServer() {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%n");
        Server server = new Server();
        server.setOutput(System.out::println);
        File pluginsDir = new File("plugins");
        File[] jars = pluginsDir.listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, ConsoleServer.class.getClassLoader()), pluginsDir);
        }

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line.trim());
            } catch (IOException e) {
                System.out.println("error: " + e);
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();

        while (true) {
            // A fixed 50 ms sleep plus the time each tick and its command lines take makes ticks
            // come somewhat less often than the real server's 20 a second.
            Thread.sleep(50);
            server.getScheduler().tick();
            for (String line; (line = lines.poll()) != null; ) {
                if (line.equals("stop")) {
                    server.stop();
                    System.exit(0);
                }
                try {
                    run(server, line);
                } catch (Exception e) {
                    System.out.println("error: " + e);
                }
            }
        }
    }

    private static void run(Server server, String line) {
        if (line.isEmpty()) return;
        if (line.startsWith("/")) {
            server.dispatch(server.getConsoleSender(), line.substring(1));
            return;
        }
        String[] words = line.split(" +");
        if (words.length > 1 && words[1].startsWith("/")) {
            server.dispatch(player(server, words[0]), line.substring(line.indexOf('/') + 1));
            return;
        }
        switch (words[0]) {
            case "join" -> server.join(words[1]);
            case "quit" -> server.quit(player(server, words[1]));
            case "move" -> player(server, words[1]).move(new Location(server.getWorld(words[2]),
                    Double.parseDouble(words[3]), Double.parseDouble(words[4]), Double.parseDouble(words[5])));
            case "damage" -> server.getPluginManager().callEvent(new EntityDamageEvent(player(server, words[1])));
            case "die" -> server.getPluginManager().callEvent(new PlayerDeathEvent(player(server, words[1])));
            default -> throw new IllegalArgumentException("cannot run: " + line);
        }
    }

    private static Player player(Server server, String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException("no player online named " + name);
        return player;
    }
}
