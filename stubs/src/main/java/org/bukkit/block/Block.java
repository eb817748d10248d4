// Stand-in for the Bukkit API, not the real server: a block of a flat world.
package org.bukkit.block;

public class Block {
    private final int y;

    public Block(int y) {
        this.y = y;
    }

    public boolean isPassable() {
        return y >= 64;
    }
}
