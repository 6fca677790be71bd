package de.fenmenex.automaton;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.Rotation;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.RotationTuple;
import com.hypixel.hytale.server.core.asset.type.fluid.Fluid;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.FluidSection;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * Growable nether plants.
 *
 * <p>A chorus-like plant grows from blooms planted on Fenmenex Netherrack (or
 * on existing stems): each growth step either stands a bloom up into a stem
 * segment under a new bloom, or splits it sideways onto fresh blooms. Breaking
 * a stem or bloom fells the connected plant at and above that height and drops
 * its pieces in one burst.
 *
 * <p>Two creeping vine species spread along the ground: toxvine on cooled
 * magma (able to step up and down one block) and shadevine on lava.
 *
 * <p>Growth ticks every 10 s. Live blooms persist to JSON files using a
 * tmp-file + atomic-move scheme so growth survives restarts.
 */
public class NetherPlant {

    // ── assets ──

    private static final String STEM = "FenmenexNetherplant";
    private static final String STEM_KNOT = "FenmenexNetherplantKnot";
    private static final String BLOOM = "FenmenexNetherbloom";
    private static final String GROUND = "FenmenexNetherrack";

    private static final String CHORUS_FILE = "plugins/FenmenexLimbo/chorus.json";

    // ── growth tuning ──

    /** Per-bloom chance to attempt a growth step on each 10 s tick. */
    private static final double GROWTH_CHANCE = 0.25;

    /** Cardinal directions for sideways splits and neighbour checks. */
    private static final int[] CDX = {1, -1, 0, 0};
    /**
     * Opposite directions sit at index pairs 0/1 and 2/3, so d ^ 1 is always the reverse of d. The
     * d ^ 1 calls in the split and creep code, and the order of CORNER_YAW, depend on this layout.
     */
    private static final int[] CDZ = {0, 0, 1, -1};

    private final FenmenexAutomaton plugin;

    /** worldName → (blockKey → shoot height). */
    private Map<String, Map<String, Integer>> bloomsByWorld = new ConcurrentHashMap<>();

    private ScheduledFuture<?> chorusTask;

    private volatile boolean chorusDirty = false;

    NetherPlant(FenmenexAutomaton plugin) {
        this.plugin = plugin;
    }

