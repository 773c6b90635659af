// Stand-in for the Bukkit API: an item's name, lore and data container.
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta {
    private final PersistentDataContainer container = new PersistentDataContainer();
    private String displayName;
    /**
     * Lore is only stored; unlike Bukkit's ItemMeta, this stub has no getLore.
     */
    private List<String> lore = List.of();

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public void setLore(List<String> lore) { this.lore = lore; }
    public PersistentDataContainer getPersistentDataContainer() { return container; }
}
