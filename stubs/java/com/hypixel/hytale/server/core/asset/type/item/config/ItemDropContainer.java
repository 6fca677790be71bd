// Stand-in for the game server's drop container type (not the real server): each drop is rolled
// against its chance.
package com.hypixel.hytale.server.core.asset.type.item.config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleSupplier;

public final class ItemDropContainer {
    List<ItemDrop> drops = new ArrayList<>();

    public void populateDrops(List<ItemDrop> out, DoubleSupplier random, String dropListId) {
        for (ItemDrop d : drops) if (random.getAsDouble() < d.chance) out.add(d);
    }
}
