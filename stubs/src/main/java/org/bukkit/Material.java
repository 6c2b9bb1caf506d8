package org.bukkit;

/** Stand-in of the server API: AIR and a handful of item types with their maximum durability. */
public enum Material {
    AIR(0), DIRT(0), STONE(0), TORCH(0), BREAD(0), DIAMOND(0),
    IRON_PICKAXE(250), BOW(384), DIAMOND_SWORD(1561);

    private final int maxDurability;

    Material(int maxDurability) {
        this.maxDurability = maxDurability;
    }

    public int getMaxDurability() {
        return maxDurability;
    }
}
