// Stand-in for the game server's type JavaPluginInit (not the real server): what a plugin is
// constructed with.
package com.hypixel.hytale.server.core.plugin;

public final class JavaPluginInit {
    private final String name;

    JavaPluginInit(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
