package org.bukkit.enchantments;

import org.bukkit.NamespacedKey;

/** Stand-in of the server API: an enchantment, known by its key. */
public class Enchantment {
    private final NamespacedKey key;

    public Enchantment(String key) {
        this.key = new NamespacedKey(key);
    }

    public NamespacedKey getKey() {
        return key;
    }
}
