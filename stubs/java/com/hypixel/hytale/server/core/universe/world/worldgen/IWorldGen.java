// Stand-in for the game server's type IWorldGen (not the real server): a world generator, which is
// also the world's default spawn provider.
package com.hypixel.hytale.server.core.universe.world.worldgen;

import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.spawn.ISpawnProvider;

public interface IWorldGen extends ISpawnProvider {
    /** Host side: builds a new chunk. */
    WorldChunk generate(World world, int chunkX, int chunkZ);
}
