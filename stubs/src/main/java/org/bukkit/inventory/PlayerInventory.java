// Stand-in for the Paper API (see README.md): only what SimpleLumber calls.
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory {
    private ItemStack itemInMainHand = new ItemStack(Material.AIR);

    public ItemStack getItemInMainHand() {
        return itemInMainHand;
    }

    /** An empty hand holds air. */
    public void setItemInMainHand(ItemStack item) {
        itemInMainHand = item == null ? new ItemStack(Material.AIR) : item;
    }
}
