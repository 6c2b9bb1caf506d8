package org.bukkit.inventory;

/** Stand-in of the server API: a player's inventory; empty slots are null. */
public interface PlayerInventory {
    ItemStack[] getContents();
}
