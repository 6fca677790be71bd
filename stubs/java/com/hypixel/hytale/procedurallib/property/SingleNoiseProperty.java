// Stand-in for the game server's type SingleNoiseProperty (not the real server).
package com.hypixel.hytale.procedurallib.property;

import com.hypixel.hytale.procedurallib.NoiseFunction;

public final class SingleNoiseProperty {
    private final NoiseFunction function;

    public SingleNoiseProperty(NoiseFunction function) { this.function = function; }

    /** Host side: read by the generator. */
    public double get(int seed, double x, double y, double z) { return function.get(seed, x, y, z); }
}
