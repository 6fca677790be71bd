package de.fenmenex.automaton;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.events.AddWorldEvent;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.joml.Vector3i;

/** Block, chunk and world helpers shared by the plugin's parts: thin calls into the server API. */
final class WorldAccess {
    private WorldAccess() {}

    /** Runs the action on every world there is and on each world as it is added. */
    private static void onEveryWorld(JavaPlugin plugin, Consumer<World> action) {
        Universe.get().getWorlds().values().forEach(action);
        plugin.getEventRegistry().registerGlobal(AddWorldEvent.class, e -> action.accept(e.getWorld()));
    }

    /** Turns off the world's own NPC spawning and spawn markers in each world whose name passes the test. */
    static void disableWorldEventsIn(JavaPlugin plugin, Predicate<String> isTargetWorld) {
        onEveryWorld(plugin, w -> {
            if (!isTargetWorld.test(w.getName())) return;
            WorldConfig config = w.getWorldConfig();
            config.setSpawningNPC(false);
            config.setSpawnMarkersEnabled(false);
            config.markChanged();
        });
    }

    /** Keeps ticking and block ticking switched on in every world, so the plugin's systems run. */
    static void installTickingPin(JavaPlugin plugin) {
        onEveryWorld(plugin, w -> {
            WorldConfig config = w.getWorldConfig();
            config.setTicking(true);
            config.setBlockTicking(true);
            config.markChanged();
        });
    }

    /** The block at pos, or null when its chunk is not in memory. */
    static BlockType getBlockType(World world, Vector3i pos) {
        WorldChunk chunk = world.getChunkIfInMemory(ChunkUtil.indexChunkFromBlock(pos.x, pos.z));
        return chunk == null ? null : chunk.getBlockType(pos.x, pos.y, pos.z);
    }

    /** The chunk, or null when it is not in memory. */
    static WorldChunk getChunkIfInMemory(World world, long chunkIndex) {
        return world.getChunkIfInMemory(chunkIndex);
    }

    static void setBlock(World world, int x, int y, int z, String blockId) {
        setBlock(world, x, y, z, blockId, 0);
    }

    static void setBlock(World world, int x, int y, int z, String blockId, int settings) {
        int index = BlockType.getAssetMap().getIndex(blockId);
        setBlock(world, x, y, z, index, BlockType.getAssetMap().getAsset(index), 0, 0, settings);
    }

    /** Sets a block with its rotation index, loading its chunk when needed. */
    static void setBlock(World world, int x, int y, int z, int blockId, BlockType blockType, int rotation,
                         int filler, int settings) {
        world.loadChunk(ChunkUtil.indexChunkFromBlock(x, z)).setBlock(x, y, z, blockId, rotation);
    }

    /** The target world's spawn for the player behind ref. */
    static Transform spawnPointOn(World target, Ref<EntityStore> ref, Store<EntityStore> store) {
        UUIDComponent uuid = store.getComponent(ref, UUIDComponent.getComponentType());
        return target.getSpawnPoint(uuid == null ? null : uuid.getUuid());
    }

    /** The 32-high section holding blockY, or null outside the world's height. */
    static BlockSection sectionAtBlockY(Holder<ChunkStore> holder, int blockY) {
        WorldChunk chunk = holder.getComponent(WorldChunk.getComponentType());
        return chunk == null ? null : chunk.getSection(blockY >> 5);
    }

    /** The block index at local x, z and world y; 0 is air. */
    static int getBlock(Holder<ChunkStore> holder, int localX, int worldY, int localZ) {
        BlockSection section = sectionAtBlockY(holder, worldY);
        return section == null ? 0 : section.get(localX, worldY, localZ);
    }

    /** Loads or wakes the chunk at blockX, blockZ, then runs the action there. */
    static <T> T awake(World world, int blockX, int blockZ, Supplier<T> action) {
        world.loadChunk(ChunkUtil.indexChunkFromBlock(blockX, blockZ));
        return action.get();
    }

    static CompletableFuture<WorldChunk> getChunkAsync(World world, long chunkIndex) {
        return world.getChunkAsync(chunkIndex);
    }

    static void performBlockUpdate(World world, int x, int y, int z, boolean force) {
        world.performBlockUpdate(x, y, z, force);
    }

    static void setEnvironment(Holder<ChunkStore> holder, int environmentId) {
        WorldChunk chunk = holder.getComponent(WorldChunk.getComponentType());
        if (chunk != null) chunk.setEnvironment(environmentId);
    }
}
