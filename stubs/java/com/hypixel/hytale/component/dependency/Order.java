// Stand-in for the game server's type Order (not the real server).
package com.hypixel.hytale.component.dependency;

public enum Order { BEFORE, AFTER }
