// Stand-in for the game server's type BreakBlockEvent (not the real server).
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.component.system.EcsEvent;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;

import org.joml.Vector3i;

public final class BreakBlockEvent extends EcsEvent {
    private final Vector3i targetBlock;
    private final BlockType blockType;

    public BreakBlockEvent(Vector3i targetBlock, BlockType blockType) { this.targetBlock = targetBlock; this.blockType = blockType; }

    public Vector3i getTargetBlock() { return targetBlock; }

    public BlockType getBlockType() { return blockType; }
}
