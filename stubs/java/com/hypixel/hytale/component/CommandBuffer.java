// Stand-in for the game server's type CommandBuffer (not the real server): store changes deferred
// until the host flushes the buffer after a system pass.
package com.hypixel.hytale.component;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class CommandBuffer<S> {
    private final Store<S> store;
    private final List<Consumer<Store<S>>> pending = new ArrayList<>();

    public CommandBuffer(Store<S> store) { this.store = store; }

    public Object getExternalData() { return store.getExternalData(); }

    public void removeEntity(Ref<S> ref, RemoveReason reason) {
        pending.add(s -> { if (ref.isValid()) s.removeEntity(ref, reason); });
    }

    public void run(Consumer<Store<S>> action) { pending.add(action); }

    /** Host side: applies what was deferred, in order. */
    public void flush() {
        while (!pending.isEmpty()) pending.remove(0).accept(store);
    }
}
