// Stand-in for the game server's type ItemComponent (not the real server): an item lying in the
// world as an entity.
package com.hypixel.hytale.server.core.modules.entity.item;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

import java.util.List;
import java.util.UUID;

public final class ItemComponent {
    private static final ComponentType<EntityStore, ItemComponent> TYPE = new ComponentType<>();

    private final ItemStack stack;

    private ItemComponent(ItemStack stack) { this.stack = stack; }

    /** Host side. */
    public static ComponentType<EntityStore, ItemComponent> getComponentType() { return TYPE; }

    /** One item entity per stack, at the position. */
    @SuppressWarnings("unchecked")
    public static Holder<EntityStore>[] generateItemDrops(Store<EntityStore> store, List<ItemStack> items,
                                                         Vector3d position, Rotation3f rotation) {
        Holder<EntityStore>[] out = new Holder[items.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = new Holder<EntityStore>()
                    .putComponent(TYPE, new ItemComponent(items.get(i)))
                    .putComponent(TransformComponent.getComponentType(), new TransformComponent(new Vector3d(position), rotation))
                    .putComponent(UUIDComponent.getComponentType(), new UUIDComponent(UUID.randomUUID()));
        }
        return out;
    }

    @Override
    public String toString() { return "item " + stack; }
}
