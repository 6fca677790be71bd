// Stand-in for the game server's type Holder (not the real server): components not (yet) in a store.
package com.hypixel.hytale.component;

import java.util.LinkedHashMap;
import java.util.Map;

public class Holder<S> {
    final Map<ComponentType<S, ?>, Object> components = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getComponent(ComponentType<S, T> type) { return (T) components.get(type); }

    /** Host side: fills the holder. */
    public <T> Holder<S> putComponent(ComponentType<S, T> type, T value) {
        components.put(type, value);
        return this;
    }
}
