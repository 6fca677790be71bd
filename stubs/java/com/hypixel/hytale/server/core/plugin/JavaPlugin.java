// Stand-in for the game server's type JavaPlugin (not the real server): the base of a plugin, with
// the registries it adds its commands, systems and listeners to.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.function.Consumer;

public abstract class JavaPlugin {
    private final JavaPluginInit init;
    private final CommandRegistry commandRegistry = new CommandRegistry();
    private final EntityStoreRegistry entityStoreRegistry = new EntityStoreRegistry();
    private final EventRegistry eventRegistry = new EventRegistry();

    protected JavaPlugin(JavaPluginInit init) { this.init = init; }

    protected void setup() {}

    protected void start() {}

    protected void shutdown() {}

    public CommandRegistry getCommandRegistry() { return commandRegistry; }

    public EntityStoreRegistry getEntityStoreRegistry() { return entityStoreRegistry; }

    public EventRegistry getEventRegistry() { return eventRegistry; }

    public static final class CommandRegistry {
        public void registerCommand(AbstractPlayerCommand command) { Universe.get().registerCommand(command); }
    }

    public static final class EntityStoreRegistry {
        public void registerSystem(ISystem<EntityStore> system) { Universe.get().registerSystem(system); }
    }

    public static final class EventRegistry {
        public <E> void registerGlobal(Class<E> eventType, Consumer<E> listener) {
            Universe.get().registerListener(eventType, listener);
        }
    }
}
