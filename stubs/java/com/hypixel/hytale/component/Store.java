// Stand-in for the game server's type Store (not the real server): the entities of one world (or
// the chunk sections of one world), each a map of components.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

public final class Store<S> {
    private final S externalData;
    private final Map<Ref<S>, Map<ComponentType<S, ?>, Object>> entities =
            java.util.Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<ResourceType<S, ?>, Object> resources = new ConcurrentHashMap<>();

    public Store(S externalData) { this.externalData = externalData; }

    public S getExternalData() { return externalData; }

    boolean contains(Ref<S> ref) { return entities.containsKey(ref); }

    @SuppressWarnings("unchecked")
    public <T> T getComponent(Ref<S> ref, ComponentType<S, T> type) {
        Map<ComponentType<S, ?>, Object> c = entities.get(ref);
        return c == null ? null : (T) c.get(type);
    }

    public <T> void putComponent(Ref<S> ref, ComponentType<S, T> type, T value) {
        Map<ComponentType<S, ?>, Object> c = entities.get(ref);
        if (c == null) throw new IllegalStateException("entity is gone");
        c.put(type, value);
    }

    public <T> void addComponent(Ref<S> ref, ComponentType<S, T> type, T value) {
        putComponent(ref, type, value);
    }

    /** Host side. */
    @SuppressWarnings("unchecked")
    public <T> T removeComponent(Ref<S> ref, ComponentType<S, T> type) {
        Map<ComponentType<S, ?>, Object> c = entities.get(ref);
        return c == null ? null : (T) c.remove(type);
    }

    public void removeEntity(Ref<S> ref, RemoveReason reason) {
        if (entities.remove(ref) == null) throw new IllegalStateException("entity is gone");
    }

    /** Host side: moves a holder's components into a new entity. */
    public Ref<S> addEntity(Holder<S> holder) {
        Ref<S> ref = new Ref<>(this);
        entities.put(ref, new ConcurrentHashMap<>(holder.components));
        return ref;
    }

    /** Host side: takes an entity out of the store, its components in a holder. */
    public Holder<S> takeEntity(Ref<S> ref) {
        Map<ComponentType<S, ?>, Object> c = entities.remove(ref);
        if (c == null) return null;
        Holder<S> h = new Holder<>();
        h.components.putAll(c);
        return h;
    }

    /** Host side. */
    public boolean matches(Query<S> query, Ref<S> ref) {
        Map<ComponentType<S, ?>, Object> c = entities.get(ref);
        return c != null && query.test(c);
    }

    public void addEntities(Holder<S>[] holders, AddReason reason) {
        for (Holder<S> h : holders) addEntity(h);
    }

    @SuppressWarnings("unchecked")
    public <R> R getResource(ResourceType<S, R> type) {
        return (R) resources.computeIfAbsent(type, t -> type.factory.apply(this));
    }

    /** Host side: the live entities that a query matches, in the order they were added. */
    public List<Ref<S>> query(Query<S> query) {
        List<Ref<S>> out = new ArrayList<>();
        synchronized (entities) {
            for (var e : entities.entrySet()) if (query.test(e.getValue())) out.add(e.getKey());
        }
        return out;
    }

    /** Calls back once per matching entity, each with a command buffer flushed right after. */
    public void forEachChunk(Query<S> query, BiConsumer<ArchetypeChunk<S>, CommandBuffer<S>> action) {
        for (Ref<S> ref : query(query)) {
            CommandBuffer<S> cb = new CommandBuffer<>(this);
            action.accept(new ArchetypeChunk<>(List.of(ref)), cb);
            cb.flush();
        }
    }
}
