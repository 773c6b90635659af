// Stand-in for the Bukkit API: a world, made on demand by the stand-in Server; it keeps the items dropped in it.
package org.bukkit;

import java.util.List;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

public record World(String getName, UUID getUID, List<ItemStack> dropped) {
    public void dropItemNaturally(Location location, ItemStack item) {
        dropped.add(item);
        System.out.println(item + " dropped at " + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ() + " in " + getName);
    }
}
