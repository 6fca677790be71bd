// Stand-in for the game server's type EffectControllerComponent (not the real server): the effects
// an entity carries.
package com.hypixel.hytale.server.core.entity.effect;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EffectControllerComponent {
    private static final ComponentType<EntityStore, EffectControllerComponent> TYPE = new ComponentType<>();

    private final List<EntityEffect> effects = new CopyOnWriteArrayList<>();

    public static ComponentType<EntityStore, EffectControllerComponent> getComponentType() { return TYPE; }

    public void addEffect(Ref<EntityStore> ref, EntityEffect effect, Store<EntityStore> store) { effects.add(effect); }

    /** Host side. */
    public List<EntityEffect> getEffects() { return effects; }
}
