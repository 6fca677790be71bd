// Stand-in for the game server's type EntityStore (not the real server): the entity side of a world.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.World;

public final class EntityStore {
    private final World world;
    private final Store<EntityStore> store = new Store<>(this);

    public EntityStore(World world) { this.world = world; }

    public World getWorld() { return world; }

    public Store<EntityStore> getStore() { return store; }
}
