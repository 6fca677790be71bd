// Stand-in for the game server's type EntityEffect (not the real server).
package com.hypixel.hytale.server.core.asset.type.entityeffect.config;

import com.hypixel.hytale.assetstore.AssetMap;

public final class EntityEffect {
    private static final AssetMap<String, EntityEffect> ASSETS = new AssetMap<>((id, i) -> new EntityEffect(id));

    private final String id;

    private EntityEffect(String id) { this.id = id; }

    public static AssetMap<String, EntityEffect> getAssetMap() { return ASSETS; }

    /** Host side. */
    public String getId() { return id; }
}
