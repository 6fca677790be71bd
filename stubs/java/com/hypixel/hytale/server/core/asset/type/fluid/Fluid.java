// Stand-in for the game server's type Fluid (not the real server); fluid 0 is "Empty".
package com.hypixel.hytale.server.core.asset.type.fluid;

import com.hypixel.hytale.assetstore.AssetMap;

public final class Fluid {
    private static final AssetMap<String, Fluid> ASSETS = new AssetMap<>((id, i) -> new Fluid(id));
    static { ASSETS.getIndex("Empty"); }

    private final String id;

    private Fluid(String id) { this.id = id; }

    public static AssetMap<String, Fluid> getAssetMap() { return ASSETS; }

    /** Host side. */
    public String getId() { return id; }
}
