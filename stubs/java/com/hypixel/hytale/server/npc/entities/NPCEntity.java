// Stand-in for the game server's type NPCEntity (not the real server): a creature's role.
package com.hypixel.hytale.server.npc.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.role.Role;

import org.joml.Vector3d;

public final class NPCEntity {
    private static final ComponentType<EntityStore, NPCEntity> TYPE = new ComponentType<>();

    private final String roleName;
    private final Role role;
    private volatile Vector3d leashPoint;

    public NPCEntity(String roleName, Role role) { this.roleName = roleName; this.role = role; }

    public static ComponentType<EntityStore, NPCEntity> getComponentType() { return TYPE; }

    public String getRoleName() { return roleName; }

    public Role getRole() { return role; }

    /** Remembers the point the creature is leashed to. */
    public void saveLeashInformation(Vector3d position, Rotation3f rotation) { leashPoint = new Vector3d(position); }

    /** Host side. */
    public Vector3d getLeashPoint() { return leashPoint; }
}
