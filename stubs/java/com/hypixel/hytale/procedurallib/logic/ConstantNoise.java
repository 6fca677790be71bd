// Stand-in for the game server's type ConstantNoise (not the real server).
package com.hypixel.hytale.procedurallib.logic;

import com.hypixel.hytale.procedurallib.NoiseFunction;

public final class ConstantNoise implements NoiseFunction {
    private final double value;

    public ConstantNoise(double value) { this.value = value; }

    @Override
    public double get(int seed, double x, double y, double z) { return value; }
}
