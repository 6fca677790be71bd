// Stand-in for the game server's asset map type (not the real server). The stand-in loads no asset
// packs: a map made with a factory knows any id it is asked for and registers it on first lookup;
// the others know only what the host registered.
package com.hypixel.hytale.assetstore;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

public final class AssetMap<K, T> {
    private final Map<K, T> byKey = new LinkedHashMap<>();
    private final Map<K, Integer> indexOf = new LinkedHashMap<>();
    private final List<T> byIndex = new ArrayList<>();
    private final BiFunction<K, Integer, T> factory;

    public AssetMap(BiFunction<K, Integer, T> factory) { this.factory = factory; }

    /** Host side: the asset loader's registration. */
    public synchronized int register(K key, T asset) {
        Integer old = indexOf.get(key);
        if (old != null) { byIndex.set(old, asset); byKey.put(key, asset); return old; }
        byIndex.add(asset);
        byKey.put(key, asset);
        indexOf.put(key, byIndex.size() - 1);
        return byIndex.size() - 1;
    }

    public synchronized int getIndexOrDefault(K key, int def) {
        Integer i = indexOf.get(key);
        if (i == null && factory != null) i = register(key, factory.apply(key, byIndex.size()));
        return i == null ? def : i;
    }

    public int getIndex(K key) { return getIndexOrDefault(key, Integer.MIN_VALUE); }

    public synchronized T getAsset(int index) { return index >= 0 && index < byIndex.size() ? byIndex.get(index) : null; }

    public synchronized T getAsset(K key) {
        int i = getIndex(key);
        return i == Integer.MIN_VALUE ? null : byIndex.get(i);
    }

    /** The assets by key; in a map with a factory, looking up a key registers it as getAsset does. */
    public synchronized Map<K, T> getAssetMap() {
        Map<K, T> snapshot = new LinkedHashMap<>(byKey);
        return new AbstractMap<>() {
            @Override
            @SuppressWarnings("unchecked")
            public T get(Object key) { return factory != null ? getAsset((K) key) : snapshot.get(key); }

            @Override
            public Set<Entry<K, T>> entrySet() { return snapshot.entrySet(); }
        };
    }
}
