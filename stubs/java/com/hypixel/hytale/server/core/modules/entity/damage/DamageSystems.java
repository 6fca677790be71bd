// Stand-in for the game server's type DamageSystems (not the real server).
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

public final class DamageSystems {
    private DamageSystems() {}

    /** The host's own last Damage system: lowers health unless the damage was cancelled, and gives
     *  an entity at 0 health a DeathComponent. */
    public static final class ApplyDamage extends EntityEventSystem<EntityStore, Damage> {
        public ApplyDamage() { super(Damage.class); }

        @Override
        public Query<EntityStore> getQuery() { return Health.getComponentType(); }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store,
                           @Nonnull CommandBuffer<EntityStore> cb, @Nonnull Damage damage) {
            Health health = chunk.getComponent(index, Health.getComponentType());
            if (damage.isCancelled() || health == null) return;
            health.value = Math.max(0, health.value - damage.getAmount());
            Ref<EntityStore> ref = chunk.getReferenceTo(index);
            if (health.value <= 0 && store.getComponent(ref, DeathComponent.getComponentType()) == null)
                store.putComponent(ref, DeathComponent.getComponentType(), new DeathComponent());
        }
    }
}
