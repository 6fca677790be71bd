// Stand-in for the game server's type EntityModule (not the real server): finds the players of a
// world by position.
package com.hypixel.hytale.server.core.modules.entity;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class EntityModule {
    private static final EntityModule INSTANCE = new EntityModule();

    private final ResourceType<EntityStore, SpatialResource<Ref<EntityStore>, EntityStore>> players =
            new ResourceType<>(store -> new SpatialResource<>((center, radius, out) -> {
                for (Ref<EntityStore> ref : store.query(PlayerRef.getComponentType())) {
                    TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
                    if (tc != null && tc.getPosition().distance(center) <= radius) out.add(ref);
                }
            }));

    public static EntityModule get() { return INSTANCE; }

    public ResourceType<EntityStore, SpatialResource<Ref<EntityStore>, EntityStore>> getPlayerSpatialResourceType() {
        return players;
    }
}
