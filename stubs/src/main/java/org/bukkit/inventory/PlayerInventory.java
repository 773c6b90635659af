// Stand-in for the Bukkit API: 36 slots of one item each; the first slot is the one in hand.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;

public class PlayerInventory {
    private final ItemStack[] slots = new ItemStack[36];

    /** Puts each item into the first empty slot and returns, by argument index, those that did not fit. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int free = Arrays.asList(slots).indexOf(null);
            if (free < 0) leftovers.put(i, items[i]); else slots[free] = items[i];
        }
        return leftovers;
    }

    public ItemStack getItemInMainHand() { return slots[0]; }
}
