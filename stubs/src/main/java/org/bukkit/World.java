// Stand-in for the Bukkit API, not the real server: a flat world, solid below y 64.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class World {
    private final String name;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public UUID getUID() {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }
}
