package org.bukkit.event;

/** Stand-in of the server API: an object whose @EventHandler methods receive events. */
public interface Listener {
}
