// Stand-in for the game server's type Query (not the real server): which entities a system visits.
package com.hypixel.hytale.component.query;

import com.hypixel.hytale.component.ComponentType;

import java.util.Map;

public interface Query<S> {
    boolean test(Map<ComponentType<S, ?>, Object> components);

    static <S> Query<S> any() { return c -> true; }
}
