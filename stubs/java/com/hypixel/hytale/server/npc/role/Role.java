// Stand-in for the game server's NPC role type (not the real server): a role's drop list and
// whether its death items were already dropped.
package com.hypixel.hytale.server.npc.role;

public final class Role {
    private final String dropListId;
    private volatile boolean deathItemsDropped;

    public Role(String dropListId) { this.dropListId = dropListId; }

    public boolean hasDroppedDeathItems() { return deathItemsDropped; }

    public String getDropListId() { return dropListId; }

    public void setDeathItemsDropped() { deathItemsDropped = true; }
}
