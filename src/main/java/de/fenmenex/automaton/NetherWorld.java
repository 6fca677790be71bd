/*
 * Turns the world named by WORLD_NAME into a nether of floating islands and keeps it decorated.
 * ensurePatched rewrites the world generator through reflection: every biome gets
 * NetherIslandInterpreter, a netherrack layer container and a lava sea, and loses its vanilla
 * covers, prefabs and caves. postProcessChunk then edits each newly generated chunk's block
 * sections directly and queues DecoJobs. A 50 ms timer started in start() drains those jobs on the
 * world thread, nearest player first, and stop() saves any left to a JSON file for the next start.
 * A 500 ms timer keeps the generator patched and fixes the spawn height, which is saved to disk
 * and read by teleport.
 */
package de.fenmenex.automaton;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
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
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.procedurallib.condition.IHeightThresholdInterpreter;
import com.hypixel.hytale.procedurallib.logic.SimplexNoise;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.Rotation;
import com.hypixel.hytale.server.core.asset.type.environment.config.Environment;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.DamageBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.prefab.PrefabRotation;
import com.hypixel.hytale.server.core.prefab.PrefabStore;
import com.hypixel.hytale.server.core.prefab.selection.buffer.PrefabBufferUtil;
import com.hypixel.hytale.server.core.prefab.selection.buffer.impl.IPrefabBuffer;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.heightmap.HeightmapColumn;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.FluidSection;
import com.hypixel.hytale.server.core.universe.world.events.AddWorldEvent;
import com.hypixel.hytale.server.core.universe.world.events.ChunkPreLoadProcessEvent;
import com.hypixel.hytale.server.core.universe.world.spawn.GlobalSpawnProvider;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.worldgen.IWorldGen;
import com.hypixel.hytale.server.core.util.PrefabUtil;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.worldgen.container.CoverContainer;
import com.hypixel.hytale.server.worldgen.container.PrefabContainer;

import it.unimi.dsi.fastutil.Pair;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

import org.joml.Vector3d;
import org.joml.Vector3i;

/** Reshapes the limbo world's generator into a floating-island nether and decorates it. */
public class NetherWorld {

    /**
     * Its hashCode seeds every noise call and the landmark hash in this class, so renaming it
     * moves islands, veins, isles and landmarks in newly generated chunks. createAndLoadWorld
     * writes the literal "limbo" and its directory path instead of this constant, and
     * isNetherWorld only recognises that world while the two match.
     */
    static final String WORLD_NAME = "limbo";

    /**
     * Asset names looked up in the block, fluid and environment asset maps. Several methods below
     * spell the same names as string literals, so a literal and its constant must name the same
     * asset.
     */
    private static final String ENV_NETHER = "FenmenexEnvNether";
    private static final String NETHERRACK = "FenmenexNetherrack";
    private static final String GLOWSTONE = "FenmenexGlowstone";
    private static final String BEDROCK = "Rock_Bedrock";
    private static final String MAGMA = "Rock_Magma_Cooled";
    private static final String CEILING_ROCK = "FenmenexLimboCeilingRock";
    private static final String LID = "FenmenexLimboLid";
    private static final String CEILING_MAGMA = "FenmenexLimboCeilingMagma";
    private static final String LAVA_FLUID = "Lava_Source";

    // ===== Terrain layout =====
    // Bedrock floor at y40, islands in the band y58..140, lid at y220.
    private static final int FLOOR_Y = 40;
    /** Topmost lava level of the sea. */
    private static final int LAVA_TOP = 50;
    /**
     * Bounds of the land band. The interpreter returns air outside 58..140, findSurface and the
     * soil-coating loop scan only this range, and coat never writes at or below HEIGHT_MIN.
     */
    static final int HEIGHT_MIN = 58;
    static final int HEIGHT_MAX = 140;
    /** Block breaks at or above this height trigger a ceiling rescan. */
    static final int SKY_SCAN_Y = 160;
    /**
     * Lid row. postProcessChunk fills it with the lid block (or bedrock), clears y221..319 above
     * it and hangs the ceiling rock below it. convertCeiling turns bedrock into the lid only on
     * this exact row.
     */
    private static final int CEILING_Y = 220;
    /**
     * Ceiling thickness per column is round(25 + n * 12) for a simplex value n. For example n =
     * 0.5 gives 31 blocks (y189..219) and n = -0.5 gives 19.
     */
    private static final int CEILING_LAYER_AVG = 25;
    private static final int CEILING_LAYER_VARY = 12;
    /** Noise frequency of the island field. */
    private static final double ISLAND_SIZE = 0.01;
    /** Island density (0..1); sets the noise cutoff. */
    private static final double DENSITY = 0.36;
    /** Spawn column. */
    static final int SPAWN_X = 0;
    /**
     * ensureSpawnHeight scans this column. The interpreter's spawn platform and the default spawn
     * in applySpawnProvider are hard-coded around x = z = 0, so changing these two constants alone
     * does not move the platform.
     */
    static final int SPAWN_Z = 0;

    // ===== Landmarks =====
    // Outpost prefabs, at most one per LANDMARK_CELL-sized cell.
    private static final String[] LANDMARKS = {
            "Monuments/Encounter/Zone4/Tier4/Outpost/Encounter_Zone4_Tier4_001",
            "Monuments/Encounter/Zone4/Tier4/Outpost/Encounter_Zone4_Tier4_002",
            "Monuments/Encounter/Zone4/Tier4/Village/Town/Encounter_Tier4_Town_Temp_Desert_001",
            "Monuments/Encounter/Zone4/Tier5/Outpost/Encounter_Zone4_Tier5_001",
            "Monuments/Encounter/Zone4/Tier5/Outpost/Encounter_Zone4_Tier5_002",
            "Monuments/Encounter/Zone4/Tier6/Outpost/Encounter_Zone4_Tier6_001",
            "Monuments/Encounter/Zone4/Tier6/Outpost/Encounter_Zone4_Tier6_002"};
    private static final int[] LANDMARK_RTOP = { 46, 45, 76, 46, 45, 46, 45 };
    /**
     * landmarkFor places at most one site per 448x448 cell, at least 120 blocks in from each cell
     * edge. Sites in different cells differ by at least one cell along some axis, which puts them
     * at least 241 blocks apart. Two clearings of radius 100 therefore never overlap.
     */
    private static final int LANDMARK_CELL = 448;
    /** Radius kept free of terrain around a landmark. */
    private static final int LANDMARK_CLEAR_R = 100;
    /** Landmarks are pasted with their base one block above this height. */
    private static final int PLATFORM_Y = 89;
    private static final String PEDESTAL_BLOCK = "Rock_Basalt";
    /** Chance per cell to place a landmark. */
    static volatile double landmarkChance = 0.15;

    // ===== Decoration =====
    private static final double TREE_CHANCE = 0.35;
    /**
     * Per-chunk probabilities rolled once in postProcessChunk with ThreadLocalRandom. Unlike the
     * terrain, these decorations cannot be reproduced from coordinates.
     */
    private static final double STRUCTURE_CHANCE = 0.05;
    private static final double PLANT_GROVE_CHANCE = 0.08;
    private static final double SHADEVINE_CHANCE = 0.07;

    // ===== Magma islands =====
    private static final String COOLED_MAGMA = "Rock_Magma_Cooled";
    /** Ore placed inside larger magma isles. */
    private static final String ISLE_ORE = "Ore_Adamantite_Magma";
    private static final String ISLE_ORE_CRACKED = "Ore_Adamantite_Magma_Cracked";
    /**
     * The magma isle field comes from isleNoise, which uses this seed and frequency. Columns above
     * MAGMA_ISLE_T (0.62) become cooled-magma isles in the lava sea. magmaIsleNearby uses a looser
     * 0.52 to decide which chunks get an isle job at all.
     */
    private static final int MAGMA_ISLE_SEED = 5252;
    private static final double MAGMA_ISLE_FREQ = 0.011;
    private static final double MAGMA_ISLE_T = 0.62;
    /** Chance per chunk for a glowstone cluster hanging from the ceiling. */
    private static final double GLOWSTONE_CHANCE = 0.10;
    /** Chance per chunk for lava streams falling from the ceiling. */
    private static final double LAVAFALL_CHANCE = 0.075;
    /** Chance per chunk for a lava pond on the surface. */
    private static final double LAVA_POND_CHANCE = 0.12;

    // ===== Ore veins =====
    /** Noise threshold for magma veins in netherrack. */
    private static final double VEIN_THRESHOLD = 0.6;

    /**
     * Owning plugin. It supplies config.magmaIsleOreChance, the netherPlant and netherPortal
     * helpers, and the event registry used by registerEvents.
     */
    private final FenmenexAutomaton plugin;

    /** Deterministic landmark roll for one cell: {x, z, landmark index, rotation index}, or null. */
    static int[] landmarkFor(int cellX, int cellZ) {
        // Mixes the cell coordinates and the world-name hash with xor-shift-multiply rounds and no
        // random state. Every call for the same cell therefore returns the same site, so the
        // interpreter and nearestLandmarkDist2 can call it freely from any thread.
        long h = cellX * 341873128712L + cellZ * 132897987541L + WORLD_NAME.hashCode();
        long m1 = (h ^ h >>> 33) * -49064778989728563L;
        long h1 = m1 ^ m1 >>> 33;
        long m2 = h1 * -7046029254386353131L;
        // Bits 8..27 of the next round form a 20-bit value; dividing by 2^20 turns it into a
        // fraction in [0, 1). The cell gets a site only when that fraction is below
        // landmarkChance, so at 0.15 about 15% of cells qualify. landmarkChance is read on every
        // call, so changing it changes the result for later calls.
        if (((m2 ^ m2 >>> 29) >>> 8 & 0xfffffL) / 1.048576E06 >= landmarkChance) return null;
        int margin = 120;
        // The offset inside the cell is 120 + |h1| mod 208, which lies in 120..327. For cellX = 1
        // the site x therefore falls in 568..775. z is drawn the same way from h2.
        int x = cellX * LANDMARK_CELL + margin + (int) (Math.abs(h1) % (LANDMARK_CELL - 2 * margin));
        long m3 = h1 * -4265267296055464877L;
        long h2 = m3 ^ m3 >>> 33;
        int z = cellZ * LANDMARK_CELL + margin + (int) (Math.abs(h2) % (LANDMARK_CELL - 2 * margin));
        // Keep the spawn area free of landmarks.
        if (Math.abs(x) < 160 && Math.abs(z) < 160) return null;
        // The landmark index and rotation index come from shifted bits of h2 and h1. The rotation
        // index 0..3 maps to None, Ninety, OneEighty and TwoSeventy in pasteLandmark and in the
        // lmgarrison job.
        int index = (int) (Math.abs(h2 >>> 7) % LANDMARKS.length);
        int rotation = (int) (Math.abs(h1 >>> 17) % 4L);
        return new int[] {x, z, index, rotation};
    }

