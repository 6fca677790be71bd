// Stand-in for the game server's type SimplexNoise (not the real server): hands on to the jnoise
// library's simplex noise, seeded by the seed and the offset seed together.
package com.hypixel.hytale.procedurallib.logic;

import de.articdive.jnoise.generators.noisegen.opensimplex.FastSimplexNoiseGenerator;

public final class SimplexNoise {
    public static final SimplexNoise INSTANCE = new SimplexNoise();

    private final FastSimplexNoiseGenerator noise = FastSimplexNoiseGenerator.newBuilder().build();

    private SimplexNoise() {}

    /** Noise in about -1..1. */
    public double get(int seed, int offsetSeed, double x, double y, double z) {
        return noise.evaluateNoise(x, y, z, ((long) seed << 32) ^ (offsetSeed & 0xFFFFFFFFL));
    }
}
