// Stand-in for the game server's component key type (not the real server). A component type is
// also a query: it matches the entities that carry that component.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

import java.util.Map;

public final class ComponentType<S, T> implements Query<S> {
    @Override
    public boolean test(Map<ComponentType<S, ?>, Object> components) {
        return components.containsKey(this);
    }
}
