// Stand-in for the game server's type PrefabContainer (not the real server): the prefabs a biome
// scatters. The stand-in's biomes scatter none, so its entries hold nothing.
package com.hypixel.hytale.server.worldgen.container;

public final class PrefabContainer {
    private final PrefabContainerEntry[] entries;

    private PrefabContainer(PrefabContainerEntry[] entries) { this.entries = entries; }

    public static final class PrefabContainerEntry {
    }
}
