// Stand-in for the game server's type AddWorldEvent (not the real server): a world was loaded.
package com.hypixel.hytale.server.core.universe.world.events;

import com.hypixel.hytale.server.core.universe.world.World;

public final class AddWorldEvent {
    private final World world;

    public AddWorldEvent(World world) { this.world = world; }

    public World getWorld() { return world; }
}
