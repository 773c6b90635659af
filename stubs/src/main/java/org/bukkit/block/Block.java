// Stand-in for the Bukkit API: the block at a position in a world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.World;

public record Block(World getWorld, int getX, int getY, int getZ) {
    public Location getLocation() { return new Location(getWorld, getX, getY, getZ); }
}
