// Stand-in for the game server's type EntityTickingSystem (not the real server): called every tick
// for each entity its query matches.
package com.hypixel.hytale.component.system.tick;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.ISystem;

public abstract class EntityTickingSystem<S> implements ISystem<S> {
    public abstract void tick(float dt, int index, ArchetypeChunk<S> chunk, Store<S> store, CommandBuffer<S> cb);
}
