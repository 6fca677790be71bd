// Stand-in for the game server's type Universe (not the real server): the worlds by name, the
// players, and the host's registries of commands, systems and event listeners.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;
import com.hypixel.hytale.server.core.universe.world.events.AddWorldEvent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class Universe {
    private static volatile Universe current;

    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final List<PlayerRef> players = new CopyOnWriteArrayList<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final Map<String, AbstractPlayerCommand> commands = new ConcurrentHashMap<>();
    private final List<ISystem<EntityStore>> systems = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, List<Consumer<Object>>> listeners = new ConcurrentHashMap<>();

    public static Universe get() { return current; }

    public World getWorld(String name) { return worlds.get(name); }

    public Map<String, World> getWorlds() { return worlds; }

    public Iterable<PlayerRef> getPlayers() { return players; }

    /** Reads universe/worlds/NAME/config.json, starts the world and fires AddWorldEvent on its thread. */
    public synchronized CompletableFuture<World> loadWorld(String name) {
        World existing = worlds.get(name);
        if (existing != null) return CompletableFuture.completedFuture(existing);
        CompletableFuture<World> future = new CompletableFuture<>();
        try {
            World world = new World(name, WorldConfig.load(Path.of("universe/worlds", name, "config.json")));
            worlds.put(name, world);
            world.execute(() -> {
                dispatch(new AddWorldEvent(world));
                future.complete(world);
            });
        } catch (Exception e) {
            future.completeExceptionally(e);
        }
        return future;
    }

    // ----- host side -----

    /** Starts a universe in the working directory: world default (created when absent), then
     *  every other world folder there. */
    public static Universe boot() throws Exception {
        Universe u = new Universe();
        current = u;
        Path def = Path.of("universe/worlds/default/config.json");
        if (!Files.exists(def)) {
            Files.createDirectories(def.getParent());
            Files.writeString(def, "{\n  \"Seed\": " + (long) (Math.random() * Integer.MAX_VALUE)
                    + ",\n  \"WorldGen\": {\"Type\": \"Hytale\", \"Name\": \"Default\"},\n  \"IsTicking\": true\n}\n");
        }
        u.loadWorld("default").get();
        try (var dirs = Files.list(Path.of("universe/worlds"))) {
            for (Path dir : dirs.toList())
                if (Files.exists(dir.resolve("config.json"))) u.loadWorld(dir.getFileName().toString()).get();
        }
        return u;
    }

    public void addPlayer(PlayerRef player) { players.add(player); }

    public boolean isOp(UUID uuid) { return ops.contains(uuid); }

    public void setOp(UUID uuid, boolean op) {
        if (op) ops.add(uuid);
        else ops.remove(uuid);
    }

    public void registerCommand(AbstractPlayerCommand command) { commands.put(command.getName(), command); }

    public AbstractPlayerCommand getCommand(String name) { return commands.get(name); }

    public void registerSystem(ISystem<EntityStore> system) { systems.add(system); }

    public List<ISystem<EntityStore>> getSystems() { return systems; }

    @SuppressWarnings("unchecked")
    public <E> void registerListener(Class<E> type, Consumer<E> listener) {
        listeners.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>()).add((Consumer<Object>) listener);
    }

    public void dispatch(Object event) {
        for (Consumer<Object> l : listeners.getOrDefault(event.getClass(), List.of())) l.accept(event);
    }

    /** Saves changed world configs and stops the world threads. */
    public void shutdown() {
        for (World w : worlds.values()) {
            try {
                w.getWorldConfig().save();
            } catch (Exception e) {
                System.out.println("[host] saving config of " + w.getName() + " failed: " + e);
            }
            w.shutdown();
        }
    }
}
