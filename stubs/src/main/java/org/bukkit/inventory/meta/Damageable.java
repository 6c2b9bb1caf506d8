package org.bukkit.inventory.meta;

/** Stand-in of the server API: the meta of an item that wears down. */
public interface Damageable extends ItemMeta {
    int getDamage();
}
