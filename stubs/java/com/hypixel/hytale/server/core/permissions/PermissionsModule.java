// Stand-in for the game server's type PermissionsModule (not the real server): an OP holds every
// permission, "*" included; others hold none.
package com.hypixel.hytale.server.core.permissions;

import com.hypixel.hytale.server.core.universe.Universe;

import java.util.UUID;

public final class PermissionsModule {
    private static final PermissionsModule INSTANCE = new PermissionsModule();

    public static PermissionsModule get() { return INSTANCE; }

    public boolean hasPermission(UUID uuid, String permission) { return Universe.get().isOp(uuid); }
}
