// Stand-in for the game server's type SystemGroupDependency (not the real server).
package com.hypixel.hytale.component.dependency;

import com.hypixel.hytale.component.SystemGroup;

public final class SystemGroupDependency<S> implements Dependency<S> {
    final Order order;
    final SystemGroup<S> group;

    public SystemGroupDependency(Order order, SystemGroup<S> group) { this.order = order; this.group = group; }
}
