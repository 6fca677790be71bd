// Stand-in for the game server's type MarkedEntitySupport (not the real server): the entities a
// creature has marked as targets. The host's "mark" line fills a slot.
package com.hypixel.hytale.server.npc.role.support;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class MarkedEntitySupport {
    private static final ComponentType<EntityStore, MarkedEntitySupport> TYPE = new ComponentType<>();

    @SuppressWarnings("unchecked")
    private final Ref<EntityStore>[] slots = new Ref[1];

    public static ComponentType<EntityStore, MarkedEntitySupport> getComponentType() { return TYPE; }

    public int getMarkedEntitySlotCount() { return slots.length; }

    public Ref<EntityStore> getMarkedEntityRef(int slot) { return slots[slot]; }

    /** Host side. */
    public void setMarkedEntityRef(int slot, Ref<EntityStore> target) { slots[slot] = target; }
}
