// Stand-in for the game server's type EntityEventSystem (not the real server): handles one kind of
// event raised by an entity; the host calls handle with that entity at index 0 of the chunk.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;

import java.util.Set;

import javax.annotation.Nonnull;

public abstract class EntityEventSystem<S, E extends EcsEvent> implements ISystem<S> {
    private final Class<E> eventType;

    protected EntityEventSystem(Class<E> eventType) { this.eventType = eventType; }

    /** Host side. */
    public Class<E> getEventType() { return eventType; }

    @Nonnull
    public Set<Dependency<S>> getDependencies() { return Set.of(); }

    public abstract void handle(int index, @Nonnull ArchetypeChunk<S> chunk, @Nonnull Store<S> store,
                                @Nonnull CommandBuffer<S> cb, @Nonnull E event);
}
