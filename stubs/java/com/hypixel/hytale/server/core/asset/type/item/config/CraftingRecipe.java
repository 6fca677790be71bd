// Stand-in for the game server's type CraftingRecipe (not the real server). Recipes come from asset
// packs, which the stand-in does not load, so the map holds only what a loader registers.
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.assetstore.AssetMap;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;

public final class CraftingRecipe {
    private static final AssetMap<String, CraftingRecipe> ASSETS = new AssetMap<>(null);

    private MaterialQuantity primaryOutput;

    public CraftingRecipe(MaterialQuantity primaryOutput) { this.primaryOutput = primaryOutput; }

    public static AssetMap<String, CraftingRecipe> getAssetMap() { return ASSETS; }

    @Override
    public String toString() { return "recipe -> " + primaryOutput; }
}
