// Stand-in for the game server's type MaterialQuantity (not the real server): an item or resource
// and a count.
package com.hypixel.hytale.server.core.inventory;

public final class MaterialQuantity {
    private final String itemId;
    private final String resourceTypeId;
    private final String tag;
    private final int quantity;
    private final Object metadata;

    public MaterialQuantity(String itemId, String resourceTypeId, String tag, int quantity, Object metadata) {
        this.itemId = itemId;
        this.resourceTypeId = resourceTypeId;
        this.tag = tag;
        this.quantity = quantity;
        this.metadata = metadata;
    }

    @Override
    public String toString() { return itemId + " x" + quantity; }
}
