/*
 * Adds Phage NPCs to the server in three ways and tracks what they hunt. The op-only /gphage
 * command spawns one near the player and records its UUID in SPAWNED, which the clear subcommand
 * drains to remove them again. A block-place system checks for a finished netherrack rack topped
 * by a two-block pillar, clears it and spawns a leashed Phage there. A ticking system stamps the
 * creatures each Phage has marked into HUNTED, and a death system consumes those stamps to roll
 * the victim's drop list. In both spawn paths the Limbo role is chosen when the world name
 * contains "limbo" in any letter case; otherwise the Feral role is used.
 */
package de.fenmenex.automaton;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemDrop;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemDropList;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathSystems;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.role.support.MarkedEntitySupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * Spawnable Phage creatures.
 * <ul>
 *   <li><b>Limbo</b> - the Phage spawned in worlds whose name contains "limbo".</li>
 *   <li><b>Feral</b> - {@code FenmenexPhageFeral}, spawned everywhere else.</li>
 * </ul>
 * <p>Spawning goes through {@code NPCPlugin.get().spawnEntity(store, roleIndex, position, rotation, null, null)}
 * on the world thread; removal uses {@code store.removeEntity}.</p>
 */
public final class PhageTools {

    /** NPC role ids of the two Phage variants. */
    static final String ROLE_LIMBO = "FenmenexPhage";
    static final String ROLE_FERAL = "FenmenexPhageFeral";

    /** UUIDs of everything /gphage spawned, so /gphage clear can remove them. */
    private static final List<UUID> SPAWNED = Collections.synchronizedList(new ArrayList<>());

    /** Block id of the summoning rack and item id prefix of the pillar blocks. */
    static final String LIMBORACK = "FenmenexNetherrack";
    /**
     * Pillar blocks are matched with startsWith, so every item or block id beginning with this
     * prefix counts, and the two pillar blocks may be different variants.
     */
    static final String DIAMOND_PREFIX = "FenmenexDiamondBlock_";

    /**
     * Only a holder for constants, shared maps and nested command and system classes; it is never
     * instantiated.
     */
    private PhageTools() {
    }

    /**
     * Passes only when the permissions module reports the "*" permission for the player's UUID. An
     * exception from that lookup counts as not permitted, and in every failing case the player is
     * sent the admin-only message before false is returned.
     */
    private static boolean requireOp(PlayerRef ref) {
        try {
            if (PermissionsModule.get().hasPermission(ref.getUuid(), "*")) {
                return true;
            }
        } catch (Exception ignored) {
        }
        ref.sendMessage(Message.raw("This command is for admins (OP) only."));
        return false;
    }

    /**
     * /gphage - spawns a Phage six blocks behind the player, facing the player.
     * In limbo worlds the Limbo Phage is spawned, everywhere else the Feral one.
     */
    public static class PhageCommand extends AbstractPlayerCommand {
        public PhageCommand() {
            super("gphage", "(OP) Spawn a Phage: /gphage, /gphage clear");
            // The OP check is not left to the command framework here; each execute calls requireOp
            // itself.
            requireNoPermission();
            // Registers ClearSub under this command, which is what makes "/gphage clear"
            // available.
            addSubCommand(new ClearSub());
        }

