// Stand-in for the game server's type WorldChunk (not the real server): 32 x 32 columns, y 0..319 in
// ten 32-high block sections, a fluid section each, a heightmap and an environment per column. The
// chunk is also a component of its own Holder<ChunkStore>.
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.universe.world.chunk.heightmap.HeightmapColumn;
import com.hypixel.hytale.server.core.universe.world.chunk.heightmap.TreeHeightmap;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.FluidSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class WorldChunk {
    public static final int HEIGHT = 320;
    private static final ComponentType<ChunkStore, WorldChunk> TYPE = new ComponentType<>();

    private final int x, z;
    private final BlockSection[] sections = new BlockSection[HEIGHT / 32];
    private final FluidSection[] fluids = new FluidSection[HEIGHT / 32];
    private final int[] environments = new int[32 * 32];
    private final Holder<ChunkStore> holder = new Holder<>();
    private final Map<Integer, ItemContainerBlock> containers = new ConcurrentHashMap<>();
    private volatile Ref<ChunkStore>[] sectionRefs;

    public WorldChunk(int x, int z) {
        this.x = x;
        this.z = z;
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new BlockSection();
            fluids[i] = new FluidSection();
        }
        holder.putComponent(TYPE, this);
        holder.putComponent(HeightmapColumn.getComponentType(), new HeightmapColumn(new TreeHeightmap()));
    }

    public int getX() { return x; }

    public int getZ() { return z; }

    // ----- host side -----

    public static ComponentType<ChunkStore, WorldChunk> getComponentType() { return TYPE; }

    public Holder<ChunkStore> getHolder() { return holder; }

    /** The section holding y >> 5 == index, or null outside 0..319. */
    public BlockSection getSection(int index) { return index >= 0 && index < sections.length ? sections[index] : null; }

    public FluidSection getFluidSection(int index) { return index >= 0 && index < fluids.length ? fluids[index] : null; }

    public Ref<ChunkStore> getSectionRef(int index) {
        Ref<ChunkStore>[] refs = sectionRefs;
        return refs == null ? null : refs[index];
    }

    /** Puts the chunk's sections into the chunk store as it goes live. */
    @SuppressWarnings("unchecked")
    public void attach(Store<ChunkStore> store) {
        Ref<ChunkStore>[] refs = new Ref[fluids.length];
        for (int i = 0; i < refs.length; i++)
            refs[i] = store.addEntity(new Holder<ChunkStore>().putComponent(FluidSection.getComponentType(), fluids[i]));
        sectionRefs = refs;
    }

    /** Takes the sections out of the chunk store as the chunk unloads. */
    public void detach(Store<ChunkStore> store) {
        for (Ref<ChunkStore> ref : sectionRefs) store.removeEntity(ref, RemoveReason.REMOVE);
        sectionRefs = null;
    }

    /** Block index at world (or local) x, z and y; 0 outside 0..319. */
    public int getBlock(int bx, int y, int bz) {
        BlockSection s = getSection(y >> 5);
        return s == null ? 0 : s.get(bx, y, bz);
    }

    public BlockType getBlockType(int bx, int y, int bz) { return BlockType.getAssetMap().getAsset(getBlock(bx, y, bz)); }

    public int getRotation(int bx, int y, int bz) {
        BlockSection s = getSection(y >> 5);
        return s == null ? 0 : s.getRotation(bx, y, bz);
    }

    public void setBlock(int bx, int y, int bz, int blockId, int rotation) {
        BlockSection s = getSection(y >> 5);
        if (s == null) return;
        s.set(bx, y, bz, blockId, rotation, 0);
        containers.remove(key(bx, y, bz));
    }

    public int getFluid(int bx, int y, int bz) {
        FluidSection f = getFluidSection(y >> 5);
        return f == null ? 0 : f.getFluidId(bx, y, bz);
    }

    /** The container of a block whose id names a chest; other block components are not modelled. */
    @SuppressWarnings("unchecked")
    public <T> T getBlockComponent(ComponentType<ChunkStore, T> type, int bx, int y, int bz) {
        BlockType bt = getBlockType(bx, y, bz);
        if (type != ItemContainerBlock.getComponentType() || bt == null || !bt.getId().contains("Chest")) return null;
        return (T) containers.computeIfAbsent(key(bx, y, bz), k -> new ItemContainerBlock());
    }

    public ItemContainerBlock getContainer(int bx, int y, int bz) { return containers.get(key(bx, y, bz)); }

    private static int key(int bx, int y, int bz) { return (y << 10) | ((bz & 31) << 5) | (bx & 31); }

    public void setEnvironment(int environmentId) { Arrays.fill(environments, environmentId); }

    public void setEnvironment(int bx, int bz, int environmentId) { environments[((bz & 31) << 5) | (bx & 31)] = environmentId; }

    public int getEnvironment(int bx, int bz) { return environments[((bz & 31) << 5) | (bx & 31)]; }
}
