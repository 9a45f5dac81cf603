// Stand-in for the Paper API (see README.md): only what SimpleLumber calls.
package org.bukkit;

public enum Material {
    AIR(0), STONE(0), STICK(0), OAK_LOG(0), BIRCH_LOG(0), OAK_LEAVES(0), IRON_AXE(250);

    private final short maxDurability;

    Material(int maxDurability) {
        this.maxDurability = (short) maxDurability;
    }

    public short getMaxDurability() {
        return maxDurability;
    }
}
