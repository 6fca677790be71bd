// Stand-in for the game server's type DamageModule (not the real server).
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class DamageModule {
    private static final DamageModule INSTANCE = new DamageModule();

    private final SystemGroup<EntityStore> gather = new SystemGroup<>();
    private final SystemGroup<EntityStore> filter = new SystemGroup<>();

    public static DamageModule get() { return INSTANCE; }

    public SystemGroup<EntityStore> getGatherDamageGroup() { return gather; }

    public SystemGroup<EntityStore> getFilterDamageGroup() { return filter; }
}
