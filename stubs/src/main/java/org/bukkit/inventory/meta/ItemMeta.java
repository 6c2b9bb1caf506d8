package org.bukkit.inventory.meta;

import java.util.Map;

import org.bukkit.enchantments.Enchantment;

/** Stand-in of the server API: what an item carries beside its type and amount. */
public interface ItemMeta {
    boolean hasDisplayName();

    String getDisplayName();

    boolean hasEnchants();

    /** Each enchantment with its level. */
    Map<Enchantment, Integer> getEnchants();
}
