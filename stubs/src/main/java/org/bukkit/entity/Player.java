// Stand-in for the Bukkit API: an online player, with a UUID derived from the name by the stand-in Server.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public class Player extends CommandSender implements OfflinePlayer {
    private final UUID uuid;
    private final PlayerInventory inventory = new PlayerInventory();
    private Location location;

    public Player(String name, UUID uuid, Location location) {
        super(name);
        this.uuid = uuid;
        this.location = location;
    }

    @Override public UUID getUniqueId() { return uuid; }
    public Location getLocation() { return location; }
    public World getWorld() { return location.getWorld(); }
    public PlayerInventory getInventory() { return inventory; }
    public void teleport(Location location) { this.location = location; }
}