        @Override
        protected void execute(@Nonnull CommandContext cc, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef p, @Nonnull World world) {
            if (!requireOp(p)) {
                return;
            }
            // Without a transform there is no position to spawn from, so the command silently does
            // nothing.
            TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
            if (tc == null) {
                return;
            }
            // Only in limbo does a phage ever spawn tame; elsewhere it is always feral.
            String worldName = world.getName();
            // Lower-casing makes a name like "Limbo_Realm" count as limbo. A null world name falls
            // through to the Feral role.
            String role = (worldName != null && worldName.toLowerCase().contains("limbo")) ? ROLE_LIMBO : ROLE_FERAL;
            Vector3d pos = new Vector3d(tc.getPosition());
            double yaw = Math.toRadians(tc.getRotation().yaw());
            // The point lies six blocks along the negated yaw direction. For yaw 0 it is (x, y, z
            // - 6); for yaw 90 degrees it is (x - 6, y, z). The height is the player's own y.
            Vector3d spawnAt = new Vector3d(pos.x() - Math.sin(yaw) * 6.0, pos.y(), pos.z() - Math.cos(yaw) * 6.0);
            // The vector from the spawn point to the player is negated before atan2, so the result
            // is the player's yaw turned by half a circle. For yaw 0 it gives atan2(-0.0, -6),
            // which is -180 degrees.
            float facing = (float) Math.toDegrees(Math.atan2(-(pos.x() - spawnAt.x()), -(pos.z() - spawnAt.z())));
            // Role lookup, spawning and the UUID read all run later on the world's executor. The
            // lambda only captures values already computed above.
            world.execute(() -> {
                try {
                    NPCPlugin npcPlugin = NPCPlugin.get();
                    int roleId = npcPlugin.getIndex(role);
                    // A negative index is treated as "role not registered", so nothing is spawned
                    // and the player is told which role id is missing.
                    if (roleId < 0) {
                        p.sendMessage(Message.raw("Role missing: " + role));
                        return;
                    }
                    // The pair's first element is the new entity's ref, used below for its UUID. A
                    // null pair is reported as a failed spawn.
                    var pair = npcPlugin.spawnEntity(store, roleId, spawnAt,
                            new Rotation3f(0f, facing, 0f), null, null);
                    if (pair == null) {
                        p.sendMessage(Message.raw("Spawn failed."));
                        return;
                    }
                    UUIDComponent u = store.getComponent(pair.first(), UUIDComponent.getComponentType());
                    // Only entities with a UUID component are recorded. Any Phage spawned without
                    // one cannot be found by /gphage clear later.
                    if (u != null) {
                        SPAWNED.add(u.getUuid());
                    }
                    p.sendMessage(Message.raw(role.equals(ROLE_FERAL)
                            ? "Feral Phage spawned - it will hunt every creature here."
                            : "Phage spawned. /gphage clear removes them again."));
                } catch (Exception e) {
                    // Any failure inside the queued task is reported to the player instead of
                    // propagating out of the world executor.
                    p.sendMessage(Message.raw("Spawn error: " + e.getMessage()));
                }
            });
        }
    }

    /**
     * Offsets of the 17 netherrack blocks of the summoning rack, relative to its top centre:
     * a plus shape on the top layer and the four arm tips on the two layers below.
     */
    static final int[][] RACK = {
            {0, 0, 0}, {1, 0, 0}, {2, 0, 0}, {-1, 0, 0}, {-2, 0, 0},
            {0, 0, 1}, {0, 0, 2}, {0, 0, -1}, {0, 0, -2},
            {2, -1, 0}, {-2, -1, 0}, {0, -1, 2}, {0, -1, -2},
            {2, -2, 0}, {-2, -2, 0}, {0, -2, 2}, {0, -2, -2},
    };

    /**
     * Summons a Phage when the ritual structure is completed: the netherrack rack with a
     * two-block pillar of FenmenexDiamondBlock_* on its top centre. Placing either the last
     * rack block or a pillar block triggers the check; the structure is consumed.
     */
    public static class PhageSummonSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {
        /**
         * Read on every placement for the phageSummoning flag, so changing the config affects the
         * next block placed.
         */
        private final FenmenexAutomaton plugin;

        public PhageSummonSystem(FenmenexAutomaton plugin) {
            super(PlaceBlockEvent.class);
            this.plugin = plugin;
        }

        @Override
        public Query<EntityStore> getQuery() {
            return Archetype.empty();
        }

