// Stand-in for the Paper API (see README.md): only what SimpleLumber calls.
package org.bukkit.inventory.meta;

/** The meta of an item that wears: damage counts up from 0 to the material's max durability. */
public class Damageable extends ItemMeta {
    private int damage;

    public int getDamage() {
        return damage;
    }

    public void setDamage(int damage) {
        this.damage = damage;
    }
}
