// Stand-in for the Bukkit API, not the real server: a player or the console, which holds every
// permission. It keeps what it receives, and the server prints each message as [NAME] text.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.ChatColor;
import org.bukkit.Bukkit;

public class CommandSender {
    private final String name;
    private final List<String> received = new ArrayList<>();

    public CommandSender(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean hasPermission(String permission) {
        return true;
    }

    public void sendMessage(String message) {
        receive(ChatColor.stripColor(message));
    }

    /** Each message received so far, colour codes stripped, as the console prints it. */
    public List<String> getReceived() {
        return received;
    }

    protected void receive(String text) {
        received.add(text);
        for (String line : text.split("\n")) {
            Bukkit.getServer().print("[" + name + "] " + line);
        }
    }
}
