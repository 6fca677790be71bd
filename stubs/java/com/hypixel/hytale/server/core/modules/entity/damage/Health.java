// The host's own health component (part of the game server stand-in, not the real server).
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class Health {
    private static final ComponentType<EntityStore, Health> TYPE = new ComponentType<>();

    public volatile float value;

    public Health(float value) { this.value = value; }

    public static ComponentType<EntityStore, Health> getComponentType() { return TYPE; }
}
