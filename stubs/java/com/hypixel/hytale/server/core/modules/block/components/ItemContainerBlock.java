// Stand-in for the game server's type ItemContainerBlock (not the real server): the container of a
// chest block.
package com.hypixel.hytale.server.core.modules.block.components;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

public final class ItemContainerBlock {
    private static final ComponentType<ChunkStore, ItemContainerBlock> TYPE = new ComponentType<>();

    private final ItemContainer container = new ItemContainer();

    public static ComponentType<ChunkStore, ItemContainerBlock> getComponentType() { return TYPE; }

    public ItemContainer getItemContainer() { return container; }
}
