package org.bukkit.plugin;

import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in of the server API: hands events to the listeners that plug-ins register. */
public interface PluginManager {
    void registerEvents(Listener listener, JavaPlugin plugin);
}
