// Stand-in for the game server's type PrefabUtil (not the real server): pastes a prefab's blocks,
// turned by the rotation, with its origin at the given position. The other options are not modelled.
package com.hypixel.hytale.server.core.util;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.Rotation;
import com.hypixel.hytale.server.core.prefab.PrefabRotation;
import com.hypixel.hytale.server.core.prefab.selection.buffer.impl.IPrefabBuffer;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3i;

import java.util.Random;

public final class PrefabUtil {
    private PrefabUtil() {}

    public static void paste(IPrefabBuffer buffer, World world, Vector3i at, Rotation rotation, boolean force,
                             Random random, int setting, boolean a, boolean b, boolean c, CommandBuffer<EntityStore> cb) {
        PrefabRotation r = PrefabRotation.fromRotation(rotation);
        for (IPrefabBuffer.PrefabBlock block : buffer.getBlocks()) {
            int x = at.x + r.rotateX(block.x(), block.z()), y = at.y + block.y(), z = at.z + r.rotateZ(block.x(), block.z());
            world.loadChunk(ChunkUtil.indexChunkFromBlock(x, z)).setBlock(x, y, z, BlockType.getAssetMap().getIndex(block.id()), 0);
        }
    }
}
