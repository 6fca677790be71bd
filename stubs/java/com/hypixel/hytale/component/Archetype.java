// Stand-in for the game server's type Archetype (not the real server): a set of component types.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

import java.util.List;
import java.util.Map;

public final class Archetype<S> implements Query<S> {
    private final List<ComponentType<S, ?>> types;

    private Archetype(List<ComponentType<S, ?>> types) { this.types = types; }

    /** The archetype with no component types, which every entity has. */
    public static <S> Archetype<S> empty() { return new Archetype<>(List.of()); }

    @Override
    public boolean test(Map<ComponentType<S, ?>, Object> components) {
        return components.keySet().containsAll(types);
    }
}
