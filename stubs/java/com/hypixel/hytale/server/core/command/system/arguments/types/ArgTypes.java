// Stand-in for the game server's type ArgTypes (not the real server).
package com.hypixel.hytale.server.core.command.system.arguments.types;

public final class ArgTypes {
    private ArgTypes() {}

    public static final ArgumentType<Integer> INTEGER = new ArgumentType<>(Integer::parseInt);
}
