// Stand-in for the game server's type AbstractPlayerCommand (not the real server): a command run by
// a player, with subcommands and required arguments. The host finds the command by name and
// subcommand words; the words left fill the required arguments in order.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

public abstract class AbstractPlayerCommand {
    private final String name;
    private final String description;
    private final Map<String, AbstractPlayerCommand> subCommands = new LinkedHashMap<>();
    private final List<RequiredArg<?>> requiredArgs = new ArrayList<>();
    private boolean noPermission;

    protected AbstractPlayerCommand(String name, String description) {
        this.name = name;
        this.description = description;
    }

    protected void requireNoPermission() { noPermission = true; }

    protected void addSubCommand(AbstractPlayerCommand command) { subCommands.put(command.name, command); }

    protected <T> RequiredArg<T> withRequiredArg(String name, String description, ArgumentType<T> type) {
        RequiredArg<T> arg = new RequiredArg<>(name, type);
        requiredArgs.add(arg);
        return arg;
    }

    protected abstract void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                                    @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                                    @Nonnull World world);

    /** Host side. */
    public String getName() { return name; }

    /**
     * Host side: resolves subcommands from words[from..], parses the rest as required arguments and
     * runs execute. Call on the player's world thread.
     */
    public void dispatch(String[] words, int from, Ref<EntityStore> ref, PlayerRef player, World world) {
        if (from < words.length && subCommands.containsKey(words[from])) {
            subCommands.get(words[from]).dispatch(words, from + 1, ref, player, world);
            return;
        }
        if (!noPermission && !PermissionsModule.get().hasPermission(player.getUuid(), "*")) {
            player.sendMessage(Message.raw("You do not have permission to run /" + name + "."));
            return;
        }
        int left = words.length - from;
        if (left > requiredArgs.size()) {
            player.sendMessage(Message.raw(requiredArgs.isEmpty()
                    ? "Unknown subcommand '" + words[from] + "' for /" + name + ". Known: " + subCommands.keySet()
                    : "Too many arguments. " + usage(words, from)));
            return;
        }
        CommandContext ctx = new CommandContext(player);
        for (int i = 0; i < requiredArgs.size(); i++) {
            RequiredArg<?> arg = requiredArgs.get(i);
            if (i >= left) { player.sendMessage(Message.raw("Missing argument <" + arg.getName() + ">. " + usage(words, from))); return; }
            try {
                ctx.setArg(arg, arg.parse(words[from + i]));
            } catch (RuntimeException e) {
                player.sendMessage(Message.raw("Bad value '" + words[from + i] + "' for <" + arg.getName() + ">. " + usage(words, from)));
                return;
            }
        }
        execute(ctx, world.getEntityStore().getStore(), ref, player, world);
    }

    private String usage(String[] words, int from) {
        StringBuilder sb = new StringBuilder("Usage: " + String.join(" ", java.util.Arrays.copyOf(words, from)));
        for (RequiredArg<?> a : requiredArgs) sb.append(" <").append(a.getName()).append('>');
        return sb.append(" - ").append(description).toString();
    }
}
