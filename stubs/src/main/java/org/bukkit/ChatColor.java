package org.bukkit;

/** Stand-in of the server API: the 16 chat colours; toString() is "§" and the colour's code. */
public enum ChatColor {
    BLACK, DARK_BLUE, DARK_GREEN, DARK_AQUA, DARK_RED, DARK_PURPLE, GOLD, GRAY,
    DARK_GRAY, BLUE, GREEN, AQUA, RED, LIGHT_PURPLE, YELLOW, WHITE;

    @Override
    public String toString() {
        return "§" + Character.forDigit(ordinal(), 16);
    }
}
