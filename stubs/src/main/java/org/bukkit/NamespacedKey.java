package org.bukkit;

/** Stand-in of the server API: a key such as minecraft:sharpness. */
public class NamespacedKey {
    private final String key;

    public NamespacedKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
