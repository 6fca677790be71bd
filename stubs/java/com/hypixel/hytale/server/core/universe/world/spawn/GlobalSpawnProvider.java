// Stand-in for the game server's type GlobalSpawnProvider (not the real server): one spawn for all.
package com.hypixel.hytale.server.core.universe.world.spawn;

import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.UUID;

public final class GlobalSpawnProvider implements ISpawnProvider {
    private final Transform transform;

    public GlobalSpawnProvider(Transform transform) { this.transform = transform; }

    @Override
    public Transform getSpawnPoint(World world, UUID player) { return transform; }
}
