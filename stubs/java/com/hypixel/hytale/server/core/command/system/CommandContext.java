// Stand-in for the game server's type CommandContext (not the real server): who ran a command and
// the arguments the host parsed for it.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.HashMap;
import java.util.Map;

public final class CommandContext {
    private final PlayerRef sender;
    private final Map<RequiredArg<?>, Object> args = new HashMap<>();

    public CommandContext(PlayerRef sender) { this.sender = sender; }

    public void sendMessage(Message message) { sender.sendMessage(message); }

    /** Host side. */
    public void setArg(RequiredArg<?> arg, Object value) { args.put(arg, value); }

    /** Host side. */
    public Object getArg(RequiredArg<?> arg) { return args.get(arg); }
}
