// Stand-in for the game server's type PlaceBlockEvent (not the real server).
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.component.system.EcsEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;

import org.joml.Vector3i;

public final class PlaceBlockEvent extends EcsEvent {
    private final ItemStack itemInHand;
    private final Vector3i targetBlock;

    public PlaceBlockEvent(ItemStack itemInHand, Vector3i targetBlock) { this.itemInHand = itemInHand; this.targetBlock = targetBlock; }

    public ItemStack getItemInHand() { return itemInHand; }

    public Vector3i getTargetBlock() { return targetBlock; }
}
