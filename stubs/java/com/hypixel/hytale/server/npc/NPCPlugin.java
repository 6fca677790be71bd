// Stand-in for the game server's type NPCPlugin (not the real server): the role index knows any
// role it is asked for; a role's drop list and health come from the stand-in's hostdata/roles.json.
package com.hypixel.hytale.server.npc;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.assetstore.AssetMap;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Health;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.role.Role;
import com.hypixel.hytale.server.npc.role.support.MarkedEntitySupport;

import it.unimi.dsi.fastutil.Pair;

import org.joml.Vector3d;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * One instance is built when the class loads, and a missing or unparsable roles.json then fails
 * class initialization. spawnEntity returns null for an index that has no role name. A role absent
 * from the file gets no drop list and 20 health. Each spawned creature gets a fresh random UUID.
 */
public final class NPCPlugin {
    private static final NPCPlugin INSTANCE = new NPCPlugin();

    private final AssetMap<String, String> roles = new AssetMap<>((id, i) -> id);
    private final JsonObject roleData;

    private NPCPlugin() {
        try (var in = new InputStreamReader(NPCPlugin.class.getResourceAsStream("/hostdata/roles.json"), StandardCharsets.UTF_8)) {
            roleData = JsonParser.parseReader(in).getAsJsonObject();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public static NPCPlugin get() { return INSTANCE; }

    public int getIndex(String roleName) { return roles.getIndex(roleName); }

    /** Adds a creature of the role to the store; spawnModel and callback are not modelled. */
    public Pair<Ref<EntityStore>, NPCEntity> spawnEntity(Store<EntityStore> store, int roleIndex, Vector3d position,
                                                          Rotation3f rotation, Object spawnModel, Object callback) {
        String roleName = roles.getAsset(roleIndex);
        if (roleName == null) return null;
        JsonObject data = roleData.has(roleName) ? roleData.getAsJsonObject(roleName) : new JsonObject();
        NPCEntity npc = new NPCEntity(roleName, new Role(data.has("dropList") ? data.get("dropList").getAsString() : null));
        Ref<EntityStore> ref = store.addEntity(new Holder<EntityStore>()
                .putComponent(NPCEntity.getComponentType(), npc)
                .putComponent(TransformComponent.getComponentType(), new TransformComponent(new Vector3d(position), rotation))
                .putComponent(UUIDComponent.getComponentType(), new UUIDComponent(UUID.randomUUID()))
                .putComponent(EffectControllerComponent.getComponentType(), new EffectControllerComponent())
                .putComponent(MarkedEntitySupport.getComponentType(), new MarkedEntitySupport())
                .putComponent(Health.getComponentType(), new Health(data.has("health") ? data.get("health").getAsFloat() : 20)));
        return Pair.of(ref, npc);
    }
}
