// Stand-in for the game server's base type of entity events (not the real server).
package com.hypixel.hytale.component.system;

public abstract class EcsEvent {
    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
