// Stand-in for the game server's type NoiseFunction (not the real server).
package com.hypixel.hytale.procedurallib;

public interface NoiseFunction {
    double get(int seed, double x, double y, double z);
}
