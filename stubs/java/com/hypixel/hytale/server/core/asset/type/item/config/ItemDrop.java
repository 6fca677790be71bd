// Stand-in for the game server's type ItemDrop (not the real server): an item, a chance and a
// quantity range.
package com.hypixel.hytale.server.core.asset.type.item.config;

import java.util.Random;

public final class ItemDrop {
    String itemId;
    double chance = 1.0;
    int min = 1, max = 1;

    public int getRandomQuantity(Random random) { return min + random.nextInt(max - min + 1); }

    public String getItemId() { return itemId; }
}
