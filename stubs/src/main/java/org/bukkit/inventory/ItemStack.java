// Stand-in for the Bukkit API: one item of a type, with meta once some is set.
package org.bukkit.inventory;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private ItemMeta meta;

    public ItemStack(Material type) { this.type = type; }

    public Material getType() { return type; }
    public boolean hasItemMeta() { return meta != null; }
    public ItemMeta getItemMeta() { return meta != null ? meta : new ItemMeta(); }
    public void setItemMeta(ItemMeta meta) { this.meta = meta; }
    @Override public String toString() { return meta == null ? type.toString() : type + " \"" + ChatColor.stripColor(meta.getDisplayName()) + "\""; }
}
