// Stand-in for the game server's type ChunkPreLoadProcessEvent (not the real server): a chunk was
// generated or brought back from storage and is about to go live.
package com.hypixel.hytale.server.core.universe.world.events;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

public final class ChunkPreLoadProcessEvent {
    private final World world;
    private final WorldChunk chunk;
    private final boolean newlyGenerated;

    public ChunkPreLoadProcessEvent(World world, WorldChunk chunk, boolean newlyGenerated) {
        this.world = world;
        this.chunk = chunk;
        this.newlyGenerated = newlyGenerated;
    }

    public boolean isNewlyGenerated() { return newlyGenerated; }

    public World getWorld() { return world; }

    public Holder<ChunkStore> getHolder() { return chunk.getHolder(); }

    public WorldChunk getChunk() { return chunk; }
}
