// Stand-in for the game server's type: why entities are added (not the real server).
package com.hypixel.hytale.component;

public enum AddReason { SPAWN }
