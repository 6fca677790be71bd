// Stand-in for the game server's type Teleport (not the real server): put on an entity, it moves
// the entity to the world and transform at the next tick.
package com.hypixel.hytale.server.core.modules.entity.teleport;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class Teleport {
    private static final ComponentType<EntityStore, Teleport> TYPE = new ComponentType<>();

    private final World world;
    private final Transform transform;

    private Teleport(World world, Transform transform) { this.world = world; this.transform = transform; }

    public static ComponentType<EntityStore, Teleport> getComponentType() { return TYPE; }

    public static Teleport createForPlayer(World world, Transform transform) { return new Teleport(world, transform); }

    /** Host side. */
    public World getWorld() { return world; }

    /** Host side. */
    public Transform getTransform() { return transform; }
}
