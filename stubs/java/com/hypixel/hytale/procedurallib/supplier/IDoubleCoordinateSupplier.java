// Stand-in for the game server's type IDoubleCoordinateSupplier (not the real server).
package com.hypixel.hytale.procedurallib.supplier;

public interface IDoubleCoordinateSupplier {
    double get(int seed, double x, double z);

    double get(int seed, double x, double y, double z);
}
