// Stand-in for the game server's type SpatialResource (not the real server): positions of entities.
package com.hypixel.hytale.component.spatial;

public final class SpatialResource<T, S> {
    private final SpatialStructure<T> structure;

    public SpatialResource(SpatialStructure<T> structure) { this.structure = structure; }

    public SpatialStructure<T> getSpatialStructure() { return structure; }
}