        @Nonnull
        @Override
        public Set<Dependency<EntityStore>> getDependencies() {
            return RootDependency.lastSet();
        }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> buffer,
                           @Nonnull PlaceBlockEvent event) {
            try {
                if (!plugin.config.phageSummoning) {
                    return; // summoning disabled in config
                }
                ItemStack inHand = event.getItemInHand();
                if (inHand == null) {
                    return;
                }
                String id = inHand.getItemId();
                if (id == null) {
                    return;
                }
                // Decides which candidate centres tryAwaken will test. Any item other than a
                // pillar block or the rack block ends handling here.
                boolean diamond = id.startsWith(DIAMOND_PREFIX);
                if (!diamond && !LIMBORACK.equals(id)) {
                    return;
                }
                // The world comes from the command buffer's external EntityStore. The delayed
                // check needs it to read and write blocks.
                World world = ((EntityStore) buffer.getExternalData()).getWorld();
                if (world == null) {
                    return;
                }
                final Vector3i g = event.getTargetBlock();
                // The target coordinates are copied into a new vector now, so the delayed task
                // works from the position captured at event time.
                final Vector3i origin = new Vector3i(g.x, g.y, g.z);
                // check a moment later, once the placed block is in the world
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    // The timer thread does no block access itself. It only queues tryAwaken on
                    // the world's executor, where all block reads and writes happen.
                    world.execute(() -> tryAwaken(world, origin, diamond));
                }, 120L, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                // placement must never throw upstream into the block logic
            }
        }

        /**
         * Tries every rack centre the placed block could belong to and awakens the first
         * complete structure. A pillar block sits one or two above the centre; a rack block
         * may be any of the RACK offsets.
         */
        private void tryAwaken(World world, Vector3i g, boolean diamond) {
            try {
                // A pillar block can only be the first or second block above the centre. For a
                // pillar placed at (10, 65, 4), the centres tested are (10, 64, 4) and (10, 63,
                // 4).
                List<int[]> candidates = new ArrayList<>();
                if (diamond) {
                    candidates.add(new int[]{g.x, g.y - 1, g.z});
                    candidates.add(new int[]{g.x, g.y - 2, g.z});
                } else {
                    // Every RACK offset is subtracted to get the centres this block could belong
                    // to, giving 17 candidates. A rack block at (12, 64, 4) yields centre (10, 64,
                    // 4) through offset {2, 0, 0}.
                    for (int[] off : RACK) {
                        candidates.add(new int[]{g.x - off[0], g.y - off[1], g.z - off[2]});
                    }
                }
                // Candidates are tried in list order and the first full match is consumed, so one
                // placement awakens at most one structure.
                for (int[] c : candidates) {
                    if (matches(world, c[0], c[1], c[2])) {
                        awaken(world, c[0], c[1], c[2]);
                        return;
                    }
                }
            } catch (Exception e) {
                // Failures are only logged, so a broken check never affects the placement that
                // triggered it.
                System.out.println("[PHAGE] summon check failed: " + e);
            }
        }

        private String blockId(World world, int x, int y, int z) {
            try {
                // The chunk index comes from x and z only, because a chunk covers the whole
                // vertical column.
                long ci = ChunkUtil.indexChunkFromBlock(x, z);
                // An unloaded chunk gives null rather than loading it. Null never equals the rack
                // id or the prefix, so structures touching unloaded chunks never match.
                if (WorldAccess.getChunkIfInMemory(world, ci) == null) {
                    return null;
                }
                BlockType bt = WorldAccess.getBlockType(world, new Vector3i(x, y, z));
                return bt != null ? bt.getId() : null;
            } catch (Exception e) {
                return null;
            }
        }

        /** Full rack around (x, y, z) and a diamond block pillar on the two blocks above it. */
        private boolean matches(World world, int x, int y, int z) {
            // The {0, 0, 0} offset makes the centre itself a rack block, so the pillar checked
            // below stands directly on it.
            for (int[] off : RACK) {
                if (!LIMBORACK.equals(blockId(world, x + off[0], y + off[1], z + off[2]))) {
                    return false;
                }
            }
            for (int dy = 1; dy <= 2; dy++) {
                String above = blockId(world, x, y + dy, z);
                // A null id (no block, unloaded chunk or lookup error) fails the pillar just as a
                // wrong id does.
                if (above == null || !above.startsWith(DIAMOND_PREFIX)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Clears all 17 rack blocks and both pillar blocks before spawning. Once the structure is
         * gone, a second queued check for the same structure cannot match again.
         */
        private void awaken(World world, int x, int y, int z) {
            for (int[] off : RACK) {
                WorldAccess.setBlock(world, x + off[0], y + off[1], z + off[2], "Empty", 3076);
            }
            WorldAccess.setBlock(world, x, y + 1, z, "Empty", 3076);
            WorldAccess.setBlock(world, x, y + 2, z, "Empty", 3076);
            String worldName = world.getName();
            String role = (worldName != null && worldName.toLowerCase().contains("limbo")) ? ROLE_LIMBO : ROLE_FERAL;
            try {
                NPCPlugin npcPlugin = NPCPlugin.get();
                int roleId = npcPlugin.getIndex(role);
                // The blocks have already been cleared by this point, so a missing role leaves
                // neither the structure nor a Phage.
                if (roleId < 0) return;
                // The Phage is centred in the block column at the level of the rack's lowest
                // layer. Centre (10, 64, 4) gives a spawn point of (10.5, 62.0, 4.5).
                Vector3d pos = new Vector3d(x + 0.5, y - 2.0, z + 0.5);
                // The facing is a random yaw from 0 up to 360 degrees.
                Rotation3f rot = new Rotation3f(0f, (float) (Math.random() * 360.0), 0f);
                var pair = npcPlugin.spawnEntity(world.getEntityStore().getStore(), roleId, pos, rot, null, null);
                // The right element of the pair is cast to NPCEntity. Its leash is saved with the
                // same position and rotation used for the spawn.
                if (pair != null && pair.right() != null) {
                    // leash the Phage to where it was summoned
                    ((NPCEntity) pair.right()).saveLeashInformation(pos, rot);
                }
            } catch (Exception e) {
                System.out.println("[PHAGE] summon spawn failed: " + e);
            }
        }
    }

    /** UUIDs of creatures a Phage has marked as target, with the time they were last seen marked. */
    static final ConcurrentHashMap<UUID, Long> HUNTED = new ConcurrentHashMap<>();

    /** Feeds HUNTED from each Phage's MarkedEntitySupport slots (its current targets). */
    public static class PhageTargetTrackSystem extends EntityTickingSystem<EntityStore> {
        @Override
        public Query<EntityStore> getQuery() {
            // Matches every entity. The filtering to Phage NPCs happens inside tick.
            return Query.any();
        }

        @Override
        public void tick(float dt, int index, ArchetypeChunk<EntityStore> chunk,
                         Store<EntityStore> store, CommandBuffer<EntityStore> buffer) {
            try {
                NPCEntity npc = chunk.getComponent(index, NPCEntity.getComponentType());
                if (npc == null) {
                    return;
                }
                String role = npc.getRoleName();
                // Only the two Phage roles feed HUNTED. Every other NPC returns here.
                if (!ROLE_LIMBO.equals(role) && !ROLE_FERAL.equals(role)) {
                    return;
                }
                MarkedEntitySupport marks = chunk.getComponent(index, MarkedEntitySupport.getComponentType());
                if (marks == null) {
                    return;
                }
                long now = System.currentTimeMillis();
                // Each valid marked ref has its UUID stamped with the current time. While a Phage
                // keeps a target marked, every tick refreshes that stamp.
                int slots = marks.getMarkedEntitySlotCount();
                for (int s = 0; s < slots; s++) {
                    Ref<EntityStore> mark = marks.getMarkedEntityRef(s);
                    if (mark == null || !mark.isValid()) {
                        continue;
                    }
                    UUIDComponent u = store.getComponent(mark, UUIDComponent.getComponentType());
                    if (u != null) {
                        HUNTED.put(u.getUuid(), now);
                    }
                }
                // drop stale entries once the map grows large
                if (HUNTED.size() > 512) {
                    // Pruning runs only once the map holds more than 512 entries. An entry stamped
                    // at 1000 ms is removed at 17000 ms, because 16000 is more than 15000.
                    HUNTED.values().removeIf(t -> now - t > 15000L);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /** A non-Phage creature dies while a Phage recently hunted it -> its drop table
     *  (ItemDropList via the NPC role's DropListId) is rolled and spilled at its feet,
     *  unless the role already dropped its death items. */
    public static class PhageVictimDropSystem extends DeathSystems.OnDeathSystem {
        @Override
        public Query<EntityStore> getQuery() {
            // Matches every entity. The checks below narrow the work to NPC deaths.
            return Query.any();
        }

        @Override
        public void onComponentAdded(@Nonnull Ref<EntityStore> ref,
                                     @Nonnull DeathComponent death,
                                     @Nonnull Store<EntityStore> store,
                                     @Nonnull CommandBuffer<EntityStore> buffer) {
            try {
                NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType());
                if (npc == null) {
                    return;
                }
                String role = npc.getRoleName();
                if (ROLE_LIMBO.equals(role) || ROLE_FERAL.equals(role)) {
                    // Phage roles are excluded, so one Phage killing another never triggers this
                    // extra drop.
                    return; // a dying phage drops nothing extra
                }
                UUIDComponent u = store.getComponent(ref, UUIDComponent.getComponentType());
                if (u == null) {
                    return;
                }
                // The entry is removed before any later check can return, so each death gets at
                // most one drop attempt. A stamp from 5000 ms still counts at a death at 14000 ms,
                // but not at 16000 ms.
                Long t = HUNTED.remove(u.getUuid());
                if (t == null || System.currentTimeMillis() - t > 10_000L) {
                    return;
                }
                // the role's own flag prevents a double drop
                if (npc.getRole().hasDroppedDeathItems()) {
                    return;
                }
                String dropId = npc.getRole().getDropListId();
                if (dropId == null || dropId.isEmpty()) {
                    return;
                }
                // The asset lookup uses the role's drop list id. An unknown id or a list without a
                // container ends the handling here.
                ItemDropList spec = ItemDropList.getAssetMap().getAsset(dropId);
                if (spec == null || spec.getContainer() == null) {
                    return;
                }
                List<ItemDrop> rolled = new ArrayList<>();
                var random = ThreadLocalRandom.current();
                // Fills rolled by drawing from the thread-local random through a nextDouble
                // supplier.
                spec.getContainer().populateDrops(rolled, random::nextDouble, dropId);
                if (rolled.isEmpty()) {
                    return;
                }
                List<ItemStack> drops = new ArrayList<>();
                Random r = new Random();
                for (ItemDrop d : rolled) {
                    // Each rolled drop picks its own quantity. Zero quantities and drops without
                    // an item id are skipped.
                    int q = d.getRandomQuantity(r);
                    if (q > 0 && d.getItemId() != null) {
                        drops.add(new ItemStack(d.getItemId(), q));
                    }
                }
                if (drops.isEmpty()) {
                    return;
                }
                TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
                if (tc == null) {
                    return;
                }
                // Set only after every check has passed and there is something to drop. When no
                // drops were rolled, the role's own death-drop path is left untouched.
                npc.getRole().setDeathItemsDropped(); // vanilla loot must not pile on top
                // Drops appear half a block above the dead creature's position.
                Vector3d pos = new Vector3d(tc.getPosition().x(),
                        tc.getPosition().y() + 0.5, tc.getPosition().z());
                // Spawning the item entities is deferred through the command buffer. The lambda
                // receives the store and captures the final drops list and position.
                buffer.run(s -> {
                    // ItemComponent.generateItemDrops builds complete item entities
                    try {
                        s.addEntities(ItemComponent.generateItemDrops(
                                s, drops, pos,
                                new Rotation3f(0f, 0f, 0f)),
                                AddReason.SPAWN);
                    } catch (Exception e) {
                        System.out.println("[PHAGE] victim drop failed: " + e);
                    }
                });
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The "clear" subcommand of /gphage. It removes every entity whose UUID was recorded by a
     * /gphage spawn.
     */
    public static class ClearSub extends AbstractPlayerCommand {
        public ClearSub() {
            super("clear", "Remove all spawned Phages");
            requireNoPermission();
        }

        @Override
        protected void execute(@Nonnull CommandContext cc, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef p, @Nonnull World world) {
            if (!requireOp(p)) {
                return;
            }
            List<UUID> uuids;
            // Copying and clearing under the list's own lock makes them one step against
            // concurrent adds, so no UUID added in between is lost. SPAWNED is emptied even for
            // entities that can no longer be found.
            synchronized (SPAWNED) {
                uuids = new ArrayList<>(SPAWNED);
                SPAWNED.clear();
            }
            world.execute(() -> {
                int removed = 0;
                for (UUID uuid : uuids) {
                    try {
                        Ref<EntityStore> er = world.getEntityRef(uuid);
                        // UUIDs with no valid ref in this world are skipped and not counted.
                        // Because they were already cleared from SPAWNED, they are dropped for
                        // good.
                        if (er != null && er.isValid()) {
                            store.removeEntity(er, RemoveReason.REMOVE);
                            removed++;
                        }
                    } catch (Exception ignored) {
                    }
                }
                p.sendMessage(Message.raw("Removed " + removed + " Phage(s)."));
            });
        }
    }

}
