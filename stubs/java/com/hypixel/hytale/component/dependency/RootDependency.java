// Stand-in for the game server's type RootDependency (not the real server): "run last".
package com.hypixel.hytale.component.dependency;

import java.util.Set;

public final class RootDependency<S> implements Dependency<S> {
    private static final Set<Dependency<Object>> LAST = Set.of(new RootDependency<>());

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <S> Set<Dependency<S>> lastSet() { return (Set) LAST; }
}
