package org.bukkit.potion;

/** Stand-in of the server API: a kind of potion effect, such as SPEED. */
public class PotionEffectType {
    private final String name;

    public PotionEffectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
