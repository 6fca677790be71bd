// Stand-in for the game server's type PrefabStore (not the real server). The stand-in loads no asset
// packs; its one pack is its own placeholder prefabs in hostdata/prefabs.
package com.hypixel.hytale.server.core.prefab;

import java.nio.file.Path;
import java.util.List;

public final class PrefabStore {
    private static final PrefabStore INSTANCE = new PrefabStore();

    public static PrefabStore get() { return INSTANCE; }

    public Iterable<AssetPackPrefabPath> getAllAssetPrefabPaths() {
        try {
            return List.of(new AssetPackPrefabPath(Path.of(PrefabStore.class.getResource("/hostdata/prefabs").toURI())));
        } catch (Exception e) {
            return List.of();
        }
    }

    public record AssetPackPrefabPath(Path prefabsPath) {}
}
