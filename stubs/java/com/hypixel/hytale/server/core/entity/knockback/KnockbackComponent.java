// Stand-in for the game server's type KnockbackComponent (not the real server): a velocity change
// that the host applies and reports at the next tick.
package com.hypixel.hytale.server.core.entity.knockback;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.ChangeVelocityType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

public final class KnockbackComponent {
    private static final ComponentType<EntityStore, KnockbackComponent> TYPE = new ComponentType<>();

    private Vector3d velocity = new Vector3d();
    private ChangeVelocityType velocityType;
    private float duration;

    public static ComponentType<EntityStore, KnockbackComponent> getComponentType() { return TYPE; }

    public void setVelocity(Vector3d velocity) { this.velocity = velocity; }

    public void setVelocityType(ChangeVelocityType type) { this.velocityType = type; }

    public void setDuration(float duration) { this.duration = duration; }

    @Override
    public String toString() {
        return "velocity (" + velocity.x() + ", " + velocity.y() + ", " + velocity.z() + ") " + velocityType + " for " + duration + " s";
    }
}
