package org.bukkit.command;

/** Stand-in of the server API: a command that a plug-in declares in plugin.yml. */
public class Command {
    private final String name;

    public Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
