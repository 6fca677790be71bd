// Stand-in for the game server's world generator (not the real server). It is built as the real one
// is laid out for reflection (zonePatternProvider -> zones -> caveGenerator()/biomePatternGenerator()
// -> biomes) and generates from the biome's fields: a cell is solid where the heightmap
// interpreter's threshold is above the heightmap noise, solid cells take the layer container's
// block, the water container fills its fluids, and the environment container names each column's
// environment. The one default biome makes a plain walkable overworld, ground top at y 63.
package com.hypixel.hytale.server.worldgen;

import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.procedurallib.condition.IHeightThresholdInterpreter;
import com.hypixel.hytale.procedurallib.logic.ConstantNoise;
import com.hypixel.hytale.procedurallib.property.SingleNoiseProperty;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.environment.config.Environment;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.heightmap.HeightmapColumn;
import com.hypixel.hytale.server.core.universe.world.chunk.heightmap.TreeHeightmap;
import com.hypixel.hytale.server.core.universe.world.worldgen.IWorldGen;
import com.hypixel.hytale.server.worldgen.cave.CaveType;
import com.hypixel.hytale.server.worldgen.container.CoverContainer;
import com.hypixel.hytale.server.worldgen.container.EnvironmentContainer;
import com.hypixel.hytale.server.worldgen.container.LayerContainer;
import com.hypixel.hytale.server.worldgen.container.PrefabContainer;
import com.hypixel.hytale.server.worldgen.container.WaterContainer;

import org.joml.Vector3d;

import java.util.UUID;

/**
 * generate walks each of a chunk's 32 by 32 columns from the interpreter's highest non-zero y down
 * to 0. The first solid cell it meets is the column top, which takes the layer container's top
 * block. That y, or 0 for a column with no solid cell, goes to the heightmap. Water and
 * environment are filled per column after the blocks. biomeAt ignores its coordinates and always
 * returns the single biome.
 */
public final class ChunkGenerator implements IWorldGen {
    private static final int GROUND_TOP = 63;

    private final int seed;
    private final ZonePatternProvider zonePatternProvider;

    public ChunkGenerator(int seed) {
        this.seed = seed;
        Biome plain = new Biome();
        plain.heightmapInterpreter = new FlatInterpreter();
        plain.heightmapNoise = new SingleNoiseProperty(new ConstantNoise(0.5));
        plain.layerContainer = new LayerContainer(BlockType.getAssetMap().getIndex("Rock_Stone"),
                BlockType.getAssetMap().getIndex("Soil_Grass"), new LayerContainer.StaticLayer[0], new LayerContainer.DynamicLayer[0]);
        plain.waterContainer = new WaterContainer(new WaterContainer.Entry[0]);
        plain.coverContainer = new CoverContainer(new CoverContainer.CoverContainerEntry[0]);
        plain.environmentContainer = new EnvironmentContainer(Environment.getAssetMap().getIndex("Env_Default"),
                EnvironmentContainer.EnvironmentContainerEntry.EMPTY_ARRAY);
        zonePatternProvider = new ZonePatternProvider(new Zone[] {new Zone(new BiomePatternGenerator(new Biome[] {plain}))});
    }

    private Biome biomeAt(int x, int z) { return zonePatternProvider.zones[0].biomePatternGenerator.biomes[0]; }

    private static boolean solid(Biome b, int seed, int x, int y, int z) {
        IHeightThresholdInterpreter it = b.heightmapInterpreter;
        // With FlatInterpreter, y 63 and below gives threshold 1 and y 64 and above gives 0.
        // Against the constant noise of 0.5, cells 0 to 63 are solid, so getSpawnPoint stops at y
        // 63 and returns y 64.
        float threshold = y < it.getLowestNonOne() ? 1f : y > it.getHighestNonZero() ? 0f : it.getThreshold(seed, x, z, y);
        return threshold > b.heightmapNoise.get(seed, x, y, z);
    }

    @Override
    public WorldChunk generate(World world, int chunkX, int chunkZ) {
        WorldChunk chunk = new WorldChunk(chunkX, chunkZ);
        TreeHeightmap heights = new TreeHeightmap();
        for (int lx = 0; lx < 32; lx++) {
            for (int lz = 0; lz < 32; lz++) {
                int x = (chunkX << 5) + lx, z = (chunkZ << 5) + lz;
                Biome b = biomeAt(x, z);
                int top = -1;
                boolean above = false;
                for (int y = Math.min(WorldChunk.HEIGHT - 1, b.heightmapInterpreter.getHighestNonZero()); y >= 0; y--) {
                    boolean here = solid(b, seed, x, y, z);
                    if (here) chunk.setBlock(x, y, z, b.layerContainer.blockAt(!above), 0);
                    if (here && top < 0) top = y;
                    above = here;
                }
                b.waterContainer.fill(chunk, seed, x, z);
                chunk.setEnvironment(x, z, b.environmentContainer.getEnvironmentAt(x, Math.max(top, 0), z));
                heights.set(lx, lz, Math.max(top, 0));
            }
        }
        chunk.getHolder().getComponent(HeightmapColumn.getComponentType()).setHeightmap(heights);
        return chunk;
    }

    /** Above the highest solid cell of column 0, 0. */
    @Override
    public Transform getSpawnPoint(World world, UUID player) {
        Biome b = biomeAt(0, 0);
        int y = Math.min(WorldChunk.HEIGHT - 1, b.heightmapInterpreter.getHighestNonZero());
        while (y > 0 && !solid(b, seed, 0, y, 0)) y--;
        return new Transform(new Vector3d(0.5, y + 1, 0.5), new Rotation3f(0, 0, 0));
    }

    /** Solid up to GROUND_TOP. */
    private static final class FlatInterpreter implements IHeightThresholdInterpreter {
        public int getLowestNonOne() { return GROUND_TOP + 1; }

        public int getHighestNonZero() { return GROUND_TOP; }

        public int getLength() { return WorldChunk.HEIGHT; }

        public double getContext(int seed, double x, double z) { return 0; }

        public float getThreshold(int seed, double x, double z, int y) { return y <= GROUND_TOP ? 1f : 0f; }
    }

    public static final class ZonePatternProvider {
        private final Zone[] zones;

        ZonePatternProvider(Zone[] zones) { this.zones = zones; }
    }

    public static final class Zone {
        private final CaveGenerator caveGenerator = new CaveGenerator();
        private final BiomePatternGenerator biomePatternGenerator;

        Zone(BiomePatternGenerator biomePatternGenerator) { this.biomePatternGenerator = biomePatternGenerator; }

        public CaveGenerator caveGenerator() { return caveGenerator; }

        public BiomePatternGenerator biomePatternGenerator() { return biomePatternGenerator; }
    }

    public static final class CaveGenerator {
        private CaveType[] caveTypes = new CaveType[0];
    }

    public static final class BiomePatternGenerator {
        private final Biome[] biomes;

        BiomePatternGenerator(Biome[] biomes) { this.biomes = biomes; }
    }

    public static final class Biome {
        private IHeightThresholdInterpreter heightmapInterpreter;
        private SingleNoiseProperty heightmapNoise;
        private LayerContainer layerContainer;
        private WaterContainer waterContainer;
        private CoverContainer coverContainer;
        private PrefabContainer prefabContainer;
        private EnvironmentContainer environmentContainer;
    }
}
