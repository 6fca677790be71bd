// Stand-in for the game server's type EnvironmentContainer (not the real server): the environment
// of each position of a biome; the stand-in answers its default everywhere.
package com.hypixel.hytale.server.worldgen.container;

public class EnvironmentContainer {
    private final Integer defaultEnvironment;
    private final EnvironmentContainerEntry[] entries;

    public EnvironmentContainer(Integer defaultEnvironment, EnvironmentContainerEntry[] entries) {
        this.defaultEnvironment = defaultEnvironment;
        this.entries = entries;
    }

    public int getEnvironmentAt(int x, int y, int z) { return defaultEnvironment == null ? 0 : defaultEnvironment; }

    public static final class EnvironmentContainerEntry {
        public static final EnvironmentContainerEntry[] EMPTY_ARRAY = new EnvironmentContainerEntry[0];
    }
}
