// Stand-in for the game server's type Environment (not the real server).
package com.hypixel.hytale.server.core.asset.type.environment.config;

import com.hypixel.hytale.assetstore.AssetMap;

public final class Environment {
    private static final AssetMap<String, Environment> ASSETS = new AssetMap<>((id, i) -> new Environment(id));
    static { ASSETS.getIndex("Env_Default"); }

    private final String id;

    private Environment(String id) { this.id = id; }

    public static AssetMap<String, Environment> getAssetMap() { return ASSETS; }
}
