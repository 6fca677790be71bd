// Stand-in for the game server's type RequiredArg (not the real server).
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

public final class RequiredArg<T> {
    private final String name;
    private final ArgumentType<T> type;

    public RequiredArg(String name, ArgumentType<T> type) { this.name = name; this.type = type; }

    @SuppressWarnings("unchecked")
    public T get(CommandContext ctx) { return (T) ctx.getArg(this); }

    /** Host side: parses one typed word; throws when it does not parse. */
    public T parse(String word) { return type.parse(word); }

    /** Host side. */
    public String getName() { return name; }
}
