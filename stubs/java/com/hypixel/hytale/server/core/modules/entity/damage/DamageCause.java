// Stand-in for the game server's type DamageCause (not the real server).
package com.hypixel.hytale.server.core.modules.entity.damage;

public final class DamageCause {
    public static final DamageCause FALL = new DamageCause("Fall");

    private final String id;

    private DamageCause(String id) { this.id = id; }

    public String getId() { return id; }
}
