// Stand-in for the game server's type IHeightThresholdInterpreter (not the real server): the
// density of a column at each height, which the generator compares with the heightmap noise.
package com.hypixel.hytale.procedurallib.condition;

public interface IHeightThresholdInterpreter {
    /** Below this height the threshold is 1. */
    int getLowestNonOne();

    /** Above this height the threshold is 0. */
    int getHighestNonZero();

    int getLength();

    double getContext(int seed, double x, double z);

    float getThreshold(int seed, double x, double z, int y);
}
