// Stand-in for the game server's type DeathComponent (not the real server): put on an entity that
// died; the host then runs the OnDeathSystems and removes it.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class DeathComponent {
    private static final ComponentType<EntityStore, DeathComponent> TYPE = new ComponentType<>();

    /** Host side. */
    public static ComponentType<EntityStore, DeathComponent> getComponentType() { return TYPE; }
}
