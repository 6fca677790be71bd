// Stand-in for the game server's argument type (not the real server).
package com.hypixel.hytale.server.core.command.system.arguments.types;

import java.util.function.Function;

public final class ArgumentType<T> {
    private final Function<String, T> parser;

    public ArgumentType(Function<String, T> parser) { this.parser = parser; }

    public T parse(String word) { return parser.apply(word); }
}
