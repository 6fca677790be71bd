// Stand-in for the game server's type DeathSystems (not the real server).
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

public final class DeathSystems {
    private DeathSystems() {}

    /** Called once for each entity that gets a DeathComponent, before the host removes it. */
    public abstract static class OnDeathSystem implements ISystem<EntityStore> {
        public abstract void onComponentAdded(@Nonnull Ref<EntityStore> ref, @Nonnull DeathComponent death,
                                              @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> cb);
    }
}
