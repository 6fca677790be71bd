// Stand-in for the game server's resource key type (not the real server): one resource per store.
package com.hypixel.hytale.component;

import java.util.function.Function;

public final class ResourceType<S, R> {
    final Function<Store<S>, R> factory;

    public ResourceType(Function<Store<S>, R> factory) { this.factory = factory; }
}
