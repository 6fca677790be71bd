// Stand-in for the game server's type CoverContainer (not the real server): the surface cover of a
// biome. The stand-in's biomes have none, so its entries hold nothing.
package com.hypixel.hytale.server.worldgen.container;

public final class CoverContainer {
    private final CoverContainerEntry[] entries;

    public CoverContainer(CoverContainerEntry[] entries) { this.entries = entries; }

    public static final class CoverContainerEntry {
    }
}
