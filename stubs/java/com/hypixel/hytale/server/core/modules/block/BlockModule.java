// Stand-in for the game server's type BlockModule (not the real server): components that belong to
// a block, such as a chest's container.
package com.hypixel.hytale.server.core.modules.block;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

public final class BlockModule {
    private BlockModule() {}

    public static <T> T getComponent(ComponentType<ChunkStore, T> type, World world, int x, int y, int z) {
        WorldChunk chunk = world.getChunkIfInMemory(ChunkUtil.indexChunkFromBlock(x, z));
        return chunk == null ? null : chunk.getBlockComponent(type, x, y, z);
    }
}
