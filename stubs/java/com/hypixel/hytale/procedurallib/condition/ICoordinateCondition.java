// Stand-in for the game server's type ICoordinateCondition (not the real server).
package com.hypixel.hytale.procedurallib.condition;

public interface ICoordinateCondition {
    boolean eval(int seed, int x, int z);

    boolean eval(int seed, int x, int y, int z);
}
