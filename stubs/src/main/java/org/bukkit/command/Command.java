// Stand-in for the Bukkit API, not the real server: the command that an executor is handed.
package org.bukkit.command;

public class Command {
}
