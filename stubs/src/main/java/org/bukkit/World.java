package org.bukkit;

/** Stand-in of the server API: a world. */
public interface World {
    String getName();
}
