/*
 * Builds and recognizes the selection wand: a golden hoe tagged with a one-byte marker in its
 * persistent data under the plugin's wand key, plus a display name and lore for players.
 */
package com.pridetra.service;

import com.pridetra.PrideTraPlugin;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class WandService {
    private WandService() {}
    public static ItemStack create(PrideTraPlugin plugin) {
        ItemStack item = new ItemStack(Material.GOLDEN_HOE);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.GOLD + "PrideTra Wand");
        meta.setLore(List.of(ChatColor.GRAY + "Left-click: Position 1", ChatColor.GRAY + "Right-click: Position 2", ChatColor.DARK_GRAY + "PrideTra selection tool"));
        // The marker, not the name or lore, is what isWand checks, so a renamed wand still counts.
        meta.getPersistentDataContainer().set(plugin.wandKey(), PersistentDataType.BYTE, (byte) 1);
        item.setItemMeta(meta);
        return item;
    }

    public static boolean isWand(PrideTraPlugin plugin, ItemStack item) {
        if (item == null || item.getType() != Material.GOLDEN_HOE || !item.hasItemMeta()) {
            return false;
        }
        Byte marker = item.getItemMeta().getPersistentDataContainer().get(plugin.wandKey(), PersistentDataType.BYTE);
        // Any other hoe, or one with a different marker value, is rejected.
        return marker != null && marker == 1;
    }
}
