// Stand-in for the Bukkit API, not the real server: anything that an event can be about.
package org.bukkit.entity;

public interface Entity {
}
