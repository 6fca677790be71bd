// Stand-in for the game server's type ArchetypeChunk (not the real server): entities visited together.
package com.hypixel.hytale.component;

import java.util.List;

public final class ArchetypeChunk<S> {
    private final List<Ref<S>> refs;

    public ArchetypeChunk(List<Ref<S>> refs) { this.refs = refs; }

    public <T> T getComponent(int index, ComponentType<S, T> type) {
        Ref<S> ref = refs.get(index);
        return ref.getStore().getComponent(ref, type);
    }

    public Ref<S> getReferenceTo(int index) { return refs.get(index); }
}
