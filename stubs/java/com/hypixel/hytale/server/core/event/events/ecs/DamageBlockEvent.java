// Stand-in for the game server's type DamageBlockEvent (not the real server): a hit on a block.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.component.system.EcsEvent;

import org.joml.Vector3i;

public final class DamageBlockEvent extends EcsEvent {
    private final Vector3i targetBlock;

    public DamageBlockEvent(Vector3i targetBlock) { this.targetBlock = targetBlock; }

    public Vector3i getTargetBlock() { return targetBlock; }
}
