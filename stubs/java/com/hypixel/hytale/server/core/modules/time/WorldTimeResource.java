// Stand-in for the game server's type WorldTimeResource (not the real server): the day time of a
// world, 0..1, which advances each tick unless game time is paused.
package com.hypixel.hytale.server.core.modules.time;

import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class WorldTimeResource {
    private static final ResourceType<EntityStore, WorldTimeResource> TYPE = new ResourceType<>(s -> new WorldTimeResource());

    private volatile double dayTime = 0.25;

    public static ResourceType<EntityStore, WorldTimeResource> getResourceType() { return TYPE; }

    public void setDayTime(double dayTime, World world, Store<EntityStore> store) { this.dayTime = dayTime; }

    /** Host side. */
    public double getDayTime() { return dayTime; }

    /** Host side: one tick of game time; a day lasts 20 minutes. */
    public void advance(double seconds) { dayTime = (dayTime + seconds / 1200.0) % 1.0; }
}
