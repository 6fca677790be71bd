// Stand-in for the game server's type Dependency (not the real server): a system ordering rule.
package com.hypixel.hytale.component.dependency;

public interface Dependency<S> {
}
