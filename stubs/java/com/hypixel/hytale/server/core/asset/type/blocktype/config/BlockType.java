// Stand-in for the game server's type BlockType (not the real server): a block id and its index;
// "Empty" (air) is index 0.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import com.hypixel.hytale.assetstore.AssetMap;

public final class BlockType {
    private static final AssetMap<String, BlockType> ASSETS = new AssetMap<>(BlockType::new);
    static { ASSETS.getIndex("Empty"); }

    private final String id;

    private BlockType(String id, int index) { this.id = id; }

    public static AssetMap<String, BlockType> getAssetMap() { return ASSETS; }

    public String getId() { return id; }
}
