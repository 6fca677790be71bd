// Stand-in for the game server's type ItemDropList (not the real server). The drop lists are the
// stand-in's own data (hostdata/droplists.json).
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hypixel.hytale.assetstore.AssetMap;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class ItemDropList {
    private static final AssetMap<String, ItemDropList> ASSETS = new AssetMap<>(null);
    static {
        try (var in = new InputStreamReader(ItemDropList.class.getResourceAsStream("/hostdata/droplists.json"),
                StandardCharsets.UTF_8)) {
            Map<String, ItemDropContainer> lists = new Gson().fromJson(in,
                    new TypeToken<Map<String, ItemDropContainer>>() {}.getType());
            lists.forEach((id, c) -> ASSETS.register(id, new ItemDropList(c)));
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final ItemDropContainer container;

    private ItemDropList(ItemDropContainer container) { this.container = container; }

    public static AssetMap<String, ItemDropList> getAssetMap() { return ASSETS; }

    public ItemDropContainer getContainer() { return container; }
}