    /** Squared distance to the nearest landmark in the surrounding 3x3 cells; writes it to out[0] when given. */
    static long nearestLandmarkDist2(double x, double z, int[][] out) {
        // Checks only the containing cell and its eight neighbours. A site sits at least 120
        // blocks inside its own cell, so any site closer than that to the point lies in one of
        // these nine cells. This covers the 100-block clearing and the pedestal check.
        int cellX = Math.floorDiv((int) Math.floor(x), LANDMARK_CELL);
        int cellZ = Math.floorDiv((int) Math.floor(z), LANDMARK_CELL);
        // Stays Long.MAX_VALUE when none of the nine cells has a site. Every caller compares it
        // against a small radius, so that case reads as no landmark nearby.
        long best = Long.MAX_VALUE;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                int[] site = landmarkFor(cellX + dx, cellZ + dz);
                if (site == null) continue;
                // Offsets are truncated to whole blocks before squaring. For example, point (10.7,
                // 0) and site (0, 0) give ox = 10 and d2 = 100.
                long ox = (long) (x - site[0]);
                long oz = (long) (z - site[1]);
                long d2 = ox * ox + oz * oz;
                if (d2 < best) {
                    best = d2;
                    // out is an int[1][] holder. The closest site's array goes into out[0]; if no
                    // site exists, out[0] keeps whatever the caller put there, which is null in
                    // buildLandmarkPedestal.
                    if (out != null) out[0] = site;
                }
            }
        }
        return best;
    }

    public NetherWorld(FenmenexAutomaton plugin) {
        this.plugin = plugin;
    }

    /**
     * Prints only when FenmenexAutomaton.DEBUG is set, while logErr below always prints and adds a
     * stack trace when it has a throwable.
     */
    private void log(String m) { if (FenmenexAutomaton.DEBUG) System.out.println("[NETHER] " + m); }
    private void logErr(String m, Throwable t) {
        System.out.println("[NETHER ERR] " + m + (t != null ? ": " + t : ""));
        if (t != null) t.printStackTrace();
    }

    // ===== Predicates =====

    static boolean isNetherWorld(String worldName) {
        // Gates everything world-specific here, including both event listeners and both ECS
        // systems. The match is exact and case-sensitive.
        return WORLD_NAME.equals(worldName);
    }

    // ===== Island-cluster interpreter =====

    /**
     * Turns 3D simplex noise into floating islands between HEIGHT_MIN and
     * HEIGHT_MAX. {@code getThreshold} returns a pure step (1.0 / 0.0), keeps
     * air around landmarks and a solid platform at spawn.
     */
    public static class NetherIslandInterpreter implements IHeightThresholdInterpreter {

        /**
         * cutoff = 1 - 2 * DENSITY with DENSITY clamped to 0..1. With DENSITY 0.36 it is 0.28, and
         * in the middle of the band noise must exceed it for a block to be land.
         */
        private final double cutoff;
        /**
         * patchGenerator passes WORLD_NAME.hashCode() here, the same offset seed the other noise
         * in this class uses. Every SimplexNoise call in this interpreter receives it.
         */
        private final int worldOffsetSeed;

        /** Radius of the flattened island around spawn. */
        private static final double SPAWN_ISLAND_RADIUS = 20.0;

        public NetherIslandInterpreter(int worldOffsetSeed) {
            this.cutoff = valueForDensity(DENSITY);
            this.worldOffsetSeed = worldOffsetSeed;
        }

        /**
         * Maps density 0..1 linearly onto a cutoff of 1..-1. Density 0 needs noise above 1,
         * density 0.5 needs noise above 0, and density 1 accepts anything above -1.
         */
        private static double valueForDensity(double density) {
            return 1.0 - 2.0 * Math.max(0.0, Math.min(1.0, density));
        }

        /**
         * These bounds agree with getThreshold, which is already below 1 at y0 and is 0 for every
         * y above HEIGHT_MAX.
         */
        @Override public int getLowestNonOne() { return 0; }
        /**
         * getThreshold is 0 above HEIGHT_MAX.
         */
        @Override public int getHighestNonZero() { return HEIGHT_MAX; }
        /**
         * 320 rows, the same y range 0..319 that clearBlockRange clamps to.
         */
        @Override public int getLength() { return 320; }

        @Override
        public double getContext(int i, double x, double z) {
            // Samples noise at three fixed noise-space heights, 0.58, 0.99 and 1.40, which are
            // y58, y99 and y140 multiplied by ISLAND_SIZE, and keeps the maximum. getThreshold
            // skips a column outright when even this maximum is below cutoff - 0.5, which is
            // -0.22.
            double fx = x * ISLAND_SIZE, fz = z * ISLAND_SIZE;
            double a = SimplexNoise.INSTANCE.get(i, worldOffsetSeed, fx, 0.58, fz);
            double b = SimplexNoise.INSTANCE.get(i, worldOffsetSeed, fx, 99.0 * ISLAND_SIZE, fz);
            double c = SimplexNoise.INSTANCE.get(i, worldOffsetSeed, fx, HEIGHT_MAX * ISLAND_SIZE, fz);
            return Math.max(a, Math.max(b, c));
        }

        @Override
        public float getThreshold(int i, double x, double z, int y) {
            // This overload passes a context of 0.0, which is never below -0.22. The shortcut
            // column skip therefore never fires on this path, and the full 3D noise is always
            // evaluated.
            return getThreshold(i, x, z, y, 0.0);
        }

        public float getThreshold(int i, double x, double z, int y, double context) {
            // Outside 58..140 every block is air. This test comes first so the landmark lookup and
            // the noise run only for heights inside the band.
            if (y < HEIGHT_MIN || y > HEIGHT_MAX) return 0.0f;

            // No terrain inside the clearing around a landmark site.
            if (nearestLandmarkDist2(x, z, null) < (long) LANDMARK_CLEAR_R * LANDMARK_CLEAR_R) return 0.0f;

            // Solid 5x5x3 core under the spawn point.
            int spawnY = 99;
            // The 5x5 core covers x and z in -2..2 and y98..100. It is returned as solid before
            // any noise is read, so spawn always has ground, whatever the noise.
            if (Math.abs(x) <= 2.0 && Math.abs(z) <= 2.0 && y >= spawnY - 1 && y <= spawnY + 1) return 1.0f;

            double dist2 = x * x + z * z;
            boolean nearSpawn = dist2 < SPAWN_ISLAND_RADIUS * SPAWN_ISLAND_RADIUS;
            // Outside the spawn radius, a column whose getContext maximum is below cutoff - 0.5 is
            // all air. The spawn island ignores this test so it exists even where the context is
            // low.
            if (!nearSpawn && context < cutoff - 0.5) return 0.0f;

            // Uses the same frequency on all three axes. Unlike getContext, this samples the
            // block's actual y.
            double v = SimplexNoise.INSTANCE.get(
                    i, worldOffsetSeed, x * ISLAND_SIZE, y * ISLAND_SIZE, z * ISLAND_SIZE);

            // Raise the cutoff towards the bottom and top of the band so land
            // thins out at both ends.
            double effective = cutoff;
            // heightFrac is 0 at y58 and 1 at y140. Below 0.3 (about y82) and above 0.9 (about
            // y132), the cutoff is raised quadratically toward 1.0.
            double heightFrac = (y - HEIGHT_MIN) / (double) (HEIGHT_MAX - HEIGHT_MIN);
            if (heightFrac < 0.3) {
                double t = heightFrac / 0.3;
                // At y58 t is 0 and effective becomes 1.0, so almost nothing is land. At
                // heightFrac 0.15 (about y70) t = 0.5, and effective = 0.28 + 0.75 * 0.72 = 0.82.
                effective = cutoff + (1.0 - t * t) * (1.0 - cutoff);
            } else if (heightFrac > 0.9) {
                double t = (1.0 - heightFrac) / 0.1;
                // Mirrors the bottom ramp. At y140 t = 0 and effective is 1.0; at heightFrac 0.95
                // (about y136) t = 0.5, giving the same 0.82.
                effective = cutoff + (1.0 - t * t) * (1.0 - cutoff);
            }
            if (nearSpawn) {
                // Lower the cutoff around y99 near spawn, fading out radially.
                double vertical = (y - 99) / 8.0;
                double vertWeight = Math.max(0.0, 1.0 - vertical * vertical);
                double radial = Math.sqrt(dist2) / SPAWN_ISLAND_RADIUS;
                double radialWeight = (1.0 - radial) * (1.0 - radial);
                // Subtracting weight * (effective + 1.05) pulls effective toward -1.05. At the
                // centre at y99, effective becomes 0.28 - 1.33 = -1.05, so practically every value
                // is land. At radius 10 and y99 the weight is 0.25, and effective is about 0.28 -
                // 0.33 = -0.05.
                effective -= radialWeight * vertWeight * (effective + 1.05);
            }
            // A pure step with no blending between solid and air.
            return v > effective ? 1.0f : 0.0f;
        }
    }

    // ===== Patching =====

    boolean ensurePatched(World world) {
        // Returns whether the world's generator ends up patched. With no generator in the chunk
        // store yet, it asks the configured provider for one, patches it, then installs it both in
        // the chunk store and as the default spawn provider. Otherwise it patches the existing
        // generator once and remembers it by identity hash.
        ChunkStore cs = world.getChunkStore();
        IWorldGen generator = cs.getGenerator();

        if (generator == null) {
            IWorldGen provided;
            try {
                provided = world.getWorldConfig().getWorldGenProvider().getGenerator();
            } catch (Exception e) {
                logErr("ensurePatched: provider.getGenerator() threw", e);
                return false;
            }
            if (provided == null) return false;
            if (!patchGenerator(provided)) return false;
            cs.setGenerator(provided);
            // Marking the config changed makes the new default spawn provider part of the saved
            // world config.
            world.getWorldConfig().setDefaultSpawnProvider(provided);
            world.getWorldConfig().markChanged();
            patchedGeneratorHashes.add(System.identityHashCode(provided));
            return true;
        }

        // The set is keyed by System.identityHashCode, so a different generator object is patched
        // again even if an earlier one was. stop() clears the set so the next start patches again.
        int hash = System.identityHashCode(generator);
        if (patchedGeneratorHashes.contains(hash)) return true;
        if (!patchGenerator(generator)) return false;
        patchedGeneratorHashes.add(hash);
        return true;
    }

    private boolean patchGenerator(IWorldGen gen) {
        // A single guard for the whole instance. If another thread is mid-patch, this returns
        // false at once instead of waiting, and ensurePatched reports not patched. Callers try
        // again on the next 500 ms tick or the next generated chunk.
        if (patching.getAndSet(true)) return false;
        try {
            // Reaches private fields by name through reflection. A missing field or class lands in
            // the catch, which logs and returns false, and zones or biomes already handled before
            // the failure keep their new values.
            Field zppField = gen.getClass().getDeclaredField("zonePatternProvider");
            zppField.setAccessible(true);
            Object zpp = zppField.get(gen);

            Field zonesField = zpp.getClass().getDeclaredField("zones");
            zonesField.setAccessible(true);
            Object[] zones = (Object[]) zonesField.get(zpp);

            // Every biome in every zone receives these same instances.
            int offsetSeed = WORLD_NAME.hashCode();
            NetherIslandInterpreter interpreter = new NetherIslandInterpreter(offsetSeed);
            // Constant heightmap noise of 0.5, installed for every biome.
            Object constantNoise = buildConstantNoiseProperty(0.5);
            Object layerContainer = buildLayerContainer();
            Object waterContainer = buildLavaWaterContainer();
            // No vanilla surface cover and no vanilla prefabs; decoration is ours.
            CoverContainer emptyCovers = new CoverContainer(new CoverContainer.CoverContainerEntry[0]);
            Object emptyPrefabs = buildEmptyPrefabContainer();
            com.hypixel.hytale.server.worldgen.container.EnvironmentContainer netherEnv =
                    buildNetherEnvironmentContainer();
            // A zero-length CaveType array replaces each zone's cave types. The class is loaded by
            // name because it is not imported.
            Object emptyCaves = java.lang.reflect.Array.newInstance(
                    Class.forName("com.hypixel.hytale.server.worldgen.cave.CaveType"), 0);
            for (Object zone : zones) {
                // Cave removal is best effort: a zone without caveGenerator, or without the
                // caveTypes field, is skipped silently. Exceptions in the biome loop below, by
                // contrast, abort the whole patch.
                try {
                    Object caveGenerator = zone.getClass().getMethod("caveGenerator")
                            .invoke(zone);
                    if (caveGenerator != null) {
                        setFieldReflective(caveGenerator, "caveTypes", emptyCaves);
                    }
                } catch (Exception ignored) {
                }
                Object biomePattern = zone.getClass().getMethod("biomePatternGenerator").invoke(zone);
                Field biomesField = biomePattern.getClass().getDeclaredField("biomes");
                biomesField.setAccessible(true);
                Object[] biomes = (Object[]) biomesField.get(biomePattern);

                for (Object biome : biomes) {
                    setFieldReflective(biome, "heightmapInterpreter", interpreter);
                    setFieldReflective(biome, "heightmapNoise", constantNoise);
                    setFieldReflective(biome, "layerContainer", layerContainer);
                    setFieldReflective(biome, "waterContainer", waterContainer);
                    setFieldReflective(biome, "coverContainer", emptyCovers);
                    setFieldReflective(biome, "prefabContainer", emptyPrefabs);
                    if (netherEnv != null) {
                        setFieldReflective(biome, "environmentContainer", netherEnv);
                    }
                }
            }

            return true;
        } catch (Exception e) {
            logErr("patchGenerator FAILED", e);
            return false;
        } finally {
            // Cleared in finally so a failed or finished patch never blocks later attempts.
            patching.set(false);
        }
    }

    /** Environment container that returns the nether environment everywhere, or null if it is missing. */
    private com.hypixel.hytale.server.worldgen.container.EnvironmentContainer buildNetherEnvironmentContainer() {
        // The anonymous subclass overrides getEnvironmentAt to return envId for every x, y and z.
        // The null and empty arguments passed to the constructor are never read by that override.
        final int envId;
        try {
            envId = com.hypixel.hytale.server.core.asset.type.environment.config.Environment
                    .getAssetMap().getIndex("FenmenexEnvNether");
        } catch (Exception e) {
            logErr("environment lookup failed", e);
            return null;
        }
        // The asset map signals a missing key with Integer.MIN_VALUE. Returning null makes
        // patchGenerator leave each biome's environment container unchanged.
        if (envId == Integer.MIN_VALUE) {
            logErr("WARNING: environment 'FenmenexEnvNether' not found - native sky kept", null);
            return null;
        }
        return new com.hypixel.hytale.server.worldgen.container.EnvironmentContainer(
                null, com.hypixel.hytale.server.worldgen.container.EnvironmentContainer.EnvironmentContainerEntry.EMPTY_ARRAY) {
            @Override
            public int getEnvironmentAt(int x, int y, int z) {
                return envId;
            }
        };
    }

    private Object buildLayerContainer() throws Exception {
        // Both index 0 or below and Integer.MIN_VALUE count as missing. In either case the stone
        // index is used instead.
        int rockId = BlockType.getAssetMap().getIndex("FenmenexNetherrack");
        if (rockId <= 0 || rockId == Integer.MIN_VALUE) {
            logErr("WARNING: block 'FenmenexNetherrack' not found, falling back to Rock_Stone", null);
            rockId = BlockType.getAssetMap().getIndex("Rock_Stone");
        }

        Class<?> lcClass = Class.forName("com.hypixel.hytale.server.worldgen.container.LayerContainer");
        Class<?> slClass = Class.forName("com.hypixel.hytale.server.worldgen.container.LayerContainer$StaticLayer");
        Class<?> dlClass = Class.forName("com.hypixel.hytale.server.worldgen.container.LayerContainer$DynamicLayer");

        Object emptyStatic = java.lang.reflect.Array.newInstance(slClass, 0);
        Object emptyDynamic = java.lang.reflect.Array.newInstance(dlClass, 0);

        // Looks up the constructor by its exact signature (int, int, StaticLayer[],
        // DynamicLayer[]). It is called with rockId first, 0 second and no static or dynamic
        // layers.
        Constructor<?> ctor = lcClass.getDeclaredConstructor(
                int.class, int.class, slClass.arrayType(), dlClass.arrayType());
        return ctor.newInstance(rockId, 0, emptyStatic, emptyDynamic);
    }

    /**
     * Water container that fills the sea with Lava_Source from y41 up to y50.
     * Without the lava fluid the container has no entries and the sea stays dry.
     */
    private Object buildLavaWaterContainer() throws Exception {
        // Uses getIndexOrDefault with Integer.MIN_VALUE so the missing case is explicit. The
        // fallback still builds a WaterContainer, just with zero entries, so patchGenerator always
        // has a value to install.
        int fluidId = com.hypixel.hytale.server.core.asset.type.fluid.Fluid
                .getAssetMap().getIndexOrDefault("Lava_Source", Integer.MIN_VALUE);
        if (fluidId == Integer.MIN_VALUE) {
            logErr("WARNING: fluid 'Lava_Source' not found - sea stays dry", null);
            Class<?> entryClass = Class.forName("com.hypixel.hytale.server.worldgen.container.WaterContainer$Entry");
            Object emptyEntries = java.lang.reflect.Array.newInstance(entryClass, 0);
            Class<?> wcClass = Class.forName("com.hypixel.hytale.server.worldgen.container.WaterContainer");
            return wcClass.getDeclaredConstructor(entryClass.arrayType()).newInstance(emptyEntries);
        }
        // From one above the bedrock floor up to LAVA_TOP. These suppliers ignore seed and
        // coordinates, so the sea is flat everywhere.
        com.hypixel.hytale.procedurallib.supplier.IDoubleCoordinateSupplier seedDepth =
                new com.hypixel.hytale.procedurallib.supplier.IDoubleCoordinateSupplier() {
                    // The depth supplier always returns 41 and the height supplier always returns
                    // 50. They are passed to the Entry constructor in that order.
                    @Override public double get(int seed, double x, double z) { return FLOOR_Y + 1; }
                    @Override public double get(int seed, double x, double y, double z) { return FLOOR_Y + 1; }
                };
        com.hypixel.hytale.procedurallib.supplier.IDoubleCoordinateSupplier seedHeight =
                new com.hypixel.hytale.procedurallib.supplier.IDoubleCoordinateSupplier() {
                    @Override public double get(int seed, double x, double z) { return LAVA_TOP; }
                    @Override public double get(int seed, double x, double y, double z) { return LAVA_TOP; }
                };
        com.hypixel.hytale.procedurallib.condition.ICoordinateCondition anyArea =
                new com.hypixel.hytale.procedurallib.condition.ICoordinateCondition() {
                    @Override public boolean eval(int seed, int x, int z) { return true; }
                    @Override public boolean eval(int seed, int x, int y, int z) { return true; }
                };

        Class<?> entryClass = Class.forName("com.hypixel.hytale.server.worldgen.container.WaterContainer$Entry");
        Constructor<?> entryCtor = entryClass.getDeclaredConstructor(int.class, int.class,
                com.hypixel.hytale.procedurallib.supplier.IDoubleCoordinateSupplier.class,
                com.hypixel.hytale.procedurallib.supplier.IDoubleCoordinateSupplier.class,
                com.hypixel.hytale.procedurallib.condition.ICoordinateCondition.class);
        entryCtor.setAccessible(true);
        // Entry arguments are 0, the lava fluid id, the y41 supplier, the y50 supplier and a
        // condition that accepts every column.
        Object entry = entryCtor.newInstance(0, fluidId, seedDepth, seedHeight, anyArea);
        Object entries = java.lang.reflect.Array.newInstance(entryClass, 1);
        java.lang.reflect.Array.set(entries, 0, entry);
        Class<?> wcClass = Class.forName("com.hypixel.hytale.server.worldgen.container.WaterContainer");
        Constructor<?> wcCtor = wcClass.getDeclaredConstructor(entryClass.arrayType());
        wcCtor.setAccessible(true);
        return wcCtor.newInstance(entries);
    }

    /** SingleNoiseProperty wrapping a ConstantNoise of the given value. */
    private Object buildConstantNoiseProperty(double value) throws Exception {
        // Loads ConstantNoise, NoiseFunction and SingleNoiseProperty by name. It builds
        // ConstantNoise(value) and wraps it through the SingleNoiseProperty(NoiseFunction)
        // constructor.
        Class<?> constantClass = Class.forName("com.hypixel.hytale.procedurallib.logic.ConstantNoise");
        Class<?> noiseIfaceClass = Class.forName("com.hypixel.hytale.procedurallib.NoiseFunction");
        Class<?> noisePropClass = Class.forName("com.hypixel.hytale.procedurallib.property.SingleNoiseProperty");
        Object constant = constantClass.getDeclaredConstructor(double.class).newInstance(value);
        return noisePropClass.getDeclaredConstructor(noiseIfaceClass).newInstance(constant);
    }

    private Object buildEmptyPrefabContainer() throws Exception {
        Class<?> entryClass = Class.forName("com.hypixel.hytale.server.worldgen.container.PrefabContainer$PrefabContainerEntry");
        Object emptyArray = java.lang.reflect.Array.newInstance(entryClass, 0);
        // Makes the PrefabContainer(entries[]) constructor accessible and passes it a zero-length
        // entry array.
        Constructor<?> unsafeCtor = PrefabContainer.class.getDeclaredConstructor(entryClass.arrayType());
        unsafeCtor.setAccessible(true);
        return unsafeCtor.newInstance(emptyArray);
    }

    /**
     * Walks from the runtime class up through its superclasses until a declared field with that
     * name is found, so inherited private fields are reachable. It throws NoSuchFieldException
     * once it passes Object.
     */
    private void setFieldReflective(Object target, String fieldName, Object value) throws Exception {
        Class<?> cls = target.getClass();
        while (cls != null) {
            try {
                Field f = cls.getDeclaredField(fieldName);
                f.setAccessible(true);
                f.set(target, value);
                return;
            } catch (NoSuchFieldException e) {
                cls = cls.getSuperclass();
            }
        }
        throw new NoSuchFieldException("Field '" + fieldName + "' not found in " + target.getClass().getName());
    }

    /**
     * For chunks loaded from storage: converts plain roof blocks in y183..220
     * into the ceiling variants (netherrack and magma below the lid, bedrock
     * into the lid at y220). If anything was converted, or a ceiling block is
     * the topmost heightmap entry, the chunk's heightmap is reset.
     */
    private void convertCeiling(Holder<ChunkStore> holder) {
        // Reached only for chunks read from storage. Asset ids are looked up on every call. If the
        // lid, ceiling rock, bedrock or netherrack is missing, nothing is converted and the
        // heightmap is left alone.
        try {
            int bedrockId = BlockType.getAssetMap().getIndex("Rock_Bedrock");
            int rockId = BlockType.getAssetMap().getIndex("FenmenexNetherrack");
            int lidId = BlockType.getAssetMap().getIndex("FenmenexLimboLid");
            int ceilingRockId = BlockType.getAssetMap().getIndex("FenmenexLimboCeilingRock");
            int magmaId = BlockType.getAssetMap().getIndex("Rock_Magma_Cooled");
            int ceilingMagmaId = BlockType.getAssetMap().getIndex("FenmenexLimboCeilingMagma");
            // Magma is not required here. A missing magma or ceiling-magma id disables only that
            // one rule, at the count check below.
            if (lidId <= 0 || ceilingRockId <= 0 || bedrockId <= 0 || rockId <= 0) return;

            final int scanStart = 183;
            // Each {from, to}.
            int[][] rules = {{rockId, ceilingRockId}, {magmaId, ceilingMagmaId}, {bedrockId, lidId}};
            int converted = 0;
            // scanStart & ~31 rounds 183 down to 160, the start of its 32-high section. The loop
            // visits sections 160 and 192, clamped to y183..191 and y192..220.
            for (int secStart = scanStart & ~31; secStart <= CEILING_Y; secStart += 32) {
                BlockSection section = WorldAccess.sectionAtBlockY(holder, secStart);
                if (section == null) continue;
                int y0 = Math.max(secStart, scanStart), y1 = Math.min(secStart + 31, CEILING_Y);
                for (int[] rule : rules) {
                    int from = rule[0], to = rule[1];
                    // Skips a section that holds none of the source block without touching its
                    // 32x32 columns. Zero or negative ids also skip the rule.
                    if (from <= 0 || to <= 0 || section.count(from) == 0) continue;
                    boolean bedrock = from == bedrockId;
                    for (int y = y0; y <= y1; y++) {
                        // Bedrock converts only at the lid row; the rest only below it.
                        if (bedrock != (y == CEILING_Y)) continue;
                        int ly = y & 31;
                        for (int x = 0; x < 32; x++) {
                            for (int z = 0; z < 32; z++) {
                                if (section.get(x, ly, z) == from) {
                                    section.set(x, ly, z, to, 0, 0);
                                    converted++;
                                }
                            }
                        }
                    }
                }
            }
            HeightmapColumn hm = holder.getComponent(HeightmapColumn.getComponentType());
            // closed starts true if anything was converted. Otherwise the chunk still counts as
            // closed when some column's heightmap top lies in y183..220 on a block that is already
            // a lid, ceiling rock or ceiling magma.
            boolean closed = converted > 0;
            if (!closed && hm != null) {
                outer:
                for (int x = 0; x < 32; x++) {
                    for (int z = 0; z < 32; z++) {
                        int h = hm.getHeight(x, z);
                        if (h < scanStart || h > CEILING_Y) continue;
                        BlockSection s = WorldAccess.sectionAtBlockY(holder, h);
                        int id = s == null ? 0 : s.get(x, h & 31, z);
                        if (id == lidId || id == ceilingRockId
                                || (ceilingMagmaId > 0 && id == ceilingMagmaId)) {
                            closed = true;
                            break outer;
                        }
                    }
                }
            }
            // A fresh TreeHeightmap replaces the chunk's heightmap whenever closed is true.
            // Without a HeightmapColumn component nothing is replaced.
            if (closed && hm != null) hm.setHeightmap(new com.hypixel.hytale.server.core.universe.world.chunk.heightmap.TreeHeightmap());
        } catch (Exception e) {
            logErr("convertCeiling failed", e);
        }
    }

    /**
     * Runs on each newly generated chunk of this world and writes straight into its block sections
     * through the holder. Anything that reaches outside the 32x32 column or spawns entities is
     * deferred to the decoration queue at the end. The order matters: clearing comes before floor
     * and lid, ceiling rock comes before the veins that cut through it, and coating works on the
     * final island shape.
     */
    private void postProcessChunk(WorldChunk chunk, Holder<ChunkStore> holder) {
        int netherrackId = BlockType.getAssetMap().getIndex("FenmenexNetherrack");
        int bedrockId = BlockType.getAssetMap().getIndex("Rock_Bedrock");
        int magmaId = BlockType.getAssetMap().getIndex("Rock_Magma_Cooled");
        int glowstoneId = BlockType.getAssetMap().getIndex("FenmenexGlowstone");
        int lidId = BlockType.getAssetMap().getIndex("FenmenexLimboLid");
        int ceilingRockId = BlockType.getAssetMap().getIndex("FenmenexLimboCeilingRock");
        int ceilingMagmaId = BlockType.getAssetMap().getIndex("FenmenexLimboCeilingMagma");
        // Fallbacks keep a roof, a ceiling and ceiling magma when the dedicated ceiling variants
        // are missing. They fall back to bedrock, plain netherrack and plain cooled magma.
        int roofId = lidId > 0 ? lidId : bedrockId;
        int naturalCeilingId = ceilingRockId > 0 ? ceilingRockId : netherrackId;
        int naturalMagmaId = ceilingMagmaId > 0 ? ceilingMagmaId : magmaId;

        // Removes anything the generator put below the floor (y0..39) or above the lid
        // (y221..319).
        clearBlockRange(holder, 0, FLOOR_Y - 1);
        clearBlockRange(holder, CEILING_Y + 1, 319);

        // Bedrock floor and lid.
        if (bedrockId > 0) {
            // Both layers depend only on bedrock existing. The lid uses roofId, which already
            // falls back to bedrock.
            fillLayer(holder, FLOOR_Y, bedrockId);
            fillLayer(holder, CEILING_Y, roofId);
        }

        // World block coordinates of the chunk's minimum corner; shifting left by 5 multiplies the
        // chunk index by 32.
        int cMinX = chunk.getX() << 5, cMinZ = chunk.getZ() << 5;
        if (netherrackId > 0) {
            // Ceiling rock layer of noise-varied thickness hanging from the lid.
            int[] depth = new int[32 * 32];
            int maxDepth = 0;
            for (int x = 0; x < 32; x++) {
                for (int z = 0; z < 32; z++) {
                    // 2D noise at frequency 0.013 with seed 4242 gives each column its own depth.
                    // It is computed once, so the y loop below only reads the array.
                    double n = SimplexNoise.INSTANCE.get(
                            4242, WORLD_NAME.hashCode(), (cMinX + x) * 0.013, 0.0, (cMinZ + z) * 0.013);
                    int d = (int) Math.round(CEILING_LAYER_AVG + n * CEILING_LAYER_VARY);
                    // (x << 5) | z packs local x and z, each 0..31, into an index 0..1023.
                    depth[(x << 5) | z] = d;
                    if (d > maxDepth) maxDepth = d;
                }
            }
            // Walks down from y219 only as far as the deepest column needs. Shallower columns fail
            // the distance test, so each column is solid from y219 down to 220 minus its depth.
            for (int y = CEILING_Y - 1; y >= CEILING_Y - maxDepth; y--) {
                BlockSection sec = WorldAccess.sectionAtBlockY(holder, y);
                if (sec == null) continue;
                int ly = y & 31, distance = CEILING_Y - y;
                for (int x = 0; x < 32; x++) {
                    for (int z = 0; z < 32; z++) {
                        if (distance <= depth[(x << 5) | z]) {
                            sec.set(x, ly, z, naturalCeilingId, 0, 0);
                        }
                    }
                }
            }
        }

        // Magma veins in the bands {58..140} (land) and {183..219} (ceiling).
        if (netherrackId > 0 && magmaId > 0) {
            // Two bands: the island band y58..140 gets plain magma, and the ceiling band y183..219
            // gets the ceiling magma variant. The band is recognised by its start value.
            for (int[] band : new int[][] {{HEIGHT_MIN, HEIGHT_MAX}, {CEILING_Y - 37, CEILING_Y - 1}}) {
                int replaceMagma = band[0] == CEILING_Y - 37 ? naturalMagmaId : magmaId;
                int y = band[0];
                while (y <= band[1]) {
                    BlockSection sec = WorldAccess.sectionAtBlockY(holder, y);
                    int ySecEnd = y | 31;
                    // A section holding neither netherrack nor ceiling rock is skipped whole by
                    // jumping to (y | 31) + 1, the next section start. For example, y58 jumps to
                    // 64.
                    if (sec == null || (sec.count(netherrackId) == 0 && sec.count(naturalCeilingId) == 0)) {
                        y = ySecEnd + 1;
                        continue;
                    }
                    int yEnd = Math.min(ySecEnd, band[1]);
                    for (; y <= yEnd; y++) {
                        int ly = y & 31;
                        for (int x = 0; x < 32; x++) {
                            for (int z = 0; z < 32; z++) {
                                int blockNow = sec.get(x, y, z);
                                if (blockNow != netherrackId && blockNow != naturalCeilingId) continue;
                                // 3D noise at frequency 0.11 with seed 1337, far finer than the
                                // island field, with the same y scale as x and z. Only netherrack
                                // or ceiling rock where the noise exceeds 0.6 becomes magma.
                                double mn = SimplexNoise.INSTANCE.get(
                                        1337, WORLD_NAME.hashCode(),
                                        (cMinX + x) * 0.11, y * 0.11, (cMinZ + z) * 0.11);
                                if (mn > VEIN_THRESHOLD) {
                                    sec.set(x, ly, z, replaceMagma, 0, 0);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Unseeded randomness: glowstone placement, rim trimming and the queued decoration rolls
        // differ every time the same chunk is generated.
        ThreadLocalRandom rng = ThreadLocalRandom.current();

        // Glowstone cluster hanging from the ceiling.
        if (glowstoneId > 0 && rng.nextDouble() < GLOWSTONE_CHANCE) {
            // The centre is 4..27 on both axes, so even a radius-3 layer stays within local 1..30.
            // The bounds check below still guards every write.
            int cx = 4 + rng.nextInt(24), cz = 4 + rng.nextInt(24);
            int sy;
            // Walks down from y219 to the first y whose block below is air, which is the underside
            // of the ceiling. It stops at 176 at the lowest, and a result of 0 from getBlock
            // counts as air.
            for (sy = CEILING_Y - 1; sy > 175; sy--) {
                if (WorldAccess.getBlock(holder, cx, sy - 1, cz) == 0) break;
            }
            // {y offset, radius} per layer, rounded off.
            int[][] layers = {{1, 2}, {0, 3}, {-1, 3}, {-2, 2}, {-3, 1}, {-4, 1}};
            // The +1 layer sits inside the ceiling rock. Layers 0 to -4 hang below it, tapering
            // from radius 3 to radius 1.
            for (int[] step : layers) {
                int y = sy + step[0], rr = step[1];
                BlockSection sec = WorldAccess.sectionAtBlockY(holder, y);
                if (sec == null) continue;
                int ly = y & 31;
                for (int dx = -rr; dx <= rr; dx++) {
                    for (int dz = -rr; dz <= rr; dz++) {
                        // A disc test with slack: radius 3 keeps cells with dx² + dz² up to 10.
                        // Cells at 8 or more are rim cells, and each has a 35% chance to be
                        // dropped.
                        if (dx * dx + dz * dz > rr * rr + 1) continue;
                        boolean rim = dx * dx + dz * dz >= rr * rr - 1;
                        if (rim && rng.nextDouble() < 0.35) continue; // knock the corners off
                        int x = cx + dx, z = cz + dz;
                        if (x >= 0 && x < 32 && z >= 0 && z < 32) {
                            sec.set(x, ly, z, glowstoneId, 0, 0);
                        }
                    }
                }
            }
        }

        // Soul sand and magma patches: a low-frequency noise field picks areas
        // where the top surfaces of the land band get coated.
        int soulSandId = BlockType.getAssetMap().getIndex("FenmenexSoulSand");
        int soulSoilId = BlockType.getAssetMap().getIndex("FenmenexSoulSoil");
        int magmaBlockId = BlockType.getAssetMap().getIndex("FenmenexMagmaBlock");
        if (netherrackId > 0 && soulSandId > 0 && soulSoilId > 0 && magmaBlockId > 0) {
            // Indexed by y >> 5, but only slots 1..4 (y32..159) are filled, covering the land
            // band. The soil loop only reads y58..140, all within those slots.
            BlockSection[] landSections = new BlockSection[10];
            boolean anyLand = false;
            for (int cy = 1; cy <= 4; cy++) {
                landSections[cy] = WorldAccess.sectionAtBlockY(holder, cy << 5);
                // anyLand stays false when all four sections are pure air or absent, which skips
                // the whole column loop.
                if (landSections[cy] != null && !landSections[cy].isSolidAir()) anyLand = true;
            }
            for (int x = 0; anyLand && x < 32; x++) {
                for (int z = 0; z < 32; z++) {
                    // Low-frequency 2D noise (0.006, seed 2026) divides the map into three kinds
                    // of area. Above 0.38 is soul sand and soil, below -0.38 is magma block, and
                    // land in between is left as it is.
                    double n = SimplexNoise.INSTANCE.get(
                            2026, WORLD_NAME.hashCode(),
                            (cMinX + x) * 0.006, 0.0, (cMinZ + z) * 0.006);
                    boolean surfaceSoilvein = n > 0.38;
                    boolean magmaSoilvein = n < -0.38;
                    if (!surfaceSoilvein && !magmaSoilvein) continue;
                    // amp ramps from 0 at |n| = 0.38 to 1 at |n| = 0.52. For example, n = 0.45
                    // gives amp 0.5, so about half the columns pass the hash test and the patch
                    // edge looks speckled.
                    double amp = Math.min(1.0, (Math.abs(n) - 0.38) / 0.14);
                    // Deterministic falloff: patchy near the edge of the field.
                    long hb = (cMinX + x) * 668265263L + (cMinZ + z) * 374761393L;
                    hb = (hb ^ (hb >>> 13)) * 1274126177L;
                    double dens = ((hb >>> 8) & 0xFFFF) / 65536.0;
                    if (dens > amp) continue;
                    // Scans from y140 down to y59 and coats every top surface it meets, so stacked
                    // islands in one column are each coated.
                    for (int y = HEIGHT_MAX; y > HEIGHT_MIN; y--) {
                        // Top surfaces only (solid with air above).
                        if (sectionBlock(landSections, x, y, z) == 0) continue;
                        // y140 counts as a top surface without checking above it, since the band
                        // ends there.
                        if (y != HEIGHT_MAX && sectionBlock(landSections, x, y + 1, z) != 0) continue;
                        if (surfaceSoilvein) {
                            coat(holder, x, y, z, soulSandId, soulSoilId);
                        } else {
                            double dn = SimplexNoise.INSTANCE.get(
                                    4711, WORLD_NAME.hashCode(),
                                    (cMinX + x) * 0.09, y * 0.05, (cMinZ + z) * 0.09);
                            // Magma areas are coated only where a second 3D noise (seed 4711)
                            // exceeds 0.15. Both layers use the magma block.
                            if (dn > 0.15) coat(holder, x, y, z, magmaBlockId, magmaBlockId);
                        }
                        // Skip the rest of this solid run.
                        while (y > HEIGHT_MIN && sectionBlock(landSections, x, y - 1, z) != 0) y--;
                    }
                }
            }
        }

        // Queues a landmark paste only if this chunk contains a site. The nether environment is
        // also set directly on this chunk's holder.
        buildLandmarkPedestal(chunk, holder);
        forceNetherEnvironment(holder);

        // Everything below touches neighbouring chunks or spawns entities, so it
        // is queued and run later on the world thread.
        int x = chunk.getX(), z = chunk.getZ();
        // Each job receives {chunkX, chunkZ} as arguments and the chunk centre as its position for
        // nearest-player ordering. The millisecond delays hold each job back after the chunk is
        // generated.
        int[] loc = {x, z};
        int wx = (x << 5) + 16, wz = (z << 5) + 16;
        if (rng.nextDouble() < TREE_CHANCE) enqueueDeco("tree", loc, wx, wz, 2000);
        if (rng.nextDouble() < STRUCTURE_CHANCE) enqueueDeco("structure", loc, wx, wz, 2500);
        if (rng.nextDouble() < PLANT_GROVE_CHANCE) enqueueDeco("grove", loc, wx, wz, 3000);
        // The isle job depends on noise rather than chance, so every chunk near a magma isle gets
        // one. The populate job is queued for every chunk.
        if (magmaIsleNearby(cMinX, cMinZ)) enqueueDeco("isle", loc, wx, wz, 2000);
        if (rng.nextDouble() < SHADEVINE_CHANCE) enqueueDeco("shadevine", loc, wx, wz, 10000);
        enqueueDeco("populate", loc, wx, wz, 4000);
        if (rng.nextDouble() < LAVAFALL_CHANCE) enqueueDeco("lavafall", loc, wx, wz, 2000);
        if (rng.nextDouble() < LAVA_POND_CHANCE) enqueueDeco("pond", loc, wx, wz, 2000);
    }

    /** Spawns one NPC role at a position; false when the role is unknown or the spawn failed. */
    private boolean spawnNpc(World world, String roleId, double x, double y, double z) {
        // Resolves the role index through NPCPlugin, then spawns through WorldAccess.awake for the
        // target column with a random yaw. When the pair's right value holds an entity, that NPC's
        // leash is set to the spawn position and facing. Any exception yields false.
        try {
            var npcPlugin = com.hypixel.hytale.server.npc.NPCPlugin.get();
            int idx = npcPlugin.getIndex(roleId);
            if (idx < 0) return false;
            com.hypixel.hytale.component.Store<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> entityStore =
                    world.getEntityStore().getStore();
            float yaw = (float) (Math.random() * 360.0);
            final Vector3d pos = new Vector3d(x, y, z);
            final Rotation3f facing = new Rotation3f(0.0f, yaw, 0.0f);
            Pair<?, ?> pair = WorldAccess.awake(world, (int) Math.floor(x), (int) Math.floor(z),
                    () -> npcPlugin.spawnEntity(entityStore, idx, pos, facing, null, null));
            if (pair != null && pair.right() != null) {
                ((NPCEntity) pair.right()).saveLeashInformation(pos, facing);
                return true;
            }
            // A non-null pair without an entity still counts as a successful spawn.
            return pair != null;
        } catch (Exception e) {
            return false;
        }
    }

    /** Mob population for one chunk: sometimes a piglin troop, plus rolls for other nether mobs. */
    private void populateChunk(World world, int locX, int locZ) {
        // Runs as the populate job on the world thread. findSurface returns -1 for columns whose
        // chunk is not in memory, so nothing spawns there.
        try {
            ThreadLocalRandom rng = ThreadLocalRandom.current();

            // 12% of chunks get a troop of 3..5 piglins within ±3 blocks of a centre 4..27 into
            // the chunk. A member whose own column has no surface spawns on the centre column
            // instead.
            if (rng.nextDouble() < 0.12) {
                int wx = (locX << 5) + 4 + rng.nextInt(24);
                int wz = (locZ << 5) + 4 + rng.nextInt(24);
                int sy = findSurface(world, wx, wz);
                if (sy > 0) {
                    int troop = 3 + rng.nextInt(3);
                    int spawned = 0;
                    for (int i = 0; i < troop; i++) {
                        int ox = wx + rng.nextInt(7) - 3, oz = wz + rng.nextInt(7) - 3;
                        int oy = findSurface(world, ox, oz);
                        if (oy <= 0) { ox = wx; oz = wz; oy = sy; }
                        if (spawnNpc(world,
                                FenmenexAutomaton.PIGLIN_ROLES[rng.nextInt(FenmenexAutomaton.PIGLIN_ROLES.length)],
                                ox + 0.5, oy + 1.2, oz + 0.5)) spawned++;
                    }
                    if (spawned > 0) log("piglin troop (" + spawned + ") at " + wx + "," + wz);
                }
            }

            // {role, chance, max count, airborne}
            Object[][] mobs = {
                    {"FenmenexHoglin", 0.08, 2, false},
                    {"FenmenexMagmaCube", 0.08, 2, false},
                    {"FenmenexBlaze", 0.06, 1, false},
                    {"FenmenexSkeleton", 0.1, 1, false},
                    {"FenmenexWitherSkeleton", 0.05, 1, false},
                    {"FenmenexGhast", 0.05, 1, true},
                    {"FenmenexPhage", 0.02, 1, false},
            };
            // Each mob rolls independently: with chance mob[1] it spawns 1..mob[2] individuals.
            // For example, hoglins appear in 8% of chunks, one or two at a time.
            for (Object[] mob : mobs) {
                if (rng.nextDouble() >= (Double) mob[1]) continue;
                int n = 1 + rng.nextInt((Integer) mob[2]);
                for (int k = 0; k < n; k++) {
                    // Phages get several tries to find land.
                    int probes = "FenmenexPhage".equals(mob[0]) ? 5 : 1;
                    int x = 0, z = 0, sy = -1;
                    // Each individual picks a fresh column 2..29 into the chunk. Phages retry up
                    // to five columns; every other mob gives up after one miss.
                    for (int probe = 0; probe < probes && sy <= 0; probe++) {
                        x = (locX << 5) + 2 + rng.nextInt(28);
                        z = (locZ << 5) + 2 + rng.nextInt(28);
                        sy = findSurface(world, x, z);
                    }
                    if (sy > 0) {
                        // Only the ghast is airborne and appears 10 blocks above the surface. The
                        // rest appear 1.2 above the top block.
                        double y = (Boolean) mob[3] ? sy + 10.0 : sy + 1.2;
                        spawnNpc(world, (String) mob[0], x + 0.5, y, z + 0.5);
                    }
                }
            }
        } catch (Exception e) {
            logErr("populateChunk failed", e);
        }
    }

    /** Spawns 8-12 zombie piglins on free standing spots inside a pasted landmark's footprint. */
    private void garrisonLandmark(World world, int[] c, com.hypixel.hytale.server.core.prefab.selection.buffer.impl.IPrefabBuffer buf,
                                  com.hypixel.hytale.server.core.prefab.PrefabRotation rot) {
        // c is {x, z, landmark index, rotation index}. The search area is the buffer's rotated
        // bounds around the site centre.
        try {
            ThreadLocalRandom rng = ThreadLocalRandom.current();
            int x0 = buf.getMinX(rot), x1 = buf.getMaxX(rot);
            int z0 = buf.getMinZ(rot), z1 = buf.getMaxZ(rot);
            // topY is y90 + the prefab's height + 4. pasteLandmark puts the prefab's lowest block
            // at y90, so topY lies above its highest block.
            int topY = PLATFORM_Y + 1 + (buf.getMaxY() - buf.getMinY()) + 4; // above the highest room
            // Wants 8..12 spawns and allows three position attempts per wanted spawn. A cramped or
            // partly unloaded footprint therefore yields fewer.
            int want = 8 + rng.nextInt(5);
            int done = 0;
            for (int i = 0; i < want * 3 && done < want; i++) {
                int wx = c[0] + x0 + rng.nextInt(Math.max(1, x1 - x0 + 1));
                int wz = c[1] + z0 + rng.nextInt(Math.max(1, z1 - z0 + 1));
                if (WorldAccess.getChunkIfInMemory(world, ChunkUtil.indexChunkFromBlock(wx, wz)) == null) continue;
                int sy = -1;
                // Scans down to y88 for the highest solid block with two air cells above it. That
                // may be a roof as well as a floor inside the building.
                for (int y = topY; y > 87; y--) {
                    if (!isAirAt(world, wx, y, wz) && isAirAt(world, wx, y + 1, wz)
                            && isAirAt(world, wx, y + 2, wz)) { sy = y; break; }
                }
                if (sy < 0) continue;
                if (spawnNpc(world,
                        FenmenexAutomaton.PIGLIN_ZOMBIE_ROLES[rng.nextInt(FenmenexAutomaton.PIGLIN_ZOMBIE_ROLES.length)],
                        wx + 0.5, sy + 1.2, wz + 0.5)) done++;
            }
            log("landmark garrison: " + done + " zombie piglins");
        } catch (Exception e) {
            logErr("garrisonLandmark failed", e);
        }
    }

    /** Writes a Lava_Source fluid cell; false if the fluid or the section is unavailable. */
    private boolean setLavaSource(World world, int x, int y, int z) {
        // Writes the fluid into the FluidSection of the chunk section holding the block, with
        // level byte 1. It returns false when lava is unknown, the section reference is missing or
        // invalid, or setFluid refuses.
        try {
            int fluid = com.hypixel.hytale.server.core.asset.type.fluid.Fluid.getAssetMap()
                    .getIndexOrDefault("Lava_Source", Integer.MIN_VALUE);
            if (fluid == Integer.MIN_VALUE) return false;
            var ref = world.getChunkStore().getChunkSectionReferenceAtBlock(x, y, z);
            if (ref == null || !ref.isValid()) return false;
            var fs = ref.getStore().getComponent(ref, FluidSection.getComponentType());
            return fs != null && fs.setFluid(x, y, z, fluid, (byte) 1);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A block counts as air when its type is known and its id is null or "Empty". An unreadable
     * position (null type) counts as not air, so tests written as !isAirAt treat it as solid.
     */
    private boolean isAirAt(World world, int x, int y, int z) {
        var bt = WorldAccess.getBlockType(world, new org.joml.Vector3i(x, y, z));
        return bt != null && (bt.getId() == null || "Empty".equals(bt.getId()));
    }

    /**
     * 2D noise with y fixed at 0.0. The same map drives magmaIsleNearby, placeMagmaIsle,
     * isLocalNoiseMax and the shadevine spot test.
     */
    private static double isleNoise(int x, int z) {
        return SimplexNoise.INSTANCE.get(MAGMA_ISLE_SEED, WORLD_NAME.hashCode(),
                x * MAGMA_ISLE_FREQ, 0.0, z * MAGMA_ISLE_FREQ);
    }

    /** Per-96-block ore lottery against the configured magma isle ore chance. */
    private boolean isleOreAllowed(int wx, int wz) {
        // Floor division groups columns into 96x96 cells, rounding negatives down, so x = -1 is in
        // cell -1. Each cell hashes to a 16-bit fraction that is compared with
        // plugin.config.magmaIsleOreChance, read on every call.
        long cx = Math.floorDiv(wx, 96), cz = Math.floorDiv(wz, 96);
        long h = cx * 668265263L + cz * 374761393L + MAGMA_ISLE_SEED;
        h = (h ^ (h >>> 13)) * 1274126177L;
        return ((h >>> 8) & 0xFFFF) / 65536.0 < plugin.config.magmaIsleOreChance;
    }

    /**
     * True when none of the eight neighbours has higher noise; equal values still count as a
     * maximum.
     */
    private static boolean isLocalNoiseMax(int wx, int wz, double v) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                if (isleNoise(wx + dx, wz + dz) > v) return false;
            }
        }
        return true;
    }

    /**
     * Tests the four corners and the centre of the chunk against 0.52, below MAGMA_ISLE_T. A chunk
     * touched only by an isle's fringe may get a job that builds nothing, because no column there
     * exceeds 0.62.
     */
    private static boolean magmaIsleNearby(int cMinX, int cMinZ) {
        double t = 0.52;
        return isleNoise(cMinX, cMinZ) > t || isleNoise(cMinX + 31, cMinZ) > t
                || isleNoise(cMinX, cMinZ + 31) > t || isleNoise(cMinX + 31, cMinZ + 31) > t
                || isleNoise(cMinX + 16, cMinZ + 16) > t;
    }

    /**
     * Every column above 0.62 is filled with cooled magma from bot to top, and the lava in its
     * cells at or below y50 is cleared. The column with the highest noise is remembered as the
     * peak for plants and ore.
     */
    private void placeMagmaIsle(World world, int locX, int locZ) {
        try {
            ThreadLocalRandom rng = ThreadLocalRandom.current();
            int cMinX = locX << 5, cMinZ = locZ << 5;
            int pkX = 0, pkZ = 0, pkTop = 0, pkBot = 0; double pkV = 0;
            for (int x = 0; x < 32; x++) {
                for (int z = 0; z < 32; z++) {
                    int wx = cMinX + x, wz = cMinZ + z;
                    double v = isleNoise(wx, wz);
                    if (v <= MAGMA_ISLE_T) continue;
                    // frac maps noise 0.62..0.84 onto 0..1, and the isle spans at most y45..55.
                    // For example, v = 0.70 gives frac 0.36, top 51 and bot 47, while v of 0.84 or
                    // more gives 55 and 45.
                    double frac = Math.min(1.0, (v - MAGMA_ISLE_T) / 0.22);
                    int top = 49 + (int) Math.round(frac * 6);
                    int bot = 48 - (int) Math.round(frac * 3);
                    for (int y = bot; y <= top; y++) {
                        WorldAccess.setBlock(world, wx, y, wz, COOLED_MAGMA);
                        // Remove lava inside the isle body.
                        if (y <= LAVA_TOP) clearFluidAt(world, wx, y, wz);
                    }
                    if (v > pkV) { pkV = v; pkX = wx; pkZ = wz; pkTop = top; pkBot = bot; }
                }
            }
            // Half of the chunks whose peak exceeds 0.64 get one or two toxvine seeds. Each placed
            // seed lowers seeds, which also shrinks the try limit seeds * 4.
            if (pkV > 0.64 && rng.nextDouble() < 0.5) {
                int seeds = 1 + (rng.nextBoolean() ? 1 : 0);
                for (int i = 0; i < seeds * 4 && seeds > 0; i++) {
                    int wx = cMinX + rng.nextInt(32), wz = cMinZ + rng.nextInt(32);
                    double v = isleNoise(wx, wz);
                    if (v <= 0.64) continue;
                    // Recomputes the column top with the isle formula so the toxvine sits one
                    // block above the isle surface.
                    int top = 49 + (int) Math.round(Math.min(1.0, (v - MAGMA_ISLE_T) / 0.22) * 6);
                    plugin.netherPlant.seedToxvine(world, wx, top + 1, wz);
                    seeds--;
                }
            }
            // A few ore blocks around the isle's peak, on local noise maxima only.
            if (pkV > 0.66 && pkTop - 2 > pkBot && isLocalNoiseMax(pkX, pkZ, pkV) && isleOreAllowed(pkX, pkZ)) {
                // Ore needs a peak above 0.66, a top at least three above the bottom, a peak
                // higher than its eight neighbours and a win in the 96-block lottery. A chunk
                // whose highest column only climbs toward a neighbouring chunk fails the
                // local-maximum test. oreY lies in pkBot + 1..pkTop - 2, and each ore block
                // jitters ±1 with y clamped to that range.
                int oreY = pkBot + 1 + rng.nextInt(Math.max(1, pkTop - 2 - pkBot));
                int want = 2 + rng.nextInt(3), placed = 0;
                for (int i = 0; i < 3 * want && placed < want; i++) {
                    int x = pkX + rng.nextInt(3) - 1, y = Math.max(pkBot + 1, Math.min(pkTop - 2, oreY + rng.nextInt(3) - 1));
                    int z = pkZ + rng.nextInt(3) - 1;
                    var bt = WorldAccess.getBlockType(world, new org.joml.Vector3i(x, y, z));
                    if (bt == null || !COOLED_MAGMA.equals(bt.getId())) continue;
                    WorldAccess.setBlock(world, x, y, z, rng.nextDouble() < 0.35 ? ISLE_ORE_CRACKED : ISLE_ORE);
                    placed++;
                }
                if (placed > 0) log("isle ore: " + placed + " @ " + pkX + "," + oreY + "," + pkZ);
            }
        } catch (Exception e) {
            logErr("placeMagmaIsle failed", e);
        }
    }

    /** One to three lava streams falling from the ceiling near a random spot in the chunk. */
    private void placeLavafall(World world, int locX, int locZ) {
        try {
            ThreadLocalRandom rng = ThreadLocalRandom.current();
            // The first stream uses a random column 2..29 into the chunk, and each further stream
            // lies within one block of it. Streams may share a column, and a shared column adds no
            // cells because its cells are no longer air.
            int wx = (locX << 5) + 2 + rng.nextInt(28);
            int wz = (locZ << 5) + 2 + rng.nextInt(28);
            int streams = 1 + rng.nextInt(3);
            int cells = 0;
            for (int i = 0; i < streams; i++) {
                cells += lavaColumn(world, wx + (i == 0 ? 0 : rng.nextInt(3) - 1),
                        wz + (i == 0 ? 0 : rng.nextInt(3) - 1));
            }
            if (cells > 0) log("lavafall at " + wx + "," + wz + " (" + streams + " streams, " + cells + " cells)");
        } catch (Exception e) {
            logErr("placeLavafall failed", e);
        }
    }

    /** Fills lava from under the ceiling down through the air of one column; returns the cells filled. */
    private int lavaColumn(World world, int x, int z) {
        // Needs the column's chunk in memory. The loop finds the ceiling's lowest block by walking
        // down from y219 until the block below is air, stopping at 176.
        if (WorldAccess.getChunkIfInMemory(world, ChunkUtil.indexChunkFromBlock(x, z)) == null) return 0;
        int top;
        for (top = CEILING_Y - 1; top > 175; top--) {
            if (isAirAt(world, x, top - 1, z)) break;
        }
        // If the found cell is air itself, there is no ceiling overhead and nothing is filled.
        if (isAirAt(world, x, top, z)) return 0;
        int cells = 0, lowest = -1;
        // Fills downward while cells are air, above the lava sea at y50, and the fluid write
        // succeeds. For example, a ceiling underside at y195 over an island top at y120 gives lava
        // in y121..194, which is 74 cells.
        for (int y = top - 1; y > LAVA_TOP && isAirAt(world, x, y, z) && setLavaSource(world, x, y, z); y--) {
            cells++;
            lowest = y;
        }
        // Triggers a block update at the lowest filled cell only. lowest stays -1 when nothing was
        // filled.
        if (lowest > 0) {
            try { WorldAccess.performBlockUpdate(world, x, lowest, z, false); } catch (Throwable ignored) {}
        }
        return cells;
    }

    /** Replaces an enclosed surface block with lava, sometimes with a second cell beside it. */
    private void placeLavaPond(World world, int locX, int locZ) {
        // Tries up to four random columns. The first that passes the walled test becomes the pond,
        // and the method returns after it even if the lava write fails.
        try {
            ThreadLocalRandom rng = ThreadLocalRandom.current();
            for (int tries = 0; tries < 4; tries++) {
                int x = (locX << 5) + 2 + rng.nextInt(28);
                int z = (locZ << 5) + 2 + rng.nextInt(28);
                int sy = findSurface(world, x, z);
                // Rejects surfaces at y139 and above. The cell must be bounded on its four sides
                // by blocks that are not air, where unreadable ones count as walls, and must be
                // open above.
                if (sy < 0 || sy >= 139 || isAirAt(world, x + 1, sy, z) || isAirAt(world, x - 1, sy, z)
                        || isAirAt(world, x, sy, z + 1) || isAirAt(world, x, sy, z - 1)
                        || !isAirAt(world, x, sy + 1, z)) continue;
                // The block is emptied first so the fluid occupies an empty cell.
                WorldAccess.setBlock(world, x, sy, z, "Empty");
                if (setLavaSource(world, x, sy, z)) {
                    try { WorldAccess.performBlockUpdate(world, x, sy, z, false); } catch (Throwable ignored) {}
                    // Half the time a second cell one block along x is added. It uses the same
                    // walled test, except on the side facing the first cell.
                    if (rng.nextBoolean()) {
                        int step = rng.nextBoolean() ? 1 : -1, x2 = x + step;
                        // The side facing the first cell is left out: that cell was just emptied.
                        if (!isAirAt(world, x2 + step, sy, z)
                                && !isAirAt(world, x2, sy, z + 1) && !isAirAt(world, x2, sy, z - 1)
                                && isAirAt(world, x2, sy + 1, z)) {
                            WorldAccess.setBlock(world, x2, sy, z, "Empty");
                            setLavaSource(world, x2, sy, z);
                        }
                    }
                    log("lava pond at " + x + "," + z);
                }
                return;
            }
        } catch (Exception e) {
            logErr("placeLavaPond failed", e);
        }
    }

    /** Queues the landmark paste in the chunk that contains the landmark's centre. */
    private void buildLandmarkPedestal(WorldChunk chunk, Holder<ChunkStore> holder) {
        // Runs for every new chunk. It finds the site nearest the chunk centre and queues a paste
        // only from the chunk that contains it, so the site is pasted whenever that chunk is
        // generated, 8 s later.
        int cMinX = chunk.getX() << 5, cMinZ = chunk.getZ() << 5;
        int[][] nearest = new int[1][];
        long dist2 = nearestLandmarkDist2(cMinX + 16, cMinZ + 16, nearest);
        // 21316 is 146 squared. This is a cheap early exit: a site inside this chunk is always
        // within about 23 blocks of its centre, since offsets are at most 16 on each axis.
        if (nearest[0] == null || dist2 > 21316L) return;
        int[] site = nearest[0];
        if (site[0] >= cMinX && site[0] < cMinX + 32 && site[1] >= cMinZ && site[1] < cMinZ + 32) {
            // The site is cloned because it becomes the job's argument array, which is saved with
            // the queue.
            enqueueDeco("lmpaste", site.clone(), site[0], site[1], 8000);
        }
    }

    /** Pastes a landmark prefab and queues its pedestal stripes, garrison and chest. */
    private void pasteLandmark(World world, int[] site) {
        // Resolves and caches the prefab, then pastes it at the site with the site's rotation.
        // Only when the paste ran does it queue the pedestal stripes, the garrison and the loot
        // job. A missing prefab file or any exception only logs.
        try {
            String name = LANDMARKS[site[2]];
            Path path = resolvePackPrefab(name);
            if (path == null) {
                logErr("landmark prefab missing: " + name, null);
                return;
            }
            IPrefabBuffer buffer = PrefabBufferUtil.getCached(path);
            // Rotation index 0..3 from landmarkFor picks the rotation; the lmgarrison job rebuilds
            // the same table from the same index.
            Rotation rotation = new Rotation[] {Rotation.None, Rotation.Ninety, Rotation.OneEighty, Rotation.TwoSeventy}[site[3]];
            // The paste y is chosen so the prefab's lowest block lands at PLATFORM_Y + 1 = 90. For
            // example, minY -4 gives an anchor at y94.
            Vector3i pasteAt = new Vector3i(site[0], PLATFORM_Y + 1 - buffer.getMinY(), site[1]);
            Store<EntityStore> store = world.getEntityStore().getStore();
            boolean[] done = {false};
            // forEachChunk is used only to get a CommandBuffer for PrefabUtil.paste, and done
            // stops after the first entity chunk. With no entity chunk carrying a
            // TransformComponent, nothing is pasted and no follow-up job is queued.
            store.forEachChunk(TransformComponent.getComponentType(), (archetypeChunk, commandBuffer) -> {
                if (done[0]) return;
                done[0] = true;
                PrefabUtil.paste(buffer, world, pasteAt, rotation, true, new Random(), 0, false, false, false, commandBuffer);
            });
            log("LANDMARK " + name.substring(name.lastIndexOf('/') + 1) + " at " + site[0] + "," + site[1]
                    + (done[0] ? "" : " (PASTE FAILED)"));
            if (!done[0]) return;
            PrefabRotation prefabRotation = PrefabRotation.fromRotation(rotation);
            int minX = buffer.getMinX(prefabRotation), maxX = buffer.getMaxX(prefabRotation);
            int minZ = buffer.getMinZ(prefabRotation), maxZ = buffer.getMaxZ(prefabRotation);
            // Pedestal filled in 4-column stripes, one job each.
            for (int x = minX; x <= maxX; x += 4) {
                // Splits the rotated footprint into stripes of four x columns, each its own job
                // with delay 0. Each job's args carry the site followed by its x range and the
                // full z range.
                int x1 = Math.min(x + 3, maxX);
                enqueueDeco("lmstripe", new int[] {site[0], site[1], site[2], site[3], x, x1, minZ, maxZ}, site[0], site[1], 0);
            }
            // The garrison becomes eligible after 4 s and the container fill after 6 s, both
            // counted from now.
            enqueueDeco("lmgarrison", site.clone(), site[0], site[1], 4000);
            enqueueDeco("lmchest", site.clone(), site[0], site[1], 6000);
        } catch (Exception e) {
            logErr("pasteLandmark failed", e);
        }
    }

    /** Known container offsets {x, y above base, z} per LANDMARKS entry, unrotated. */
    private static final int[][][] LM_CONTAINERS = {
            {{0, 12, -6}, {4, 7, 14}, {11, 29, -12}, {12, 5, -12}, {19, 18, -12}},
            {{0, 10, 8}, {-10, -4, -5}, {1, -4, -12}, {-2, 11, -12}, {6, 1, 17}},
            {{21, 22, 0}, {15, 22, 21}, {25, 8, -15}, {-24, 24, -18}, {-31, -4, 9}},
            {{0, 12, -6}, {4, 7, 14}, {11, 29, -12}, {12, 5, -12}, {19, 18, -12}},
            {{0, 10, 8}, {-10, -4, -5}, {1, -4, -12}, {-2, 11, -12}, {6, 1, 17}},
            {{0, 12, -6}, {4, 7, 14}, {11, 29, -12}, {12, 5, -12}, {19, 18, -12}},
            {{0, 10, 8}, {-10, -4, -5}, {1, -4, -12}, {-2, 11, -12}, {6, 1, 17}}};

    /** Puts a slime block into the first of the landmark's containers found; otherwise places a chest. */
    private void fillFortressContainer(World world, int[] site) {
        // Rotates each stored offset by the site's rotation index and probes for an
        // ItemContainerBlock there. The first container found receives one FenmenexSlimeBlock and
        // the method returns.
        try {
            Path path = resolvePackPrefab(LANDMARKS[site[2]]);
            if (path == null) return;
            // baseY matches pasteLandmark's anchor y, so offset[1] is measured from the paste
            // anchor rather than from y90.
            int baseY = PLATFORM_Y + 1 - PrefabBufferUtil.getCached(path).getMinY();
            for (int[] offset : LM_CONTAINERS[site[2]]) {
                int dx, dz;
                // Rotation 1 sends (x, z) to (z, -x), 2 to (-x, -z) and 3 to (-z, x). For example,
                // offset {4, 7, 14} at rotation 1 lands at dx 14, dz -4, baseY + 7.
                switch (site[3]) {
                    case 1 -> { dx = offset[2]; dz = -offset[0]; }
                    case 2 -> { dx = -offset[0]; dz = -offset[2]; }
                    case 3 -> { dx = -offset[2]; dz = offset[0]; }
                    default -> { dx = offset[0]; dz = offset[2]; }
                }
                int x = site[0] + dx, y = baseY + offset[1], z = site[1] + dz;
                try {
                    ItemContainerBlock container = BlockModule.getComponent(ItemContainerBlock.getComponentType(), world, x, y, z);
                    if (container != null) {
                        container.getItemContainer().addItemStack(new ItemStack("FenmenexSlimeBlock", 1));
                        String name = LANDMARKS[site[2]];
                        log("slime block stashed in native container at " + x + "," + y + "," + z + " ("
                                + name.substring(name.lastIndexOf('/') + 1) + ")");
                        return;
                    }
                } catch (Exception ignored) {}
            }
            log("no native container hit at " + site[0] + "," + site[1] + " - fallback chest");
            // Places a new chest only when none of the landmark's five offsets holds a container;
            // a failed lookup at one offset just moves on to the next.
            placeFortressChest(world, site);
        } catch (Throwable t) {
            // Exceptions are logged with their stack; any other Throwable is logged by message
            // only.
            logErr("fillFortressContainer failed", t instanceof Exception ? t : null);
        }
    }

    /** Places a chest on the nearest free floor spot around the landmark centre and fills it a second later. */
    private void placeFortressChest(World world, int[] site) {
        // Searches square rings around the site, where r is the larger of |dx| and |dz|, up to r =
        // 20. It stops after the first ring that yields any spot.
        try {
            int bestX = 0, bestY = -1, bestZ = 0;
            long bestScore = Long.MAX_VALUE;
            for (int r = 0; r <= 20 && bestY < 0; r++) {
                for (int dx = -r; dx <= r; dx++) {
                    for (int dz = -r; dz <= r; dz++) {
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                        int x = site[0] + dx, z = site[1] + dz;
                        if (WorldAccess.getChunkIfInMemory(world, ChunkUtil.indexChunkFromBlock(x, z)) == null) continue;
                        // In each column it takes the lowest y in 90..101 with a known, non-empty
                        // block below and two air cells, then moves to the next column.
                        for (int y = 90; y <= 101; y++) {
                            var below = WorldAccess.getBlockType(world, new Vector3i(x, y - 1, z));
                            if (below == null || below.getId() == null || "Empty".equals(below.getId())) continue;
                            if (isAirAt(world, x, y, z) && isAirAt(world, x, y + 1, z)) {
                                // Score is r * 100 + (y - 89), so within a ring the lowest spot
                                // wins. For example, y90 at r = 2 scores 201 and y95 at r = 2
                                // scores 206.
                                long score = r * 100L + (y - PLATFORM_Y);
                                if (score < bestScore) {
                                    bestScore = score;
                                    bestX = x;
                                    bestY = y;
                                    bestZ = z;
                                }
                                break;
                            }
                        }
                    }
                }
            }
            if (bestY < 0) {
                log("fortress chest: NO SPOT at " + site[0] + "," + site[1]);
                return;
            }
            WorldAccess.setBlock(world, bestX, bestY, bestZ, "Furniture_Ancient_Chest_Small");
            final int cx = bestX, cy = bestY, cz = bestZ;
            // The container is read one second later on the world thread. The world is looked up
            // again by WORLD_NAME at that moment, and if it is gone nothing is added.
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                try {
                    World limbo = Universe.get().getWorld(WORLD_NAME);
                    if (limbo == null) return;
                    limbo.execute(() -> {
                        try {
                            ItemContainerBlock container = BlockModule.getComponent(ItemContainerBlock.getComponentType(), limbo, cx, cy, cz);
                            if (container == null) {
                                log("fortress chest: no container at " + cx + "," + cy + "," + cz);
                                return;
                            }
                            container.getItemContainer().addItemStack(new ItemStack("FenmenexSlimeBlock", 1));
                            log("fortress chest filled at " + cx + "," + cy + "," + cz);
                        } catch (Exception e) {
                            logErr("chest fill failed", e);
                        }
                    });
                } catch (Exception ignored) {}
            }, 1000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            logErr("placeFortressChest failed", e);
        }
    }

    /** Fills the air below the landmark's lowest block in the given footprint stripe. */
    private void pedestalStripe(World world, int[] site, int x0, int x1, int z0, int z1) {
        // The landmark base height.
        int baseY = PLATFORM_Y + 1;
        // For each loaded column in the stripe, finds the lowest non-empty block in y90..104. It
        // extends that same block type down to y41; a column with nothing in that range stays
        // open.
        int columns = 0;
        for (int dx = x0; dx <= x1; dx++) {
            for (int dz = z0; dz <= z1; dz++) {
                int x = site[0] + dx, z = site[1] + dz;
                if (WorldAccess.getChunkIfInMemory(world, ChunkUtil.indexChunkFromBlock(x, z)) == null) continue;
                for (int y = baseY; y <= baseY + 14; y++) {
                    var bt = WorldAccess.getBlockType(world, new Vector3i(x, y, z));
                    if (bt != null && bt.getId() != null && !"Empty".equals(bt.getId())) {
                        bottomFill(world, x, z, y - 1, bt.getId());
                        columns++;
                        break;
                    }
                }
            }
        }
        if (columns > 0) log("landmark pedestal stripe x" + x0 + ".." + x1 + ": " + columns + " columns");
    }

    /**
     * Overwrites every block from fromY down to y41 with blockId, whatever was there. Lava is
     * drained from the cells at or below y50, so the pillar displaces the sea.
     */
    private void bottomFill(World world, int x, int z, int fromY, String blockId) {
        for (int y = fromY; y > FLOOR_Y; y--) {
            WorldAccess.setBlock(world, x, y, z, blockId);
            if (y <= LAVA_TOP) clearFluidAt(world, x, y, z);
        }
    }

    /**
     * Sets fluid id 0 with level 0 in the section's FluidSection. Missing or invalid sections and
     * any exception are ignored.
     */
    private void clearFluidAt(World world, int x, int y, int z) {
        try {
            var ref = world.getChunkStore().getChunkSectionReferenceAtBlock(x, y, z);
            if (ref == null || !ref.isValid()) return;
            var fs = ref.getStore().getComponent(ref, FluidSection.getComponentType());
            if (fs != null) fs.setFluid(x, y, z, 0, (byte) 0);
        } catch (Exception ignored) {}
    }

    /** Replaces up to four solid blocks downwards from y: two of topId, then bottomId. */
    private void coat(Holder<ChunkStore> holder, int x, int y, int z, int topId, int bottomId) {
        // Stops at the first air block or at y58 and below. For example, a top at y100 over solid
        // ground gets topId at y100 and y99, and bottomId at y98 and y97.
        for (int i = 0; i < 4; i++) {
            int cy = y - i;
            if (cy <= HEIGHT_MIN || WorldAccess.getBlock(holder, x, cy, z) == 0) return;
            BlockSection sec = WorldAccess.sectionAtBlockY(holder, cy);
            if (sec == null) return;
            sec.set(x, cy & 31, z, i < 2 ? topId : bottomId, 0, 0);
        }
    }

    private static int sectionBlock(BlockSection[] sections, int x, int y, int z) {
        // sections[y >> 5] picks the 32-high section. The soil loop only asks for y58..140, which
        // falls in slots 1..4.
        BlockSection sec = sections[y >> 5];
        return sec == null ? 0 : sec.get(x, y, z);
    }

    /**
     * Sets all 1024 cells of one row in the section containing y. It does nothing if that section
     * is absent.
     */
    private void fillLayer(Holder<ChunkStore> holder, int y, int blockId) {
        try {
            BlockSection sec = WorldAccess.sectionAtBlockY(holder, y);
            if (sec == null) return;
            int ly = y & 31;
            for (int x = 0; x < 32; x++) {
                for (int z = 0; z < 32; z++) {
                    sec.set(x, ly, z, blockId, 0, 0);
                }
            }
        } catch (Exception e) {
            logErr("fillLayer failed", e);
        }
    }

    /**
     * Clamps to 0..319 and walks section by section, jumping past sections that are absent or
     * entirely air. For example, 221..319 visits 221..223, then 224..255, 256..287 and 288..319.
     */
    private void clearBlockRange(Holder<ChunkStore> holder, int fromY, int toY) {
        if (fromY > toY) return;
        try {
            int end = Math.min(319, toY);
            int y = Math.max(0, fromY);
            while (y <= end) {
                BlockSection sec = WorldAccess.sectionAtBlockY(holder, y);
                int ySecEnd = y | 31;
                if (sec == null || sec.isSolidAir()) {
                    y = ySecEnd + 1;
                    continue;
                }
                int yEnd = Math.min(ySecEnd, end);
                for (; y <= yEnd; y++) {
                    int ly = y & 31;
                    for (int x = 0; x < 32; x++) {
                        for (int z = 0; z < 32; z++) {
                            sec.set(x, ly, z, 0, 0, 0);
                        }
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Sets the nether environment on this chunk's holder through WorldAccess. It returns quietly
     * when the environment asset is missing.
     */
    private void forceNetherEnvironment(Holder<ChunkStore> holder) {
        try {
            int envId = Environment.getAssetMap().getIndex("FenmenexEnvNether");
            if (envId == Integer.MIN_VALUE) return;
            WorldAccess.setEnvironment(holder, envId);
        } catch (Exception e) {
            logErr("forceNetherEnvironment failed", e);
        }
    }

    /** Highest solid block of the land band at (cx, cz) in a loaded chunk, or -1. */
    private int findSurface(World world, int cx, int cz) {
        // Scans top-down from y140 to y58. A null block type returns -1 at once instead of
        // scanning lower, and an unloaded chunk returns -1 before any scan.
        try {
            if (WorldAccess.getChunkIfInMemory(world, ChunkUtil.indexChunkFromBlock(cx, cz)) == null) return -1;
            for (int y = HEIGHT_MAX; y >= HEIGHT_MIN; y--) {
                var bt = WorldAccess.getBlockType(world, new org.joml.Vector3i(cx, y, cz));
                if (bt == null) return -1;
                if (bt.getId() != null && !"Empty".equals(bt.getId())) return y;
            }
        } catch (Exception ignored) {}
        return -1;
    }

    /**
     * Null until first use, then holds the names whose prefab files exist. Once filled, the list
     * is never rebuilt.
     */
    private volatile List<String> structurePrefabsCache;

    private List<String> structurePrefabs() {
        List<String> pool = structurePrefabsCache;
        if (pool != null) return pool;
        pool = new ArrayList<>();
        // Each family is a format pattern with a count. %03d expands 1..count to 001, 002 and so
        // on, and names without a file are dropped.
        String[][] families = {
            {"Monuments/Incidental/Ash/Rich/Incidental_Ash_Rich_%03d", "5"},
            {"Monuments/Incidental/Basalt/Farm/Incidental_Basalt_%03d", "4"},
            {"Monuments/Incidental/Basalt/House/Incidental_Basalt_%03d", "5"},
            {"Monuments/Incidental/Basalt/Rich/Incidental_Basalt_%03d", "3"},
            {"Monuments/Incidental/Basalt/Witch/Incidental_Basalt_%03d", "3"},
            {"Monuments/Incidental/Volcanic/Farm/Incidental_Volcanic_%03d", "4"},
            {"Monuments/Incidental/Volcanic/House/Incidental_Volcanic_%03d", "5"},
            {"Monuments/Incidental/Volcanic/Rich/Incidental_Volcanic_%03d", "3"},
            {"Monuments/Incidental/Volcanic/Witch/Incidental_Volcanic_%03d", "3"},
            {"Monuments/Incidental/Slate/Farm/Incidental_Slate_%03d", "4"},
            {"Monuments/Incidental/Slate/House/Incidental_Slate_%03d", "5"},
            {"Monuments/Incidental/Slate/Rich/Incidental_Slate_%03d", "3"},
            {"Monuments/Incidental/Slate/Witch/Incidental_Slate_%03d", "3"},
            {"Monuments/Incidental/Slate/Ruins/Incidental_Slate_Ruin_%03d", "3"},
        };
        for (String[] f : families) {
            int count = Integer.parseInt(f[1]);
            for (int i = 1; i <= count; i++) {
                String name = String.format(f[0], i);
                if (resolvePackPrefab(name) != null) pool.add(name);
            }
        }
        log("structure prefab pool: " + pool.size() + " prefabs");
        structurePrefabsCache = pool;
        return pool;
    }

    /**
     * A budget of 40 log lines shared by all placePrefab calls, whether placed or missed. After
     * that, placements are no longer logged.
     */
    private static final AtomicInteger placeLogBudget = new AtomicInteger(40);

    /**
     * Pastes a random prefab from the pool at a spot in the chunk where at least
     * 65% of the footprint is loaded land and the surface varies by at most
     * maxHeightVariance; air under the base layer is filled with netherrack.
     */
    private void placePrefab(World world, int locX, int locZ, List<String> pool, int maxHeightVariance, boolean centerAnchored) {
        // Picks one prefab and one of four rotations, then tries up to four anchors from a grid of
        // columns with land. An anchor is accepted when at least 65% of the rotated footprint has
        // a surface and those surfaces differ by at most maxHeightVariance. The prefab goes one
        // block above the highest surface.
        try {
            if (pool.isEmpty()) return;
            ThreadLocalRandom rng = ThreadLocalRandom.current();
            String prefab = pool.get(rng.nextInt(pool.size()));
            java.nio.file.Path path = resolvePackPrefab(prefab);
            if (path == null) return;
            com.hypixel.hytale.server.core.prefab.selection.buffer.impl.IPrefabBuffer buffer =
                    com.hypixel.hytale.server.core.prefab.selection.buffer.PrefabBufferUtil.getCached(path);
            com.hypixel.hytale.server.core.asset.type.blocktype.config.Rotation pasteRotation =
                    new com.hypixel.hytale.server.core.asset.type.blocktype.config.Rotation[] {
                            com.hypixel.hytale.server.core.asset.type.blocktype.config.Rotation.None,
                            com.hypixel.hytale.server.core.asset.type.blocktype.config.Rotation.Ninety,
                            com.hypixel.hytale.server.core.asset.type.blocktype.config.Rotation.OneEighty,
                            com.hypixel.hytale.server.core.asset.type.blocktype.config.Rotation.TwoSeventy
                    }[rng.nextInt(4)];
            com.hypixel.hytale.server.core.prefab.PrefabRotation rotation =
                    com.hypixel.hytale.server.core.prefab.PrefabRotation.fromRotation(pasteRotation);
            int fx0 = buffer.getMinX(rotation), fx1 = buffer.getMaxX(rotation);
            int fz0 = buffer.getMinZ(rotation), fz1 = buffer.getMaxZ(rotation);

            // Candidate anchors on a 4-block grid with land underneath.
            java.util.List<int[]> spots = new java.util.ArrayList<>();
            // bx and bz take 2, 6, ..., 30, giving at most 64 candidate anchors per chunk.
            for (int bx = 2; bx < 32; bx += 4) {
                for (int bz = 2; bz < 32; bz += 4) {
                    if (findSurface(world, (locX << 5) + bx, (locZ << 5) + bz) >= 0) spots.add(new int[] {bx, bz});
                }
            }
            if (spots.isEmpty()) return;

            int edgeMisses = 0, steepMisses = 0;
            for (int tries = 0; tries < 4; tries++) {
                int[] spot = spots.get(rng.nextInt(spots.size()));
                int ox = (locX << 5) + spot[0], oz = (locZ << 5) + spot[1];
                int maxSurface = Integer.MIN_VALUE, minSurface = Integer.MAX_VALUE, land = 0, total = 0;
                for (int mx = fx0; mx <= fx1; mx++) {
                    for (int mz = fz0; mz <= fz1; mz++) {
                        total++;
                        int y = findSurface(world, ox + mx, oz + mz);
                        if (y >= 0) {
                            land++; maxSurface = Math.max(maxSurface, y); minSurface = Math.min(minSurface, y);
                        }
                    }
                }
                // The integer form of land / total >= 0.65; a 10x10 footprint needs 65 columns
                // with land. The miss counters only feed the failure log line.
                if (total == 0 || land * 100 < total * 65) { edgeMisses++; continue; }
                if (maxSurface - minSurface > maxHeightVariance) { steepMisses++; continue; }
                int baseY = maxSurface + 1;
                // Center-anchored prefabs (trees) use baseY itself as the anchor. Structures lower
                // the anchor by minY so their lowest row sits at baseY.
                int pasteY = centerAnchored ? baseY : baseY - buffer.getMinY();
                org.joml.Vector3i pasteAt = new org.joml.Vector3i(ox, pasteY, oz);
                com.hypixel.hytale.component.Store<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> store =
                        world.getEntityStore().getStore();
                boolean[] done = {false};
                // The paste needs a command buffer; take the first chunk's.
                store.forEachChunk(
                        com.hypixel.hytale.server.core.modules.entity.component.TransformComponent.getComponentType(),
                        (archetypeChunk, commandBuffer) -> {
                            if (done[0]) return;
                            done[0] = true;
                            com.hypixel.hytale.server.core.util.PrefabUtil.paste(
                                    buffer, world, pasteAt, pasteRotation, true,
                                    new java.util.Random(), 0, false, false, false, commandBuffer);
                        });
                if (!done[0]) return;
                // Fill the air under every solid block of the base layer, up to 12 blocks down.
                for (int mx = fx0; mx <= fx1; mx++) {
                    for (int mz = fz0; mz <= fz1; mz++) {
                        // Reads what the paste left at baseY. Under each solid base cell, air
                        // becomes netherrack down to the first solid block, at most 12 blocks and
                        // not below y58.
                        var base = WorldAccess.getBlockType(world, new org.joml.Vector3i(ox + mx, baseY, oz + mz));
                        if (base == null || base.getId() == null || "Empty".equals(base.getId())) continue;
                        for (int y = baseY - 1; y >= Math.max(HEIGHT_MIN, baseY - 12); y--) {
                            var gb = WorldAccess.getBlockType(world, new org.joml.Vector3i(ox + mx, y, oz + mz));
                            if (gb != null && gb.getId() != null && !"Empty".equals(gb.getId())) break;
                            WorldAccess.setBlock(world, ox + mx, y, oz + mz, "FenmenexNetherrack");
                        }
                    }
                }
                // getAndDecrement runs on every call, so the counter keeps falling below zero once
                // the budget is used up.
                if (placeLogBudget.getAndDecrement() > 0)
                    log("placed " + prefab + " at " + ox + "," + oz + " (attempt " + (tries + 1) + ")");
                return;
            }
            if (placeLogBudget.getAndDecrement() > 0)
                log("no spot for " + prefab + " in chunk " + locX + "," + locZ + " (edge=" + edgeMisses + " steep=" + steepMisses + ")");
        } catch (Exception e) {
            logErr("placePrefab failed", e);
        }
    }

    /** Sets the day time to 0.5 and pauses game time. */
    private void applyTimeLock(World world) {
        // Queued onto the world thread. It reads WorldTimeResource from the entity store and marks
        // the config changed so the pause is saved.
        try {
            world.execute(() -> {
                try {
                    Store<EntityStore> es = world.getEntityStore().getStore();
                    WorldTimeResource timeResource = es.getResource(WorldTimeResource.getResourceType());
                    timeResource.setDayTime(0.5, world, es);
                    world.getWorldConfig().setGameTimePaused(true);
                    world.getWorldConfig().markChanged();
                } catch (Exception e) {
                    logErr("applyTimeLock (world thread) failed", e);
                }
            });
        } catch (Exception e) {
            logErr("applyTimeLock failed", e);
        }
    }

    /** Set once the spawn height is known, either loaded or scanned. */
    private volatile boolean spawnHeightFixed = false;
    /**
     * A relative path, resolved against the server's working directory. The file holds one
     * SpawnState as JSON.
     */
    private static final String SPAWN_STATE_FILE = "plugins/FenmenexLimbo/netherspawn.json";

    /**
     * Gson fills x, y and z by field name, so renaming them stops saved files from loading.
     */
    static final class SpawnState { double x, y, z; }

    /**
     * Returns null both when the file is absent and when reading or parsing fails. Every caller
     * treats null as spawn not known yet.
     */
    SpawnState loadSpawnState() {
        try {
            Path p = Path.of(SPAWN_STATE_FILE);
            if (!Files.exists(p)) return null;
            return new Gson().fromJson(Files.readString(p), SpawnState.class);
        } catch (Exception e) {
            return null;
        }
    }

    /** Persists the spawn position atomically (temp file + move). */
    void saveSpawnState(double x, double y, double z) {
        // Creates the parent directory first. Any failure, including an unsupported atomic move,
        // is only logged and the old file stays.
        try {
            SpawnState s = new SpawnState();
            s.x = x;
            s.y = y;
            s.z = z;
            Path p = Path.of(SPAWN_STATE_FILE);
            Files.createDirectories(p.getParent());
            Path tmp = p.resolveSibling(p.getFileName() + ".tmp");
            Files.writeString(tmp, new Gson().toJson(s));
            Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            logErr("saveSpawnState failed", e);
        }
    }

    /**
     * Queued onto the world thread. A saved spawn also sets spawnHeightFixed, so no rescan
     * replaces it. Without one, it installs the default (0.5, 107, 0.5) and leaves the flag clear,
     * so ensureSpawnHeight can replace it once the surface is known.
     */
    private void applySpawnProvider(World world) {
        try {
            world.execute(() -> {
                try {
                    // Saved spawn if there is one, otherwise a default above the spawn platform.
                    SpawnState saved = loadSpawnState();
                    double sx = 0.5, sz = 0.5, sy = 107.0;
                    if (saved != null) {
                        sx = saved.x;
                        sy = saved.y;
                        sz = saved.z;
                        spawnHeightFixed = true;
                    }
                    world.getWorldConfig().setSpawnProvider(
                            new GlobalSpawnProvider(standingTransform(sx, sy, sz)));
                    world.getWorldConfig().markChanged();
                    if (saved != null) {
                        log("spawn provider from saved state: " + sx + "," + sy + "," + sz);
                    }
                } catch (Exception e) {
                    logErr("applySpawnProvider (world thread) failed", e);
                }
            });
        } catch (Exception e) {
            logErr("applySpawnProvider failed", e);
        }
    }

    /**
     * Once chunk 0,0 is loaded, finds the surface at the spawn column and sets
     * and saves the spawn on it.
     */
    private void ensureSpawnHeight(World world) {
        // Checked before queuing and again on the world thread, because several callers may queue
        // this before the first run sets the flag.
        if (spawnHeightFixed) return;
        try {
            world.execute(() -> {
                try {
                    if (spawnHeightFixed) return;
                    // Needs the spawn chunk in memory. Otherwise it returns, and a later caller
                    // such as the 500 ms tick or a teleport retry tries again.
                    if (WorldAccess.getChunkIfInMemory(
                            world, ChunkUtil.indexChunkFromBlock(SPAWN_X, SPAWN_Z)) == null) return;
                    int y = -1;
                    // Takes the highest non-empty block in the spawn column from y140 down to y59.
                    // If there is none, nothing is set and the flag stays clear.
                    for (int sy = HEIGHT_MAX; sy > HEIGHT_MIN; sy--) {
                        var bt = WorldAccess.getBlockType(world, new org.joml.Vector3i(SPAWN_X, sy, SPAWN_Z));
                        if (bt != null && bt.getId() != null && !"Empty".equals(bt.getId())) { y = sy; break; }
                    }
                    if (y < 0) return;
                    spawnHeightFixed = true;
                    // The spawn stands 1.2 above the surface block, at z 1.5, one block off the
                    // scanned column. The same position is saved, so later starts load it through
                    // applySpawnProvider.
                    world.getWorldConfig().setSpawnProvider(
                            new GlobalSpawnProvider(standingTransform(0.5, y + 1.2, 1.5)));
                    world.getWorldConfig().markChanged();
                    saveSpawnState(0.5, y + 1.2, 1.5);
                    log("spawn height fixed: surface " + y + " -> spawn y " + (y + 1.2) + " (gate front)");
                } catch (Exception e) {
                    logErr("ensureSpawnHeight (world thread) failed", e);
                }
            });
        } catch (Exception ignored) {}
    }

    /**
     * Makes warmSpawnArea run once per instance. The flag is reset only when starting the chunk
     * load throws.
     */
    private final AtomicBoolean spawnWarmed = new AtomicBoolean(false);
    static final int RELIGHT_RADIUS = 24;

    void warmSpawnArea(World world) {
        // Loads the spawn chunk asynchronously. When it completes, the spawn scan and then the
        // return-gate job are queued on the world thread.
        if (!spawnWarmed.compareAndSet(false, true)) return;
        try {
            // Load chunk 0,0, then fix the spawn height and make sure the return gate exists.
            WorldAccess.getChunkAsync(world, ChunkUtil.indexChunkFromBlock(SPAWN_X, SPAWN_Z)).thenAccept(wc ->
                    world.execute(() -> {
                        try {
                            ensureSpawnHeight(world);
                            // Runs once the chunk is loaded: the spawn height first, then the
                            // return gate, queued behind the spawn scan that ensureSpawnHeight queues.
                            world.execute(() -> plugin.netherPortal.ensureReturnGate(world));
                        } catch (Exception e) {
                            logErr("warmSpawnArea (world thread) failed", e);
                        }
                    }));
        } catch (Exception e) {
            spawnWarmed.set(false);
            logErr("warmSpawnArea failed", e);
        }
    }

    /**
     * Zero rotation, so every spawn transform built here faces the same way.
     */
    private static Transform standingTransform(double x, double y, double z) {
        return new Transform(new Vector3d(x, y, z), new Rotation3f(0.0f, 0.0f, 0.0f));
    }

    /**
     * Refuses to touch an existing world directory. Otherwise it writes a fresh config.json with a
     * random seed and UUID and asks the Universe to load the world. It then patches the generator
     * and, only if patching succeeded, applies spawn, time lock and warming.
     */
    void createAndLoadWorld(CommandContext ctx) {
        try {
            Path worldPath = Path.of("universe/worlds/limbo");
            if (Files.exists(worldPath)) {
                say(ctx, "World directory already exists: limbo");
                return;
            }
            Files.createDirectories(worldPath);

            // Math.random() * Long.MAX_VALUE gives a non-negative seed.
            long seed = (long) (Math.random() * Long.MAX_VALUE);
            java.util.UUID uuid = java.util.UUID.randomUUID();
            byte[] uuidBytes = new byte[16];
            long msb = uuid.getMostSignificantBits(), lsb = uuid.getLeastSignificantBits();
            // Writes the UUID's 128 bits big-endian into 16 bytes, most significant half first,
            // then Base64-encodes them for the $binary field.
            for (int i = 0; i < 8; i++) {
                uuidBytes[i] = (byte) (msb >>> (56 - i * 8));
                uuidBytes[i + 8] = (byte) (lsb >>> (56 - i * 8));
            }
            String uuidBase64 = Base64.getEncoder().encodeToString(uuidBytes);
            // Native NPC spawning and spawn markers are off in this config. This class spawns its
            // own mobs through populateChunk and garrisonLandmark.
            String configJson = "{\n"
                    + "  \"Version\": 4,\n"
                    + "  \"UUID\": {\"$binary\": \"" + uuidBase64 + "\", \"$type\": \"04\"},\n"
                    + "  \"Seed\": " + seed + ",\n"
                    + "  \"WorldGen\": {\n"
                    + "    \"Type\": \"Hytale\",\n"
                    + "    \"Name\": \"Default\",\n"
                    + "    \"Version\": \"0.0.0\"\n"
                    + "  },\n"
                    + "  \"WorldMap\": {\"Type\": \"WorldGen\"},\n"
                    + "  \"ChunkStorage\": {\"Type\": \"Hytale\"},\n"
                    + "  \"ChunkConfig\": {},\n"
                    + "  \"IsTicking\": true,\n"
                    + "  \"IsBlockTicking\": true,\n"
                    + "  \"IsPvpEnabled\": false,\n"
                    + "  \"IsFallDamageEnabled\": true,\n"
                    + "  \"IsSpawningNPC\": false,\n"
                    + "  \"IsSpawnMarkersEnabled\": false,\n"
                    + "  \"IsSavingPlayers\": true,\n"
                    + "  \"IsSavingChunks\": true,\n"
                    + "  \"SaveNewChunks\": true,\n"
                    + "  \"IsUnloadingChunks\": true,\n"
                    + "  \"DeleteOnUniverseStart\": false,\n"
                    + "  \"DeleteOnRemove\": false,\n"
                    + "  \"ResourceStorage\": {\"Type\": \"Hytale\"},\n"
                    + "  \"Plugin\": {}\n"
                    + "}";

            Files.writeString(worldPath.resolve("config.json"), configJson);

            say(ctx, "Creating Limbo...");

            Universe.get().loadWorld("limbo")
                    .thenAccept(w -> {
                        boolean shouldWarm = ensurePatched(w);
                        // biomeApplied makes the spawn provider and time lock run once per world
                        // name until stop() clears the set. The 500 ms tick checks the same set,
                        // so whichever path patches first applies them.
                        if (shouldWarm && biomeApplied.add("limbo")) {
                            applySpawnProvider(w);
                            applyTimeLock(w);
                        }
                        // Warm only once the generator is patched.
                        if (shouldWarm) warmSpawnArea(w);
                        say(ctx, "Limbo is ready. Use /glimbo limbo again to enter.");
                    })
                    .exceptionally(throwable -> {
                        say(ctx, "Error loading world: " + throwable.getMessage());
                        return null;
                    });

        } catch (Exception e) {
            say(ctx, "Error creating world: " + e.getMessage());
        }
    }

    private void say(CommandContext ctx, String msg) {
        // Without a command context, the message only reaches the debug log.
        if (ctx != null) ctx.sendMessage(Message.raw(msg));
        else log(msg);
    }

    /**
     * Sends a player to the limbo world. Waits up to 12 seconds for a saved
     * spawn position, then falls back to the portal's spawn point.
     */
    void teleport(World from, Ref<EntityStore> playerRef, World limbo, CommandContext ctx) {
        // Patching is attempted first, but the teleport goes ahead whatever it returns.
        ensurePatched(limbo);
        attemptSpawnTeleport(from, playerRef, limbo, ctx, 0);
    }

    private void attemptSpawnTeleport(World from, Ref<EntityStore> playerRef, World limbo,
                                      CommandContext ctx, int waited) {
        // Every attempt rereads the saved spawn from disk. While there is none and fewer than 12
        // attempts have passed, it nudges patching, warming and the spawn scan, then retries one
        // second later on the scheduled executor.
        SpawnState spawn = loadSpawnState();
        if (spawn == null && waited < 12) {
            boolean lateWarm = ensurePatched(limbo);
            if (lateWarm) warmSpawnArea(limbo);
            ensureSpawnHeight(limbo);
            // The preparing message goes out only on the first wait.
            if (waited == 0 && ctx != null) {
                try { ctx.sendMessage(Message.raw("Preparing arrival area...")); }
                catch (Exception ignored) {}
            }
            HytaleServer.SCHEDULED_EXECUTOR.schedule(
                    () -> attemptSpawnTeleport(from, playerRef, limbo, ctx, waited + 1),
                    1000, TimeUnit.MILLISECONDS);
            return;
        }

        // After 12 misses, the portal helper's findSpawnPoint supplies the destination instead.
        Transform spawnTransform = spawn != null
                ? standingTransform(spawn.x, spawn.y, spawn.z)
                : plugin.netherPortal.findSpawnPoint(limbo);
        try {
            // The Teleport component is added on the source world's thread, which owns the
            // player's entity store. A player whose ref became invalid meanwhile is skipped.
            from.execute(() -> {
                try {
                    if (!playerRef.isValid()) return;
                    com.hypixel.hytale.component.Store<EntityStore> fromStore =
                            from.getEntityStore().getStore();
                    fromStore.addComponent(playerRef,
                            com.hypixel.hytale.server.core.modules.entity.teleport.Teleport.getComponentType(),
                            com.hypixel.hytale.server.core.modules.entity.teleport.Teleport.createForPlayer(limbo, spawnTransform));
                } catch (Exception e) {
                    logErr("teleport add failed", e);
                }
            });
        } catch (Exception e) {
            if (ctx != null) ctx.sendMessage(Message.raw("Teleport error: " + e.getMessage()));
        }
    }

    // ===== Listeners =====

    void registerEvents() {
        // Patches the generator as soon as this world is added to the universe.
        plugin.getEventRegistry().registerGlobal(AddWorldEvent.class, event -> {
            try {
                World world = event.getWorld();
                if (!isNetherWorld(world.getName())) return;
                ensurePatched(world);
            } catch (Exception e) {
                logErr("AddWorldEvent handler failed", e);
            }
        });

        // Chunks read from storage only get their ceiling converted. Newly generated chunks in
        // this world get a patch check and then the full postProcessChunk pass.
        plugin.getEventRegistry().registerGlobal(ChunkPreLoadProcessEvent.class, event -> {
            try {
                // Chunks loaded from storage only get their ceiling converted.
                if (!event.isNewlyGenerated()) {
                    if (isNetherWorld(event.getWorld().getName()) && event.getHolder() != null) {
                        convertCeiling(event.getHolder());
                    }
                    return;
                }
                WorldChunk wc = event.getChunk();
                String worldName = event.getWorld().getName();
                if (!isNetherWorld(worldName)) return;

                // Checked on every generated chunk; a no-op once patched.
                ensurePatched(event.getWorld());

                Holder<ChunkStore> holder = event.getHolder();
                if (holder == null) return;

                postProcessChunk(wc, holder);
            } catch (Exception e) {
                logErr("ChunkPreLoadProcessEvent handler failed", e);
            }
        });
    }

    // ===== Async decoration queue =====

    /** One deferred decoration unit. Serialized with Gson, so the field names are the saved JSON keys. */
    private static final class DecoJob {
        /**
         * type selects the branch in runDecoJob, and a holds its integer arguments. wx and wz are
         * the world position used for nearest-player ordering, and eligibleAt is a
         * currentTimeMillis time before which the job is skipped.
         */
        String type; int[] a; int wx, wz; long eligibleAt;
        /**
         * Used by Gson when the saved queue is read back.
         */
        DecoJob() {}
        DecoJob(String t, int[] args, int wx, int wz, long after) {
            type = t; a = args; this.wx = wx; this.wz = wz; eligibleAt = after;
        }
    }

    /**
     * A lock-free queue shared by the generation threads that add jobs and the world thread that
     * removes them. drainDeco iterates it while others may still add.
     */
    private final java.util.concurrent.ConcurrentLinkedQueue<DecoJob> decoQueue =
            new java.util.concurrent.ConcurrentLinkedQueue<>();
    /**
     * True while a drain is queued or running, so the 50 ms timer never stacks drains. drainDeco
     * clears it in finally.
     */
    private final AtomicBoolean decoDraining = new AtomicBoolean();
    private static final String DECO_FILE = "plugins/FenmenexLimbo/decoqueue.json";

    /** Time per drain: larger for long queues, capped when several players are online. */
    private static long decoBudgetNanos(int queued, int playerCount) {
        // Budget tiers are 30 ms above 400 jobs, 20 ms above 100 and 10 ms otherwise. The result
        // is then capped to 12 ms with four or more players and 20 ms with two or three; for
        // example, 500 queued with 3 players gives 20 ms.
        long base = queued > 400 ? 30_000_000L : queued > 100 ? 20_000_000L : 10_000_000L;
        if (playerCount >= 4) return Math.min(base, 12_000_000L);
        if (playerCount >= 2) return Math.min(base, 20_000_000L);
        return base;
    }

    /** Any thread: files a job that becomes eligible after delayMs. */
    private void enqueueDeco(String type, int[] args, int wx, int wz, long delayMs) {
        // Stores an absolute wall-clock deadline. loadDecoQueue overwrites it for restored jobs.
        decoQueue.add(new DecoJob(type, args, wx, wz, System.currentTimeMillis() + delayMs));
    }

    /** World thread: runs one queued job. */
    private void runDecoJob(World world, DecoJob j) throws Exception {
        // Dispatches on the type string, and unknown types do nothing. Landmark jobs rebuild the
        // four-int site from their first four arguments.
        int[] a = j.a;
        switch (j.type) {
            // Trees allow 4 blocks of surface variance and are center-anchored. Structures allow 6
            // and sit their lowest row on the surface.
            case "tree" -> placePrefab(world, a[0], a[1], treePrefabs(), 4, true);
            case "structure" -> placePrefab(world, a[0], a[1], structurePrefabs(), 6, false);
            case "grove" -> plugin.netherPlant.scatterPlantGrove(world, a[0], a[1]);
            case "isle" -> placeMagmaIsle(world, a[0], a[1]);
            case "populate" -> populateChunk(world, a[0], a[1]);
            case "lavafall" -> placeLavafall(world, a[0], a[1]);
            case "pond" -> placeLavaPond(world, a[0], a[1]);
            case "shadevine" -> {
                // Up to six tries for a spot away from magma isles.
                ThreadLocalRandom rng = ThreadLocalRandom.current();
                for (int i = 0; i < 6; i++) {
                    int wx = (a[0] << 5) + rng.nextInt(32), wz = (a[1] << 5) + rng.nextInt(32);
                    // Rejects columns where isle noise exceeds 0.59, a bit below MAGMA_ISLE_T, so
                    // isle columns and their immediate fringe are never picked.
                    if (isleNoise(wx, wz) > 0.59) continue;
                    // Seeded one above the lava top.
                    plugin.netherPlant.seedShadevine(world, wx, LAVA_TOP + 1, wz);
                    break;
                }
            }
            // lmstripe passes args 4..7 as its x range and z range; lmpaste and lmchest use only
            // the site.
            case "lmpaste" -> pasteLandmark(world, new int[] {a[0], a[1], a[2], a[3]});
            case "lmstripe" -> pedestalStripe(world, new int[] {a[0], a[1], a[2], a[3]}, a[4], a[5], a[6], a[7]);
            case "lmchest" -> fillFortressContainer(world, new int[] {a[0], a[1], a[2], a[3]});
            case "lmgarrison" -> {
                // args: {x, z, landmarkIdx, rotIdx}; prefab buffer and rotation rebuilt from them.
                int li = a[2];
                int[] lc = {a[0], a[1], li, a[3]};
                java.nio.file.Path lpath = resolvePackPrefab(LANDMARKS[li]);
                if (lpath == null) return;
                var lbuf = com.hypixel.hytale.server.core.prefab.selection.buffer.PrefabBufferUtil.getCached(lpath);
                com.hypixel.hytale.server.core.prefab.PrefabRotation lrot =
                        com.hypixel.hytale.server.core.prefab.PrefabRotation.fromRotation(
                                new com.hypixel.hytale.server.core.asset.type.blocktype.config.Rotation[] {
                                        com.hypixel.hytale.server.core.asset.type.blocktype.config.Rotation.None,
                                        com.hypixel.hytale.server.core.asset.type.blocktype.config.Rotation.Ninety,
                                        com.hypixel.hytale.server.core.asset.type.blocktype.config.Rotation.OneEighty,
                                        com.hypixel.hytale.server.core.asset.type.blocktype.config.Rotation.TwoSeventy
                                }[a[3]]);
                garrisonLandmark(world, lc, lbuf, lrot);
            }
            default -> { }
        }
    }

    /** Saves the queue atomically (temp file + move). */
    private void saveDecoQueue() {
        try {
            // Copies the queue into a list so Gson writes a snapshot. eligibleAt is saved but
            // replaced when the file is read back.
            java.util.List<DecoJob> jobs = new java.util.ArrayList<>(decoQueue);
            Path p = Path.of(DECO_FILE);
            Files.createDirectories(p.getParent());
            Path tmp = p.resolveSibling(p.getFileName() + ".tmp");
            Files.writeString(tmp, new Gson().toJson(jobs));
            Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) { logErr("saveDecoQueue failed", e); }
    }

    private void loadDecoQueue() {
        try {
            Path p = Path.of(DECO_FILE);
            if (!Files.exists(p)) return;
            // The TypeToken keeps the List<DecoJob> element type for Gson.
            java.lang.reflect.Type ty = new TypeToken<java.util.List<DecoJob>>(){}.getType();
            java.util.List<DecoJob> jobs = new Gson().fromJson(Files.readString(p), ty);
            // Every restored job becomes eligible three seconds after loading, whatever its saved
            // deadline was. Null entries and entries without a type or args are dropped.
            long grace = System.currentTimeMillis() + 3000;
            if (jobs != null) {
                for (DecoJob j : jobs) {
                    if (j == null || j.type == null || j.a == null) continue;
                    j.eligibleAt = grace;
                    decoQueue.add(j);
                }
            }
            // The file is deleted after a successful read, so jobs are restored only once. stop()
            // writes a new file if jobs remain.
            Files.delete(p);
            if (!decoQueue.isEmpty()) log("deco queue restored: " + decoQueue.size() + " jobs");
        } catch (Exception e) { logErr("loadDecoQueue failed", e); }
    }

    /**
     * Runs on the world thread until the time budget is spent or no job is eligible. Each round
     * scans the whole queue: with players present, the job nearest any of them by squared distance
     * wins; with nobody in this world, the earliest eligibleAt wins.
     */
    private void drainDeco(World world) {
        try {
            // now is fixed at the start, so jobs that become eligible during this drain wait for
            // the next one.
            long now = System.currentTimeMillis();
            // Player positions in this world, for nearest-first ordering.
            java.util.List<double[]> refs = new java.util.ArrayList<>();
            // Only players with a valid entity ref in this world contribute positions.
            for (com.hypixel.hytale.server.core.universe.PlayerRef p :
                    com.hypixel.hytale.server.core.universe.Universe.get().getPlayers()) {
                try {
                    var ref = world.getEntityRef(p.getUuid());
                    if (ref == null || !ref.isValid()) continue;
                    var tc = world.getEntityStore().getStore()
                            .getComponent(ref, com.hypixel.hytale.server.core.modules.entity.component.TransformComponent.getComponentType());
                    if (tc != null) refs.add(new double[] {tc.getPosition().x(), tc.getPosition().z()});
                } catch (Exception ignored) {}
            }
            long started = System.nanoTime();
            long budget = decoBudgetNanos(decoQueue.size(), refs.size());
            while (System.nanoTime() - started < budget) {
                // Among eligible jobs pick the one closest to any player
                // (oldest first when nobody is online).
                DecoJob best = null; long bestScore = Long.MAX_VALUE;
                for (DecoJob j : decoQueue) {
                    if (j.eligibleAt > now) continue;
                    long s;
                    if (refs.isEmpty()) s = j.eligibleAt;
                    else {
                        s = Long.MAX_VALUE;
                        for (double[] r : refs) {
                            long dx = (long) (r[0] - j.wx), dz = (long) (r[1] - j.wz);
                            s = Math.min(s, dx * dx + dz * dz);
                        }
                    }
                    if (s < bestScore) { bestScore = s; best = j; }
                }
                if (best == null) return;
                // The job is removed before it runs, so one that throws is logged and dropped
                // rather than retried.
                decoQueue.remove(best);
                try { runDecoJob(world, best); } catch (Exception e) { logErr("deco job failed: " + best.type, e); }
            }
        } catch (Exception e) { logErr("drainDeco failed", e); }
        finally { decoDraining.set(false); }
    }

    // ===== Lifecycle =====

    void start() {
        // One daemon thread drives both timers. It runs ensurePatched itself and hands block work
        // to the world thread through execute.
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "FenmenexNether-Patcher");
            t.setDaemon(true);
            return t;
        });

        // Restore jobs saved at the last stop.
        loadDecoQueue();
        // Decoration drain every 50 ms on the world thread.
        scheduler.scheduleAtFixedRate(() -> {
            try {
                if (decoQueue.isEmpty()) return;
                World w = com.hypixel.hytale.server.core.universe.Universe.get().getWorld(WORLD_NAME);
                if (w == null) return;
                // compareAndSet claims the drain flag. If execute throws, the flag is released
                // here because drainDeco will not run to clear it.
                if (decoDraining.compareAndSet(false, true)) {
                    try { w.execute(() -> drainDeco(w)); }
                    catch (Exception e) { decoDraining.set(false); }
                }
            } catch (Exception ignored) {}
        }, 50, 50, TimeUnit.MILLISECONDS);

        // First runs after 1 ms, then every 500 ms. Each run keeps the generator patched, applies
        // the spawn provider and time lock once per world name, and retries the spawn scan until
        // spawnHeightFixed is set.
        scheduler.scheduleAtFixedRate(() -> {
            try {
                World world = com.hypixel.hytale.server.core.universe.Universe.get().getWorld(WORLD_NAME);
                if (world == null) return;

                // Keep the generator patched; spawn provider and time lock are applied once.
                if (ensurePatched(world) && biomeApplied.add(WORLD_NAME)) {
                    applySpawnProvider(world);
                    applyTimeLock(world);
                }
                ensureSpawnHeight(world);
            } catch (Exception e) {
                logErr("scheduler tick failed", e);
            }
        }, 1, 500, TimeUnit.MILLISECONDS);
    }

    /**
     * shutdownNow stops both timers, but a drain already queued on the world thread may still run.
     * Remaining jobs go to the deco file, and clearing both sets makes the next start patch and
     * apply again.
     */
    void stop() {
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
        // Persist pending jobs so the next start resumes them.
        if (!decoQueue.isEmpty()) saveDecoQueue();
        biomeApplied.clear();
        patchedGeneratorHashes.clear();
    }

    /**
     * World names whose spawn provider and time lock have been applied since the last start.
     */
    private final Set<String> biomeApplied = ConcurrentHashMap.newKeySet();
    /**
     * Identity hash codes of generators already patched.
     */
    private final Set<Integer> patchedGeneratorHashes = ConcurrentHashMap.newKeySet();
    /**
     * Held while patchGenerator runs.
     */
    private final AtomicBoolean patching = new AtomicBoolean(false);
    private ScheduledExecutorService scheduler;

    private volatile java.util.List<String> treePrefabs;

    /** Burnt and burning tree prefabs that exist in the asset packs, cached. */
    private java.util.List<String> treePrefabs() {
        // Same pattern as structurePrefabs, with counts 20, 15, 15 and 6, so at most 56 names.
        java.util.List<String> cached = treePrefabs;
        if (cached != null) return cached;
        java.util.List<String> pool = new java.util.ArrayList<>();
        String[][] fams = {
            {"Trees/Burnt/Stage_1/Burnt_Stage1_%03d", "20"},
            {"Trees/Burnt/Stage_2/Burnt_Stage2_%03d", "15"},
            {"Trees/Burnt/Stage_3/Burnt_Stage3_%03d", "15"},
            {"Trees/Fire_Burning/Stage_3/Fire_Burning_Stage3_%03d", "6"},
        };
        for (String[] f : fams) {
            int count = Integer.parseInt(f[1]);
            for (int i = 1; i <= count; i++) {
                String name = String.format(f[0], i);
                if (resolvePackPrefab(name) != null) pool.add(name);
            }
        }
        log("tree prefab pool: " + pool.size() + " prefabs");
        treePrefabs = pool;
        return pool;
    }

    /** Finds a prefab file in the asset packs, or null. */
    private java.nio.file.Path resolvePackPrefab(String name) {
        // Checks each asset pack's prefab directory in the order PrefabStore returns them. The
        // first regular file named name + ".prefab.json" wins.
        for (PrefabStore.AssetPackPrefabPath ap : PrefabStore.get().getAllAssetPrefabPaths()) {
            java.nio.file.Path p = ap.prefabsPath().resolve(name + ".prefab.json");
            if (Files.isRegularFile(p)) return p;
        }
        return null;
    }

    private void raiseCeilingColumns(World world, int centerX, int centerZ) {
    }

    /**
     * Only sends a message: a refusal outside this world, a notice inside it. It does not use x or
     * z and changes no blocks.
     */
    void relightArea(World world, CommandContext context, int x, int z) {
        if (!isNetherWorld(world.getName())) {
            context.sendMessage(Message.raw("Only works in the limbo world."));
            return;
        }
        context.sendMessage(Message.raw("Since 6.0.0 the ceiling is light-transparent and the engine computes the sky line itself. Old chunks are converted when they (re)load: leave Limbo for a few minutes and come back."));
    }

    /** Rescans ceiling columns when a block at or above y160 is broken, once now and once 150 ms later. */
    public class CeilingDigSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {
        /**
         * Ignores cancelled events and breaks below y160 or in other worlds. For the rest it calls
         * raiseCeilingColumns for that column at once and again 150 ms later on the world thread.
         */
        public CeilingDigSystem() { super(BreakBlockEvent.class); }
        @Override
        public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Override @Nonnull
        public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.<EntityStore>lastSet(); }
        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> cmds,
                           @Nonnull BreakBlockEvent event) {
            try {
                if (event.isCancelled()) return;
                Vector3i pos = event.getTargetBlock();
                if (pos == null || pos.y < SKY_SCAN_Y) return;
                // The world comes from the command buffer's external data, which is the
                // EntityStore the event belongs to.
                World world = ((EntityStore) cmds.getExternalData()).getWorld();
                if (world == null || !isNetherWorld(world.getName())) return;
                raiseCeilingColumns(world, pos.x, pos.z);
                final int bx = pos.x, bz = pos.z;
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> world.execute(() -> {
                    try { raiseCeilingColumns(world, bx, bz); }
                    catch (Exception e) { logErr("deferred ceiling rescan failed", e); }
                }), 150, TimeUnit.MILLISECONDS);
            } catch (Exception e) { logErr("CeilingDigSystem failed", e); }
        }
    }

    /** Rescans ceiling columns when a block at or above y160 is damaged. */
    public class CeilingDamageSystem extends EntityEventSystem<EntityStore, DamageBlockEvent> {
        /**
         * Applies the same filtering as CeilingDigSystem to block damage. It calls
         * raiseCeilingColumns once, with no deferred second call.
         */
        public CeilingDamageSystem() { super(DamageBlockEvent.class); }
        @Override
        public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Override @Nonnull
        public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.<EntityStore>lastSet(); }
        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> cmds,
                           @Nonnull DamageBlockEvent event) {
            try {
                if (event.isCancelled()) return;
                Vector3i pos = event.getTargetBlock();
                if (pos == null || pos.y < SKY_SCAN_Y) return;
                World world = ((EntityStore) cmds.getExternalData()).getWorld();
                if (world == null || !isNetherWorld(world.getName())) return;
                raiseCeilingColumns(world, pos.x, pos.z);
            } catch (Exception e) { logErr("CeilingDamageSystem failed", e); }
        }
    }

}
