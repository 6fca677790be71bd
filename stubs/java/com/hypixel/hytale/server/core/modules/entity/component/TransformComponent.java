// Stand-in for the game server's type TransformComponent (not the real server).
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

public final class TransformComponent {
    private static final ComponentType<EntityStore, TransformComponent> TYPE = new ComponentType<>();

    private volatile Vector3d position;
    private volatile Rotation3f rotation;

    public TransformComponent(Vector3d position, Rotation3f rotation) { this.position = position; this.rotation = rotation; }

    public static ComponentType<EntityStore, TransformComponent> getComponentType() { return TYPE; }

    public Vector3d getPosition() { return position; }

    public void setPosition(Vector3d position) { this.position = position; }

    public Rotation3f getRotation() { return rotation; }

    /** Host side. */
    public void setRotation(Rotation3f rotation) { this.rotation = rotation; }
}
