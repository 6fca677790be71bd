// Stand-in for the game server's type Ref (not the real server): a handle to an entity in a store.
package com.hypixel.hytale.component;

public final class Ref<S> {
    private final Store<S> store;

    Ref(Store<S> store) { this.store = store; }

    public boolean isValid() { return store.contains(this); }

    public Store<S> getStore() { return store; }
}
