package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.Damageable;

/** Stand-in of the server API: a stack of one item type. */
public class ItemStack {
    private final Material type;
    private final int amount;
    private final Meta meta = new Meta();

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    /**
     * Returns the same Meta on every call, so edits through it stick; the server's ItemStack hands
     * out a copy.
     */
    public Meta getItemMeta() {
        return meta;
    }

    /** An item's damage, display name and enchantments, set through its fields. */
    public static class Meta implements Damageable {
        public int damage;
        public String displayName;
        public final Map<Enchantment, Integer> enchants = new HashMap<>();

        @Override
        public int getDamage() {
            return damage;
        }

        @Override
        public boolean hasDisplayName() {
            return displayName != null;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public boolean hasEnchants() {
            return !enchants.isEmpty();
        }

        @Override
        public Map<Enchantment, Integer> getEnchants() {
            return enchants;
        }
    }
}
