// Stand-in for the game server's system group type (not the real server).
package com.hypixel.hytale.component;

public final class SystemGroup<S> {
}
