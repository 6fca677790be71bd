// Stand-in for the game server's type SystemDependency (not the real server).
package com.hypixel.hytale.component.dependency;

import com.hypixel.hytale.component.system.ISystem;

public final class SystemDependency<S, T extends ISystem<S>> implements Dependency<S> {
    final Order order;
    final Class<T> system;

    public SystemDependency(Order order, Class<T> system) { this.order = order; this.system = system; }
}
