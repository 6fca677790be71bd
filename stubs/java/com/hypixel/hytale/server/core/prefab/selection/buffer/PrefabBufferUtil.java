// Stand-in for the game server's type PrefabBufferUtil (not the real server): reads a prefab file in
// the stand-in's own plain JSON ({"boxes": [[x1, y1, z1, x2, y2, z2, "BlockId"], ...]}), cached.
package com.hypixel.hytale.server.core.prefab.selection.buffer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.prefab.PrefabRotation;
import com.hypixel.hytale.server.core.prefab.selection.buffer.impl.IPrefabBuffer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PrefabBufferUtil {
    private static final Map<Path, IPrefabBuffer> CACHE = new ConcurrentHashMap<>();

    private PrefabBufferUtil() {}

    public static IPrefabBuffer getCached(Path path) throws Exception {
        IPrefabBuffer cached = CACHE.get(path);
        if (cached != null) return cached;
        List<IPrefabBuffer.PrefabBlock> blocks = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(Files.readString(path)).getAsJsonObject().getAsJsonArray("boxes")) {
            JsonArray b = e.getAsJsonArray();
            for (int x = b.get(0).getAsInt(); x <= b.get(3).getAsInt(); x++)
                for (int y = b.get(1).getAsInt(); y <= b.get(4).getAsInt(); y++)
                    for (int z = b.get(2).getAsInt(); z <= b.get(5).getAsInt(); z++)
                        blocks.add(new IPrefabBuffer.PrefabBlock(x, y, z, b.get(6).getAsString()));
        }
        IPrefabBuffer buffer = new Buffer(List.copyOf(blocks));
        CACHE.put(path, buffer);
        return buffer;
    }

    private record Buffer(List<PrefabBlock> getBlocks) implements IPrefabBuffer {
        public int getMinX(PrefabRotation r) { return getBlocks.stream().mapToInt(b -> r.rotateX(b.x(), b.z())).min().orElse(0); }

        public int getMaxX(PrefabRotation r) { return getBlocks.stream().mapToInt(b -> r.rotateX(b.x(), b.z())).max().orElse(0); }

        public int getMinZ(PrefabRotation r) { return getBlocks.stream().mapToInt(b -> r.rotateZ(b.x(), b.z())).min().orElse(0); }

        public int getMaxZ(PrefabRotation r) { return getBlocks.stream().mapToInt(b -> r.rotateZ(b.x(), b.z())).max().orElse(0); }

        public int getMinY() { return getBlocks.stream().mapToInt(PrefabBlock::y).min().orElse(0); }

        public int getMaxY() { return getBlocks.stream().mapToInt(PrefabBlock::y).max().orElse(0); }
    }
}
