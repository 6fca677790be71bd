// Stand-in for the game server's type LayerContainer (not the real server): the block solid cells
// of a biome are made of, and the block on top of each column (0 = the same block).
package com.hypixel.hytale.server.worldgen.container;

public final class LayerContainer {
    private final int filling;
    private final int top;
    private final StaticLayer[] staticLayers;
    private final DynamicLayer[] dynamicLayers;

    public LayerContainer(int filling, int top, StaticLayer[] staticLayers, DynamicLayer[] dynamicLayers) {
        this.filling = filling;
        this.top = top;
        this.staticLayers = staticLayers;
        this.dynamicLayers = dynamicLayers;
    }

    /** Host side. */
    public int blockAt(boolean columnTop) { return columnTop && top != 0 ? top : filling; }

    public static final class StaticLayer {
    }

    public static final class DynamicLayer {
    }
}
