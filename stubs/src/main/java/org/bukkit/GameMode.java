package org.bukkit;

/** Stand-in of the server API: a player's game mode. */
public enum GameMode {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
