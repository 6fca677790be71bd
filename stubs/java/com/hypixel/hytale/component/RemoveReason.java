// Stand-in for the game server's type: why an entity is removed (not the real server).
package com.hypixel.hytale.component;

public enum RemoveReason { REMOVE }
