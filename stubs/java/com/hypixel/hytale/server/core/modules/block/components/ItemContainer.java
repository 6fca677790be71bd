// Stand-in for the game server's item container type (not the real server).
package com.hypixel.hytale.server.core.modules.block.components;

import com.hypixel.hytale.server.core.inventory.ItemStack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ItemContainer {
    private final List<ItemStack> items = new CopyOnWriteArrayList<>();

    public void addItemStack(ItemStack stack) { items.add(stack); }

    @Override
    public String toString() { return items.toString(); }
}
