// Stand-in for the game server's type PlayerRef (not the real server): a connected player; chat
// sent to it is printed as "[chat] ...".
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

public final class PlayerRef {
    private static final ComponentType<EntityStore, PlayerRef> TYPE = new ComponentType<>();

    private final UUID uuid;
    private final String username;
    private volatile World world;

    public PlayerRef(UUID uuid, String username) { this.uuid = uuid; this.username = username; }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() { return TYPE; }

    public UUID getUuid() { return uuid; }

    public void sendMessage(Message message) { System.out.println("[chat] " + message); }

    /** Host side. */
    public String getUsername() { return username; }

    /** Host side: the world the player is in. */
    public World getWorld() { return world; }

    /** Host side. */
    public void setWorld(World world) { this.world = world; }
}