    void start() {
        loadChorus();
        for (CreepSpecies s : creepSpecies) loadCreep(s);
        chorusTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
            // Each job has its own catch. scheduleAtFixedRate suppresses all later runs once a run
            // throws, and a failing chorus tick must not skip the creep tick.
            try {
                chorusTick();
            } catch (Throwable t) {
            }
            try {
                creepTick();
            } catch (Throwable t) {
            }
        }, 10, 10, TimeUnit.SECONDS);
    }

    void shutdown() {
        if (chorusTask != null) {
            // cancel(false) lets a tick that is already running finish.
            chorusTask.cancel(false);
            chorusTask = null;
        }
        if (chorusDirty) saveChorus();
        for (CreepSpecies s : creepSpecies)
            if (s.dirty) saveCreep(s);
    }

    /// true when a block type counts as "nothing there"
    private static boolean isAir(BlockType bt) {
        // A null block type counts as air here. Callers that must not build into unloaded cells
        // test for null first.
        return bt == null || bt.getId() == null || "Empty".equals(bt.getId());
    }

    private static boolean isStem(String id) {
        return STEM.equals(id) || STEM_KNOT.equals(id);
    }

    private static String bloomKey(int x, int y, int z) {
        // Keys take the form "x:y:z" and are split back on ':'. The minus sign of a negative
        // coordinate does not clash with the separator.
        return x + ":" + y + ":" + z;
    }

    // ── shape ──

    /**
     * Keeps a stem segment's model in tune with its neighbours: a segment with
     * any horizontal stem or bloom neighbour becomes the knot version, an
     * isolated segment the straight one. Only real stem segments are touched,
     * and the block is only rewritten when its form actually changes.
     */
    private void reshapeStem(World w, int x, int y, int z) {
        BlockType bt = WorldAccess.getBlockType(w, new Vector3i(x, y, z));
        if (bt == null || !isStem(bt.getId())) return;
        boolean knot = false;
        for (int d = 0; d < 4 && !knot; d++) {
            BlockType n = WorldAccess.getBlockType(w, new Vector3i(x + CDX[d], y, z + CDZ[d]));
            knot = n != null && (isStem(n.getId()) || BLOOM.equals(n.getId()));
        }
        String want = knot ? STEM_KNOT : STEM;
        // The block is rewritten only when its form changes, so an already correct stem is left
        // untouched.
        if (!want.equals(bt.getId())) WorldAccess.setBlock(w, x, y, z, want);
    }

    /// reshapes a position and all four of its horizontal neighbours
    private void reshapeAround(World w, int x, int y, int z) {
        reshapeStem(w, x, y, z);
        // A stem appearing or vanishing here can change the form of each neighbouring stem.
        for (int d = 0; d < 4; d++) reshapeStem(w, x + CDX[d], y, z + CDZ[d]);
    }

    // ── persistence ──

    private void loadChorus() {
        try {
            Path p = Path.of(CHORUS_FILE);
            if (!Files.exists(p)) return;
            Type type = new TypeToken<Map<String, Map<String, Integer>>>() {
            }.getType();
            // fromJson returns null for an empty file, which leaves the map unchanged.
            Map<String, Map<String, Integer>> loaded = new Gson().fromJson(Files.readString(p), type);
            if (loaded != null) {
                // Gson builds its own map types. Copying into ConcurrentHashMap lets world threads
                // and the scheduler thread share the maps. On any failure the existing map stays
                // as it was.
                Map<String, Map<String, Integer>> m = new ConcurrentHashMap<>();
                for (Map.Entry<String, Map<String, Integer>> e : loaded.entrySet())
                    m.put(e.getKey(), new ConcurrentHashMap<>(e.getValue()));
                bloomsByWorld = m;
            }
        } catch (Exception e) {
            System.out.println("[NETHERPLANT ERR] loadChorus failed: " + e);
        }
    }

    private void saveChorus() {
        try {
            Path p = Path.of(CHORUS_FILE);
            Files.createDirectories(p.getParent());
            Path tmp = p.resolveSibling(p.getFileName() + ".tmp");
            // The flag is cleared before serialising, so a change made meanwhile sets it again; a
            // failed save sets it back and is retried on the next tick.
            chorusDirty = false;
            Files.writeString(tmp, new Gson().toJson(bloomsByWorld));
            // The tmp file is written fully and then moved atomically, so the file on disk always
            // holds either the old or the new content, never a partial write.
            Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            chorusDirty = true;
            System.out.println("[NETHERPLANT ERR] saveChorus failed: " + e);
        }
    }

    /**
     * Registering an occupied key overwrites it, so its height restarts at the given value.
     */
    void registerBloom(String world, int x, int y, int z, int height) {
        bloomsByWorld.computeIfAbsent(world, k -> new ConcurrentHashMap<>()).put(bloomKey(x, y, z), height);
        chorusDirty = true;
    }

    void unregisterBloom(String world, int x, int y, int z) {
        Map<String, Integer> m = bloomsByWorld.get(world);
        if (m != null && m.remove(bloomKey(x, y, z)) != null) chorusDirty = true;
    }

    // ── growth ──

    private void chorusTick() {
        // Saving happens before growth, so changes from this tick reach the file on the next tick,
        // 10 s later, or at shutdown.
        if (chorusDirty) saveChorus();
        for (Map.Entry<String, Map<String, Integer>> e : bloomsByWorld.entrySet()) {
            if (e.getValue().isEmpty()) continue;
            World w = Universe.get().getWorld(e.getKey());
            if (w == null) continue;
            final Map<String, Integer> blooms = e.getValue();
            try {
                // Growth runs on the world's own thread. chorusDirty is volatile because it is set
                // there and read on the scheduler thread.
                w.execute(() -> {
                    ThreadLocalRandom rng = ThreadLocalRandom.current();
                    // The loop iterates a copy because chorusGrowStep adds and removes entries of
                    // the same map while it runs.
                    for (Map.Entry<String, Integer> b : new ArrayList<>(blooms.entrySet())) {
                        // Only about one bloom in four (GROWTH_CHANCE 0.25) takes a step on a
                        // given tick.
                        if (rng.nextDouble() > GROWTH_CHANCE) continue;
                        try {
                            String[] p = b.getKey().split(":");
                            chorusGrowStep(w, blooms, Integer.parseInt(p[0]), Integer.parseInt(p[1]),
                                    Integer.parseInt(p[2]), b.getValue(), rng);
                        } catch (Exception ignored) {
                        }
                    }
                });
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * One growth decision for a bloom: when the ground or stem column below
     * allows it and the space above is free, the bloom becomes a stem segment
     * under a new bloom; otherwise a young shoot splits sideways onto fresh
     * blooms. Stale entries and tips past their height limit are dropped.
     */
    private void chorusGrowStep(World w, Map<String, Integer> blooms, int x, int y, int z,
                                int height, ThreadLocalRandom rng) {
        BlockType bloom = WorldAccess.getBlockType(w, new Vector3i(x, y, z));
        // A null block means the cell isn't loaded. The entry is kept and retried on a later tick.
        if (bloom == null) return;
        if (!BLOOM.equals(bloom.getId()) || height >= 5) { // stale or finished entry
            blooms.remove(bloomKey(x, y, z));
            chorusDirty = true;
            return;
        }
        // The null check must come before isAir. isAir counts a null block type as air, so an
        // unloaded cell would otherwise pass as free headroom.
        BlockType above = WorldAccess.getBlockType(w, new Vector3i(x, y + 1, z));
        if (above == null || !isAir(above)) return; // headroom taken — tip waits

        boolean grewUp = false;
        boolean charged = false; // stem column is rooted in ground
        BlockType below = WorldAccess.getBlockType(w, new Vector3i(x, y - 1, z));
        if (below == null) return;
        if (GROUND.equals(below.getId())) {
            grewUp = true;
        } else if (isStem(below.getId())) {
            // measure this column's stem height below the bloom (max 4 further probes)
            int depth = 1;
            int probes = 0;
            // Four probes below the first stem give a depth of at most 5. When all four probes hit
            // stems, the loop ends without reaching ground and the column counts as uncharged.
            while (probes < 4) {
                BlockType seg = WorldAccess.getBlockType(w, new Vector3i(x, y - depth - 1, z));
                if (seg == null) return;
                if (isStem(seg.getId())) {
                    depth++;
                    probes++;
                    continue;
                }
                charged = GROUND.equals(seg.getId());
                break;
            }
            // taller columns become less likely to keep growing upward
            int doubleChance = charged ? 5 : 4;
            // Depth counts the stem blocks under the bloom and runs from 1 to 5. On a charged
            // column, depth 2 keeps growing up when nextInt(5) is 2, 3 or 4 (3 in 5), depth 3 in 2
            // of 5 and depth 4 in 1 of 5. Uncharged, the odds are 2 in 4, 1 in 4 and never. Depth
            // 5 never grows up.
            grewUp = depth < 2 || depth <= rng.nextInt(doubleChance);
        } else if (isAir(below)) {
            grewUp = true;
        }

        // growing up needs all four neighbours of the new bloom and the block above it free
        if (grewUp && chorusNeighborsEmpty(w, x, y + 1, z, -1)
                && isAir(WorldAccess.getBlockType(w, new Vector3i(x, y + 2, z)))) {
            // the bloom becomes a stem segment, a fresh bloom caps above
            WorldAccess.setBlock(w, x, y, z, STEM);
            WorldAccess.setBlock(w, x, y + 1, z, BLOOM);
            // The new stem and its four neighbours are re-evaluated, since a stem gaining or
            // losing a horizontal neighbour switches between knot and straight form.
            reshapeAround(w, x, y, z);
            blooms.remove(bloomKey(x, y, z));
            blooms.put(bloomKey(x, y + 1, z), height + 1);
            chorusDirty = true;
            return;
        }
        // Heights start at 0 when planted. A tip at height 4 can still grow up once more to 5,
        // where the first check drops it.
        if (height >= 4) {
            // too old to split: this tip stops growing
            blooms.remove(bloomKey(x, y, z));
            chorusDirty = true;
            return;
        }

        // sideways split: 0–3 attempts (1–4 on a charged tree), each in a random
        // direction onto a free cell with air below it
        int want = rng.nextInt(4) + (charged ? 1 : 0);
        int shot = 0;
        for (int attempt = 0; attempt < want; attempt++) {
            // Directions may repeat. A repeated direction fails because its cell already holds the
            // bloom just placed.
            int d = rng.nextInt(4);
            int nx = x + CDX[d];
            int nz = z + CDZ[d];
            BlockType side = WorldAccess.getBlockType(w, new Vector3i(nx, y, nz));
            BlockType sideBelow = WorldAccess.getBlockType(w, new Vector3i(nx, y - 1, nz));
            if (side == null || sideBelow == null || !isAir(side) || !isAir(sideBelow)) continue;
            // the new bloom needs empty air on all sides except the one facing its parent
            if (!chorusNeighborsEmpty(w, nx, y, nz, d ^ 1)) continue;
            WorldAccess.setBlock(w, nx, y, nz, BLOOM);
            blooms.put(bloomKey(nx, y, nz), height + 1);
            shot++;
            chorusDirty = true;
        }
        // the parent tip is done; if it spread, it turns into a stem segment
        blooms.remove(bloomKey(x, y, z));
        chorusDirty = true;
        // With shot at 0 the block stays a bloom but is no longer tracked, so it never grows
        // again.
        if (shot > 0) {
            WorldAccess.setBlock(w, x, y, z, STEM);
            reshapeAround(w, x, y, z);
        }
    }

    /// true when all four horizontal neighbours around (x,y,z) are empty air, excluding one direction
    private boolean chorusNeighborsEmpty(World w, int x, int y, int z, int exceptDir) {
        for (int d = 0; d < 4; d++) {
            if (d == exceptDir) continue;
            BlockType n = WorldAccess.getBlockType(w, new Vector3i(x + CDX[d], y, z + CDZ[d]));
            if (n == null || !isAir(n)) return false;
        }
        return true;
    }

    // ── natural spawning (plant groves) ──

    /**
     * Topmost Fenmenex Netherrack between y=140 and y=58 in a column with three
     * air blocks above it, or -1. Never forces chunk loads.
     */
    private int findPlantSurface(World w, int x, int z) {
        if (WorldAccess.getChunkIfInMemory(w, ChunkUtil.indexChunkFromBlock(x, z)) == null) return -1;
        for (int y = NetherWorld.HEIGHT_MAX; y >= NetherWorld.HEIGHT_MIN; y--) {
            BlockType bt = WorldAccess.getBlockType(w, new Vector3i(x, y, z));
            if (bt == null) return -1;
            if (isAir(bt)) continue;
            // The first non-air block from the top decides the column: anything other than
            // Netherrack ends the search.
            if (!GROUND.equals(bt.getId())) return -1;
            for (int up = 1; up <= 3; up++)
                if (!isAir(WorldAccess.getBlockType(w, new Vector3i(x, y + up, z)))) return -1;
            return y;
        }
        return -1;
    }

    /**
     * Plants a natural grove in a chunk: up to 6–11 blooms on free Netherrack
     * spots, each instantly grown into a full plant.
     */
    void scatterPlantGrove(World w, int cx, int cz) {
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        // 6 + nextInt(6) gives 6 to 11 blooms. With 6 tries per bloom, 36 to 66 random columns are
        // probed before giving up.
        int target = 6 + rng.nextInt(6);
        int planted = 0;
        for (int attempt = 0; attempt < target * 6 && planted < target; attempt++) {
            // cx << 5 treats a chunk as 32 blocks wide, so x and z cover its 32×32 columns.
            int x = (cx << 5) + rng.nextInt(32);
            int z = (cz << 5) + rng.nextInt(32);
            int y = findPlantSurface(w, x, z);
            if (y < 0) continue;
            if (!chorusNeighborsEmpty(w, x, y + 1, z, -1)) continue;
            WorldAccess.setBlock(w, x, y + 1, z, BLOOM);
            instantGrowPlant(w, x, y + 1, z, rng);
            planted++;
        }
    }

    /**
     * Runs one plant's growth in a scratch map with the same
     * {@link #chorusGrowStep} logic for up to 80 rounds; the world blocks
     * change exactly as with normal growth.
     */
    private void instantGrowPlant(World w, int x, int y, int z, ThreadLocalRandom rng) {
        // The scratch map is discarded afterwards, so grove plants are never registered in
        // bloomsByWorld and do not keep growing on the tick.
        Map<String, Integer> scratch = new HashMap<>();
        scratch.put(bloomKey(x, y, z), 0);
        // Unlike the tick, every bloom steps in every round, with no GROWTH_CHANCE roll. Blooms
        // added in a round first step in the next one. The copy keeps the HashMap from throwing
        // ConcurrentModificationException.
        for (int step = 0; step < 80 && !scratch.isEmpty(); step++) {
            for (Map.Entry<String, Integer> b : new ArrayList<>(scratch.entrySet())) {
                try {
                    String[] p = b.getKey().split(":");
                    chorusGrowStep(w, scratch, Integer.parseInt(p[0]), Integer.parseInt(p[1]),
                            Integer.parseInt(p[2]), b.getValue(), rng);
                } catch (Exception ignored) {
                }
            }
        }
    }

    // ── creeping vines ──

    /** Tells whether a vine of a species may sit above the given block. */
    private interface GroundTest {
        boolean ok(World w, int x, int y, int z);
    }

    private static final class CreepSpecies {
        final String stem, corner, bloom, file;
        final Set<String> stemIds;
        final GroundTest ground;
        final boolean steps;
        Map<String, Map<String, Integer>> byWorld = new ConcurrentHashMap<>();
        volatile boolean dirty = false;

        CreepSpecies(String stem, String knot, String corner, String bloom, String file,
                     boolean steps, GroundTest ground) {
            this.stem = stem;
            this.corner = corner;
            this.bloom = bloom;
            this.file = file;
            this.steps = steps;
            this.ground = ground;
            // Set.of rejects duplicate elements, so the stem, knot and corner ids must all differ.
            // Shadevine passes no knot.
            this.stemIds = knot == null ? Set.of(stem, corner) : Set.of(stem, knot, corner);
        }

        boolean isStem(String id) {
            return id != null && stemIds.contains(id);
        }

        boolean isPart(String id) {
            return isStem(id) || bloom.equals(id);
        }
    }

    private final CreepSpecies toxSpecies = new CreepSpecies(
            TOX_STEM, TOX_KNOT, TOX_CORNER, TOX_BLOOM, TOX_FILE, true,
            (w, x, y, z) -> {
                BlockType bt = WorldAccess.getBlockType(w, new Vector3i(x, y, z));
                return bt != null && TOX_GROUND.equals(bt.getId());
            });

    private final CreepSpecies shadeSpecies = new CreepSpecies(
            SHADE_STEM, null, SHADE_CORNER, SHADE_BLOOM, SHADE_FILE, false,
            NetherPlant::isLavaSurface);

    private final CreepSpecies[] creepSpecies = {toxSpecies, shadeSpecies};

    private CreepSpecies speciesForBloom(String id) {
        for (CreepSpecies s : creepSpecies) if (s.bloom.equals(id)) return s;
        return null;
    }

    private boolean isCreepStem(String id) {
        for (CreepSpecies s : creepSpecies) if (s.isStem(id)) return true;
        return false;
    }

    /**
     * Shadevine ground test: the position holds no block and its fluid is a
     * lava source.
     */
    private static boolean isLavaSurface(World w, int x, int y, int z) {
        try {
            BlockType bt = WorldAccess.getBlockType(w, new Vector3i(x, y, z));
            // The ground cell itself must hold no block. The lava is read from the fluid layer of
            // that same cell.
            if (bt == null || !isAir(bt)) return false;
            // Integer.MIN_VALUE is the fallback when no fluid with this id is registered. In that
            // case no position counts as lava surface.
            int lava = Fluid.getAssetMap().getIndexOrDefault(LAVA_FLUID, Integer.MIN_VALUE);
            if (lava == Integer.MIN_VALUE) return false;
            Ref ref = w.getChunkStore().getChunkSectionReferenceAtBlock(x, y, z);
            if (ref == null || !ref.isValid()) return false;
            FluidSection fs = (FluidSection) ref.getStore().getComponent(ref, FluidSection.getComponentType());
            return fs != null && fs.getFluidId(x, y, z) == lava;
        } catch (Exception ignored) {
            return false;
        }
    }

    /// corner model yaw per direction index
    private static final Rotation[] CORNER_YAW = {
            Rotation.None, Rotation.OneEighty, Rotation.TwoSeventy, Rotation.Ninety};

    /**
     * Sets a creep corner block rotated toward the given direction. When the
     * chunk isn't available, the plain unrotated corner is set instead.
     */
    private static void setCornerBlock(CreepSpecies s, World w, int x, int y, int z, int dir) {
        var wc = WorldAccess.getChunkIfInMemory(w, ChunkUtil.indexChunkFromBlock(x, z));
        if (wc == null) {
            WorldAccess.setBlock(w, x, y, z, s.corner);
            return;
        }
        var assetMap = BlockType.getAssetMap();
        int index = assetMap.getIndex(s.corner);
        WorldAccess.setBlock(w, x, y, z, index, assetMap.getAsset(index),
                RotationTuple.index(CORNER_YAW[dir], Rotation.None, Rotation.None), 0, 0);
    }

    // ── creep registry + persistence (same tmp+move scheme as the blooms) ──

    void registerCreep(CreepSpecies s, String world, int x, int y, int z, int height) {
        s.byWorld.computeIfAbsent(world, k -> new ConcurrentHashMap<>()).put(bloomKey(x, y, z), height);
        s.dirty = true;
    }

    void unregisterCreep(CreepSpecies s, String world, int x, int y, int z) {
        Map<String, Integer> m = s.byWorld.get(world);
        if (m != null && m.remove(bloomKey(x, y, z)) != null) s.dirty = true;
    }

    private void loadCreep(CreepSpecies s) {
        try {
            Path p = Path.of(s.file);
            if (!Files.exists(p)) return;
            Type type = new TypeToken<Map<String, Map<String, Integer>>>() {
            }.getType();
            Map<String, Map<String, Integer>> loaded = new Gson().fromJson(Files.readString(p), type);
            if (loaded != null) {
                Map<String, Map<String, Integer>> m = new ConcurrentHashMap<>();
                for (Map.Entry<String, Map<String, Integer>> e : loaded.entrySet())
                    m.put(e.getKey(), new ConcurrentHashMap<>(e.getValue()));
                s.byWorld = m;
            }
        } catch (Exception e) {
            System.out.println("[NETHERPLANT ERR] loadCreep failed: " + e);
        }
    }

    private void saveCreep(CreepSpecies s) {
        try {
            Path p = Path.of(s.file);
            Files.createDirectories(p.getParent());
            Path tmp = p.resolveSibling(p.getFileName() + ".tmp");
            s.dirty = false;
            Files.writeString(tmp, new Gson().toJson(s.byWorld));
            Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            s.dirty = true;
            System.out.println("[NETHERPLANT ERR] saveCreep failed: " + e);
        }
    }

    // ── growth ticks ──

    private void creepTick() {
        for (CreepSpecies s : creepSpecies) {
            if (s.dirty) saveCreep(s);
            for (Map.Entry<String, Map<String, Integer>> e : s.byWorld.entrySet()) {
                if (e.getValue().isEmpty()) continue;
                World w = Universe.get().getWorld(e.getKey());
                if (w == null) continue;
                final Map<String, Integer> blooms = e.getValue();
                try {
                    w.execute(() -> {
                        ThreadLocalRandom rng = ThreadLocalRandom.current();
                        for (Map.Entry<String, Integer> b : new ArrayList<>(blooms.entrySet())) {
                            if (rng.nextDouble() > GROWTH_CHANCE) continue;
                            try {
                                String[] p = b.getKey().split(":");
                                creepGrowStep(s, w, blooms, Integer.parseInt(p[0]), Integer.parseInt(p[1]),
                                        Integer.parseInt(p[2]), b.getValue(), rng);
                            } catch (Exception ignored) {
                            }
                        }
                    });
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * True when every horizontal neighbour of {@code (x,y,z)}, except the one
     * in {@code exceptDir}, is loaded and holds no part of this species.
     */
    private boolean creepNeighborsFree(CreepSpecies s, World w, int x, int y, int z, int exceptDir) {
        for (int d = 0; d < 4; d++) {
            if (d == exceptDir) continue;
            BlockType n = WorldAccess.getBlockType(w, new Vector3i(x + CDX[d], y, z + CDZ[d]));
            if (n == null) return false; // chunk not loaded — don't spread into the unknown
            if (s.isPart(n.getId())) return false;
        }
        return true;
    }

    /**
     * One growth decision for a creep bloom: old blooms may wither, otherwise
     * the bloom tries to spread in one or two random directions and turns
     * into a stem when it did. A bloom with no possible target left is
     * dropped, unless a neighbour cell isn't loaded yet.
     */
    private void creepGrowStep(CreepSpecies s, World w, Map<String, Integer> blooms,
                               int x, int y, int z, int age, ThreadLocalRandom rng) {
        BlockType bt = WorldAccess.getBlockType(w, new Vector3i(x, y, z));
        if (bt == null) return;
        // Ages start at 0. Reaching CREEP_MAX_AGE (8) ends growth, and from age 4 a bloom also
        // withers with a 10% chance per step. After the GROWTH_CHANCE roll, that is about 2.5% per
        // tick.
        if (!s.bloom.equals(bt.getId()) || age >= CREEP_MAX_AGE) {
            blooms.remove(bloomKey(x, y, z));
            s.dirty = true;
            return;
        }

        // older blooms stop on a 10% chance per step
        if (age >= 4 && rng.nextDouble() < 0.10) {
            blooms.remove(bloomKey(x, y, z));
            s.dirty = true;
            return;
        }

        // one spread attempt, sometimes two
        int tries = 1 + (rng.nextDouble() < 0.40 ? 1 : 0);
        // tries is 2 with a 40% chance, otherwise 1.
        int placed = 0;
        for (int i = 0; i < tries; i++) {
            // placed keeps the higher result. A value of 2 means the origin is already a corner
            // block and must not be overwritten with the plain stem.
            placed = Math.max(placed, creepInto(s, w, blooms, x, y, z, rng.nextInt(4), age, rng));
        }
        if (placed > 0) {
            // the spreading bloom becomes a stem, unless it already became a corner
            blooms.remove(bloomKey(x, y, z));
            s.dirty = true;
            if (placed < 2) WorldAccess.setBlock(w, x, y, z, s.stem);
            return;
        }

        // keep the bloom while any direction still offers a target or isn't loaded yet
        for (int d = 0; d < 4; d++) {
            // Only the level cell is probed for an unloaded chunk. A null there keeps the bloom so
            // it can spread once the chunk loads.
            if (creepTargetExists(s, w, x, y, z, d)) return;
            if (WorldAccess.getBlockType(w, new Vector3i(x + CDX[d], y, z + CDZ[d])) == null) return;
        }
        blooms.remove(bloomKey(x, y, z));
        s.dirty = true;
    }

    /** Creep blooms at this age or older stop growing. */
    private static final int CREEP_MAX_AGE = 8;

    /**
     * Tries to place a new bloom in direction {@code dir}, level first and,
     * for climbing species, one block up or down. Returns 0 when nothing was
     * placed, 2 when the origin itself became a corner block (step up), and
     * 1 otherwise.
     */
    private int creepInto(CreepSpecies s, World w, Map<String, Integer> blooms,
                          int x, int y, int z, int dir, int age, ThreadLocalRandom rng) {
        int nx = x + CDX[dir], nz = z + CDZ[dir];
        // level first, then up and down in random order
        boolean upFirst = rng.nextBoolean();
        int[] steps = s.steps
                ? new int[]{0, upFirst ? 1 : -1, upFirst ? -1 : 1}
                : new int[]{0};
        for (int stepY : steps) {
            int ny = y + stepY;
            BlockType t = WorldAccess.getBlockType(w, new Vector3i(nx, ny, nz));
            if (t == null || !isAir(t)) continue;
            // the block below must be valid ground for the species and no other member may touch the cell
            if (!s.ground.ok(w, nx, ny - 1, nz)) continue;
            // dir ^ 1 skips the neighbour facing the origin, which holds the parent bloom itself.
            if (!creepNeighborsFree(s, w, nx, ny, nz, dir ^ 1)) continue;
            if (stepY == 0) {
                WorldAccess.setBlock(w, nx, ny, nz, s.bloom);
                blooms.put(bloomKey(nx, ny, nz), age + 1);
                s.dirty = true;
                return 1;
            }
            if (stepY == 1) {
                // the origin becomes an elbow tilted toward the up-step
                setCornerBlock(s, w, x, y, z, dir);
                WorldAccess.setBlock(w, nx, ny, nz, s.bloom);
                blooms.put(bloomKey(nx, ny, nz), age + 1);
                s.dirty = true;
                // Returning 2 tells creepGrowStep to leave this corner in place.
                return 2;
            }
            // step down: the lower cell becomes an elbow and the bloom lands one further out
            int fx = nx + CDX[dir], fz = nz + CDZ[dir];
            BlockType deep = WorldAccess.getBlockType(w, new Vector3i(fx, ny, fz));
            if (deep == null || !isAir(deep)) continue;
            if (!s.ground.ok(w, fx, ny - 1, fz)) continue;
            if (!creepNeighborsFree(s, w, fx, ny, fz, dir ^ 1)) continue;
            // The corner faces back toward the origin, hence dir ^ 1.
            setCornerBlock(s, w, nx, ny, nz, dir ^ 1);
            WorldAccess.setBlock(w, fx, ny, fz, s.bloom);
            // The bloom has crossed two cells, so its age rises by 2. The origin returns 1 and
            // becomes a stem in creepGrowStep.
            blooms.put(bloomKey(fx, ny, fz), age + 2);
            s.dirty = true;
            return 1;
        }
        return 0;
    }

    /**
     * Read-only counterpart of {@link #creepInto}: true when a valid target
     * exists in direction {@code dir} at any of the species' steps.
     */
    private boolean creepTargetExists(CreepSpecies s, World w, int x, int y, int z, int dir) {
        int nx = x + CDX[dir], nz = z + CDZ[dir];
        // The fixed order is fine here, since only whether any step works matters.
        int[] steps = s.steps ? new int[]{0, 1, -1} : new int[]{0};
        for (int stepY : steps) {
            int ny = y + stepY;
            BlockType t = WorldAccess.getBlockType(w, new Vector3i(nx, ny, nz));
            if (t == null || !isAir(t)) continue;
            if (!s.ground.ok(w, nx, ny - 1, nz)) continue;
            if (!creepNeighborsFree(s, w, nx, ny, nz, dir ^ 1)) continue;
            if (stepY == -1) { // step down also needs the cell one further out
                int fx = nx + CDX[dir], fz = nz + CDZ[dir];
                BlockType deep = WorldAccess.getBlockType(w, new Vector3i(fx, ny, fz));
                if (deep == null || !isAir(deep)) continue;
                if (!s.ground.ok(w, fx, ny - 1, fz)) continue;
                if (!creepNeighborsFree(s, w, fx, ny, fz, dir ^ 1)) continue;
            }
            return true;
        }
        return false;
    }

    /// true when (x,y,z) is air
    private boolean isAirAt(World w, int x, int y, int z) {
        return isAir(WorldAccess.getBlockType(w, new Vector3i(x, y, z)));
    }

    /**
     * Seeds a creep colony at {@code (x,y,z)} when the ground below suits the
     * species, grows it instantly for up to 40 rounds, then registers the
     * remaining blooms for the regular growth tick.
     */
    private void seedCreep(CreepSpecies s, World w, int x, int y, int z) {
        if (!s.ground.ok(w, x, y - 1, z)) return;
        if (!isAirAt(w, x, y, z)) return;
        // The bloom is set before growth because creepGrowStep drops entries whose block isn't the
        // species bloom.
        WorldAccess.setBlock(w, x, y, z, s.bloom);

        ThreadLocalRandom rng = ThreadLocalRandom.current();
        Map<String, Integer> scratch = new HashMap<>();
        scratch.put(bloomKey(x, y, z), 0);
        // Growth runs for 40 rounds without the GROWTH_CHANCE roll.
        for (int step = 0; step < 40 && !scratch.isEmpty(); step++) {
            for (Map.Entry<String, Integer> b : new ArrayList<>(scratch.entrySet())) {
                try {
                    String[] p = b.getKey().split(":");
                    creepGrowStep(s, w, scratch, Integer.parseInt(p[0]), Integer.parseInt(p[1]),
                            Integer.parseInt(p[2]), b.getValue(), rng);
                } catch (Exception ignored) {
                }
            }
        }
        // surviving colony members join the persistent map for future growth
        for (Map.Entry<String, Integer> b : scratch.entrySet()) {
            try {
                String[] p = b.getKey().split(":");
                // Survivors keep their age, so an old colony stops soon on the regular tick.
                registerCreep(s, w.getName(), Integer.parseInt(p[0]), Integer.parseInt(p[1]),
                        Integer.parseInt(p[2]), b.getValue());
            } catch (Exception ignored) {
            }
        }
    }

    /** Seeds a toxvine colony above cooled magma. */
    void seedToxvine(World w, int x, int y, int z) {
        seedCreep(toxSpecies, w, x, y, z);
    }

    /** Seeds a shadevine colony above a lava surface. */
    void seedShadevine(World w, int x, int y, int z) {
        seedCreep(shadeSpecies, w, x, y, z);
    }

    /// blooms can only be placed on Fenmenex Netherrack or existing stems, creep blooms only on their ground
    public class BloomPlaceSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {
        public BloomPlaceSystem() {
            super(PlaceBlockEvent.class);
        }

        @Override
        public Query<EntityStore> getQuery() {
            return Archetype.empty();
        }

        @Nonnull
        @Override
        public Set<Dependency<EntityStore>> getDependencies() {
            return RootDependency.lastSet();
        }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                           @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> buffer,
                           @Nonnull PlaceBlockEvent event) {
            try {
                if (event.isCancelled()) return;
                ItemStack inHand = event.getItemInHand();
                if (inHand == null) return;
                String itemId = inHand.getItemId();
                boolean chorus = BLOOM.equals(itemId);
                CreepSpecies creep = speciesForBloom(itemId);
                if (!chorus && creep == null) return;
                World w = ((EntityStore) buffer.getExternalData()).getWorld();
                if (w == null) return;
                Vector3i target = event.getTargetBlock();
                if (chorus) {
                    // planting is allowed on Fenmenex Netherrack or existing stems
                    BlockType under = WorldAccess.getBlockType(w, new Vector3i(target.x, target.y - 1, target.z));
                    // An unloaded cell below cancels the placement rather than allowing it.
                    if (under == null) {
                        event.setCancelled(true);
                        return;
                    }
                    boolean ok = GROUND.equals(under.getId()) || isStem(under.getId());
                    if (!ok) {
                        event.setCancelled(true);
                        return;
                    }
                    // The bloom is registered before it exists in the world. If the placement does
                    // not happen, the first growth step finds no bloom there and drops the entry
                    // as stale.
                    registerBloom(w.getName(), target.x, target.y, target.z, 0);
                } else {
                    // creeps are planted on their species ground
                    if (!creep.ground.ok(w, target.x, target.y - 1, target.z)) {
                        event.setCancelled(true);
                        return;
                    }
                    registerCreep(creep, w.getName(), target.x, target.y, target.z, 0);
                }
            } catch (Exception ignored) {
            }
        }
    }

    // ── toxvine: cooled-magma variant of the creep ──

    private static final String TOX_STEM = "FenmenexToxvine";
    private static final String TOX_KNOT = "FenmenexToxvineKnot";
    private static final String TOX_CORNER = "FenmenexToxvineCorner";
    private static final String TOX_BLOOM = "FenmenexToxbloom";
    private static final String TOX_GROUND = "Rock_Magma_Cooled";
    private static final String TOX_FILE = "plugins/FenmenexLimbo/toxvine.json";

    /// shadevine lives on lava: its own creep species
    private static final String SHADE_STEM = "FenmenexShadevine";
    private static final String SHADE_CORNER = "FenmenexShadevineCorner";
    private static final String SHADE_BLOOM = "FenmenexShadebloom";
    private static final String SHADE_FILE = "plugins/FenmenexLimbo/shadevine.json";
    private static final String LAVA_FLUID = "Lava_Source";

    public class BloomBreakSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {
        public BloomBreakSystem() {
            super(BreakBlockEvent.class);
        }

        @Override
        public Query<EntityStore> getQuery() {
            return Archetype.empty();
        }

        @Nonnull
        @Override
        public Set<Dependency<EntityStore>> getDependencies() {
            return RootDependency.lastSet();
        }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                           @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> buffer,
                           @Nonnull BreakBlockEvent event) {
            try {
                if (event.isCancelled()) return;
                BlockType bt = event.getBlockType();
                if (bt == null) return;
                String id = bt.getId();
                World w = ((EntityStore) buffer.getExternalData()).getWorld();
                if (w == null) return;
                Vector3i pos = event.getTargetBlock();

                // breaking a creep bloom removes only that bloom
                CreepSpecies creep = speciesForBloom(id);
                if (creep != null) {
                    // Only blooms are tracked, so breaking a creep stem needs no registry change.
                    unregisterCreep(creep, w.getName(), pos.x, pos.y, pos.z);
                    // shortly after the break, drop one stem item of the species
                    Vector3i at = new Vector3i(pos.x, pos.y, pos.z);
                    // The drop spawns 100 ms later on the world thread. The dropped item is the
                    // species' stem, not its bloom.
                    HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                        w.execute(() -> {
                            try {
                                Holder<EntityStore>[] entities = ItemComponent.generateItemDrops(
                                        w.getEntityStore().getStore(),
                                        List.of(new ItemStack(creep.stem, 1)),
                                        new Vector3d(at.x + 0.5, at.y + 0.6, at.z + 0.5),
                                        new Rotation3f(0, 0, 0));
                                w.getEntityStore().getStore().addEntities(entities, AddReason.SPAWN);
                            } catch (Exception ignored) {
                            }
                        });
                    }, 100, TimeUnit.MILLISECONDS);
                    return;
                }

                if (isCreepStem(id)) return; // toxvine/shadevine: breaking a stem never fells
                if (!isStem(id) && !BLOOM.equals(id)) return;
                // breaking a plant stem or bloom fells the connected plant above it
                Vector3i at = new Vector3i(pos.x, pos.y, pos.z);
                // Stems are not in the registry. Blooms reached by the flood are unregistered
                // inside fellChorus.
                if (BLOOM.equals(id)) unregisterBloom(w.getName(), at.x, at.y, at.z);
                // Felling is deferred by 100 ms and then runs on the world thread.
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    w.execute(() -> fellChorus(w, at));
                }, 100, TimeUnit.MILLISECONDS);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * BFS-flood the connected plant from the broken position — through stems
     * and blooms alike, at most 512 visits — and remove all found blocks at
     * once. The pieces drop together in one burst, only when something was
     * actually felled.
     */
    private void fellChorus(World w, Vector3i start) {
        ArrayDeque<Vector3i> queue = new ArrayDeque<>();
        Set<Long> seen = new HashSet<>();
        int[][] nb = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        queue.add(start);
        seen.add(packPos(start.x, start.y, start.z));
        List<ItemStack> drops = new ArrayList<>();
        List<Vector3i> blocks = new ArrayList<>();
        int visits = 0;
        // visits caps dequeued positions at 512, so a larger plant is felled only in part. The
        // start is marked seen up front, so the broken block itself is left to the break event.
        while (!queue.isEmpty() && visits++ < 512) {
            Vector3i p = queue.poll();
            for (int[] d : nb) {
                int nx = p.x + d[0], ny = p.y + d[1], nz = p.z + d[2];
                if (ny < start.y) continue; // only what lies on/above the broken block
                if (!seen.add(packPos(nx, ny, nz))) continue;
                BlockType t = WorldAccess.getBlockType(w, new Vector3i(nx, ny, nz));
                if (t == null) continue;
                String tid = t.getId();
                if (isStem(tid) || BLOOM.equals(tid)) {
                    blocks.add(new Vector3i(nx, ny, nz));
                    // Knots drop as plain stem items.
                    drops.add(new ItemStack(isStem(tid) ? STEM : BLOOM, 1));
                    if (BLOOM.equals(tid)) unregisterBloom(w.getName(), nx, ny, nz);
                    queue.add(new Vector3i(nx, ny, nz));
                }
            }
        }
        if (blocks.isEmpty()) return;
        // Blocks are cleared only after the flood completes, so the search always sees the whole
        // plant.
        for (Vector3i b : blocks) WorldAccess.setBlock(w, b.x, b.y, b.z, "Empty");
        try {
            Holder<EntityStore>[] entities = ItemComponent.generateItemDrops(
                    w.getEntityStore().getStore(), drops,
                    new Vector3d(start.x + 0.5, start.y + 0.8, start.z + 0.5),
                    new Rotation3f(0, 0, 0));
            w.getEntityStore().getStore().addEntities(entities, AddReason.SPAWN);
        } catch (Exception ignored) {
        }
    }

    private static long packPos(int x, int y, int z) {
        // x and z keep 26 bits each and y keeps 12, filling exactly 64 bits. Coordinates outside
        // those ranges wrap and can share a key; for example, y = 4096 packs the same as y = 0.
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (y & 0xFFF) << 26)
                | (long) (z & 0x3FFFFFF);
    }
}
