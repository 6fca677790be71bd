/*
 * Loads a JSON config, registers the /glimbo admin command tree and a set of entity systems, and
 * drives the lifecycle of the three nether sub-systems. setup() runs WorldAccess hooks, then
 * loadConfig, then command and system registration; start() starts the sub-systems and patches a
 * crafting recipe by reflection; shutdown() stops them. Most tick systems query every entity and
 * filter by NPC role name inside tick, and component writes that can't happen inline are queued
 * through world.execute or CommandBuffer.run. Preview spawns record UUIDs in a synchronized list
 * that clearPreview drains, while /glimbo clearall instead arms a static time window that
 * SweepSystem reads on each tick.
 */
package de.fenmenex.automaton;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.dependency.SystemGroupDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.ChangeVelocityType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.entity.knockback.KnockbackComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathSystems;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import it.unimi.dsi.fastutil.Pair;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * The subcommand classes below are static; each reaches this instance's state (config,
 * sub-systems, the preview list) through the plugin reference passed to its constructor.
 */
public class FenmenexAutomaton extends JavaPlugin {
    // Creature roles used by the preview commands.
    private static final String ROLE = "FenmenexAutomaton";
    /**
     * Each id must match an NPC role asset: spawnPreview resolves it through NPCPlugin.getIndex
     * and reports "Role missing" to the player when the index comes back negative.
     */
    private static final String ROLE_DOG = "FenmenexAutohound";
    private static final String ROLE_BRUTE = "FenmenexRoboBrute";
    private static final String ROLE_FANG = "FenmenexRoboFang";
    private static final String ROLE_WIDOW = "FenmenexRoboWidow";
    private static final String ROLE_PIG = "FenmenexPigman";
    /**
     * Subcommand names come from stripping "FenmenexPiglin" and lower-casing. Each entry must keep
     * that prefix, and its order sets the random pick.
     */
    static final String[] PIGLIN_ROLES = {"FenmenexPiglinPeon", "FenmenexPiglinMarauder",
            "FenmenexPiglinHunter",
            "FenmenexPiglinBerserker", "FenmenexPiglinPriest"};
    /**
     * Stripping the same "FenmenexPiglin" prefix leaves names that start with "zombie", such as
     * "zombiepeon"; ZombieSub picks among these five uniformly.
     */
    static final String[] PIGLIN_ZOMBIE_ROLES = {"FenmenexPiglinZombiePeon",
            "FenmenexPiglinZombieMarauder",
            "FenmenexPiglinZombieHunter", "FenmenexPiglinZombieBerserker",
            "FenmenexPiglinZombiePriest"};

    /**
     * Gives the player-facing name used in spawn messages and subcommand descriptions. Any id not
     * listed, including the base ROLE "FenmenexAutomaton" and "FenmenexStrider", falls through to
     * "Automaton".
     */
    private static String displayName(String role) {
        return switch (role) {
            case "FenmenexAutohound" -> "Autohound";
            case "FenmenexRoboBrute" -> "Iron Brute";
            case "FenmenexRoboFang" -> "Cobalt Fang";
            case "FenmenexRoboWidow" -> "Onyx Widow";
            case "FenmenexPigman" -> "Hogman";
            case "FenmenexPiglinPeon" -> "Emberkin Peon";
            case "FenmenexPiglinMarauder" -> "Emberkin Marauder";
            case "FenmenexPiglinHunter" -> "Emberkin Hunter";
            case "FenmenexPiglinBerserker" -> "Emberkin Berserker";
            case "FenmenexPiglinPriest" -> "Emberkin Priest";
            case "FenmenexPiglinZombiePeon" -> "Ashen Emberkin Peon";
            case "FenmenexPiglinZombieMarauder" -> "Ashen Emberkin Marauder";
            case "FenmenexPiglinZombieHunter" -> "Ashen Emberkin Hunter";
            case "FenmenexPiglinZombieBerserker" -> "Ashen Emberkin Berserker";
            case "FenmenexPiglinZombiePriest" -> "Ashen Emberkin Priest";
            case "FenmenexBlaze" -> "Ifrit";
            case "FenmenexGhast" -> "Djinn";
            case "FenmenexHoglin" -> "Calydon";
            case "FenmenexSkeleton" -> "Skeleton";
            case "FenmenexWitherSkeleton" -> "Draugr";
            case "FenmenexMagmaCube" -> "Greater Salamander";
            case "FenmenexMagmaCubeMid" -> "Salamander";
            case "FenmenexMagmaCubeSmall" -> "Lesser Salamander";
            default -> "Automaton";
        };
    }

    // Spawned preview entities (cleared by /glimbo clear)
    private final List<UUID> spawned = Collections.synchronizedList(new ArrayList<>());
    // Sub-systems
    final NetherWorld nether = new NetherWorld(this);
    /**
     * Both are built during field initialisation with this plugin as owner; start() starts them
     * and shutdown() shuts them down. Their inner system classes are registered in setup().
     */
    final NetherPlant netherPlant = new NetherPlant(this);
    final NetherPortal netherPortal = new NetherPortal(this);

    /** Verbose logging toggle, set from config.debugLogging. */
    static volatile boolean DEBUG = false;

    /** plugins/FenmenexLimbo/config.json — all knobs in one file, written back with defaults
     *  filled in on every boot. */
    public static class Config {
        public boolean debugLogging = false;        // verbose logging
        /**
         * A probability in the 0..1 range, stored as a plain double and filled by Gson from the
         * JSON key of the same name.
         */
        public double magmaIsleOreChance = 0.25;
        public double landmarkChance = 0.15;        // handed to NetherWorld.landmarkChance
        public double emberrockDropChance = 0.004;
        /**
         * A block radius, stored as an int; a fractional value in the JSON would fail the parse
         * and leave the previous config in place.
         */
        public int netherSpawnProtectRadius = 20;
        public boolean phageSummoning = true;
    }

    /**
     * Replaced wholesale by loadConfig. A key absent from the JSON keeps its initializer value,
     * because Gson builds the object through Config's no-arg constructor before filling in the
     * keys it finds.
     */
    Config config = new Config();

    /**
     * Reads the file if present, then always writes it back pretty-printed, so a missing file is
     * created with defaults and an older file gains any new fields. The path is relative, so it
     * resolves against the server's working directory. Any failure, such as malformed JSON or an
     * IO error, is logged, and config keeps whatever instance it held before (the defaults on
     * first boot).
     */
    private void loadConfig() {
        try {
            // Path.of builds a relative path; nothing here checks or creates it until
            // createDirectories below.
            Path cfg = Path.of("plugins/FenmenexLimbo/config.json");
            if (Files.exists(cfg)) {
                // a parse failure is caught and logged below
                Config loaded = new Gson().fromJson(Files.readString(cfg), Config.class);
                // Gson returns null for empty or whitespace-only content, so this check keeps the
                // defaults rather than storing null.
                if (loaded != null) config = loaded;
            }
            // Runs even when the file already existed, so the write below always has its parent
            // directory.
            Files.createDirectories(cfg.getParent());
            // Atomic write: temp file + move, so a torn config.json is never left behind.
            Path tmp = cfg.resolveSibling("config.json.tmp");
            // The temp file is written in full before the move, so a crash mid-write leaves only
            // config.json.tmp damaged.
            Files.writeString(tmp, new GsonBuilder().setPrettyPrinting().create().toJson(config));
            Files.move(tmp, cfg, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            System.out.println("[AUTOMATON ERR] loadConfig failed: " + e);
        }
        // Placed after the try so the static copies match the config in use even when loading
        // threw; NetherWorld reads its own static rather than this object.
        NetherWorld.landmarkChance = config.landmarkChance;
        // DEBUG is volatile because the tick systems and world-thread tasks read it outside this
        // setup call.
        DEBUG = config.debugLogging;
    }

    /**
     * All registration happens in setup(); the constructor only hands the init data to JavaPlugin.
     */
    public FenmenexAutomaton(@Nonnull JavaPluginInit init) {
        super(init);
    }

    /**
     * loadConfig runs before any command or system is registered, so DEBUG and
     * NetherWorld.landmarkChance already hold config values when those start running.
     */
    @Override
    protected void setup() {
        // NetherWorld::isNetherWorld is passed as the predicate that picks which worlds
        // WorldAccess disables world events in.
        WorldAccess.disableWorldEventsIn(this, NetherWorld::isNetherWorld);
        WorldAccess.installTickingPin(this);

        loadConfig();
        // Registers the root /glimbo command; its constructor attaches every subcommand, so the
        // tree is fixed at this point.
        getCommandRegistry().registerCommand(new AutomatonCommand(this));
        getCommandRegistry().registerCommand(new PhageTools.PhageCommand());
        getEntityStoreRegistry().registerSystem(new PhageTools.PhageTargetTrackSystem());
        getEntityStoreRegistry().registerSystem(new PhageTools.PhageVictimDropSystem());
        // Unlike the other two Phage systems it takes the plugin, giving it access to config such
        // as phageSummoning.
        getEntityStoreRegistry().registerSystem(new PhageTools.PhageSummonSystem(this));
        // Event hooks for the nether world go in during setup, alongside the entity systems.
        nether.registerEvents();
        getEntityStoreRegistry().registerSystem(new MagmaSplitSystem());
        getEntityStoreRegistry().registerSystem(new SweepSystem());
        getEntityStoreRegistry().registerSystem(new GhastUnstuckSystem());
        // Emberkin: drop gold nuggets on death by role
        getEntityStoreRegistry().registerSystem(new PiglinGoldDropSystem());
        // Fire immunity for the nether creatures
        getEntityStoreRegistry().registerSystem(new NetherFireproofSystem());
        getEntityStoreRegistry().registerSystem(new SlimeCushionSystem());
        // Built with netherPortal.new, so each system instance is bound to that sub-system object
        // and shares its fields; the same pattern holds for the bloom and ceiling systems below.
        getEntityStoreRegistry().registerSystem(netherPortal.new PortalPlaceSystem());
        getEntityStoreRegistry().registerSystem(netherPortal.new PortalBreakSystem());
        getEntityStoreRegistry().registerSystem(netherPlant.new BloomPlaceSystem());
        getEntityStoreRegistry().registerSystem(netherPlant.new BloomBreakSystem());
        getEntityStoreRegistry().registerSystem(nether.new CeilingDamageSystem());
        getEntityStoreRegistry().registerSystem(nether.new CeilingDigSystem());
    }

    /**
     * Runs after setup; the sub-systems start in the order nether, plant, portal, before the
     * recipe patch.
     */
    @Override
    protected void start() {
        nether.start();
        netherPlant.start();
        netherPortal.start();
        // Patch the live gold nugget recipe so its displayed output is the gold bar.
        fixGoldRecipeDisplay();
    }

    /**
     * Looks the generated recipe up by id in the CraftingRecipe asset map and, if present,
     * overwrites its private primaryOutput field through reflection with a MaterialQuantity of one
     * Ingredient_Bar_Gold. When the id is missing it logs every asset id containing "Nugget" so
     * the right key can be found. Any reflection failure, such as a renamed field or refused
     * access, is caught and logged, and startup carries on without the patch.
     */
    private void fixGoldRecipeDisplay() {
        try {
            // The cast assumes the asset map is keyed by String ids; getAssetMap's declared type
            // doesn't say so, hence the suppressed warning.
            @SuppressWarnings("unchecked")
            var assets = (Map<String, CraftingRecipe>) CraftingRecipe.getAssetMap().getAssetMap();
            var recipe = assets.get("FenmenexGoldNugget_Recipe_Generated_0");
            if (recipe == null) {
                System.out.println("[AUTOMATON ERR] gold recipe missing, display fix skipped; ids with Nugget: "
                        + assets.keySet().stream().filter(k -> k.contains("Nugget")).toList());
                return;
            }
            // getDeclaredField looks only at CraftingRecipe itself, not superclasses, so the field
            // must be declared directly on that class.
            Field field = CraftingRecipe.class.getDeclaredField("primaryOutput");
            field.setAccessible(true);
            // Only the item id and the quantity of 1 are given; the other constructor arguments
            // are passed as null.
            field.set(recipe, new MaterialQuantity("Ingredient_Bar_Gold", null, null, 1, null));
            if (DEBUG) System.out.println("[AUTOMATON] gold recipe display output patched");
        } catch (Exception ex) {
            System.out.println("[AUTOMATON ERR] gold recipe display fix failed: " + ex);
        }
    }

    /**
     * Stops the sub-systems in the order plant, portal, then nether.
     */
    @Override
    protected void shutdown() {
        netherPlant.shutdown();
        netherPortal.shutdown();
        nether.stop();
    }

    // --- Preview Automaton sweep ---

    /** Sweep whitelist: our own creature roles only. */
    private static final Set<String> ALL_OUR_ROLES = new HashSet<>(Arrays.asList(
            ROLE, ROLE_DOG, ROLE_BRUTE, ROLE_FANG, ROLE_WIDOW,
            ROLE_PIG, "FenmenexPiglinPeon",
            "FenmenexPiglinMarauder", "FenmenexPiglinHunter", "FenmenexPiglinBerserker",
            "FenmenexPiglinPriest", "FenmenexPiglinZombiePeon",
            "FenmenexPiglinZombieMarauder", "FenmenexPiglinZombieHunter",
            "FenmenexPiglinZombieBerserker", "FenmenexPiglinZombiePriest",
            "FenmenexBlaze", "FenmenexGhast", "FenmenexHoglin",
            "FenmenexMagmaCube", "FenmenexMagmaCubeMid", "FenmenexMagmaCubeSmall",
            "FenmenexSkeleton",
            "FenmenexWitherSkeleton",
            "FenmenexPiglin", "FenmenexPiglinZombie",
            "FenmenexStrider"));

    /** Removes every FenmenexStrider on sight; while armed by /glimbo clearall it also removes
     *  every other role in ALL_OUR_ROLES. */
    public static class SweepSystem extends EntityTickingSystem<EntityStore> {
        /** Sweep all our roles until this wall-clock time (epoch ms). 0 = off. */
        static volatile long armedUntil = 0;
        /**
         * Reset and read by ClearAllSub, with the read happening on a separate sleeper thread 3.5
         * s later; the atomic counter keeps increments from tick calls and that read consistent.
         */
        static final AtomicInteger removed = new AtomicInteger();

        @Override
        public Query<EntityStore> getQuery() {
            // Matches every entity; the NPCEntity lookup and the role checks in tick do the
            // filtering.
            return Query.any();
        }

        /**
         * Called once per entity index i in each chunk. Removal goes through the CommandBuffer, so
         * the entity is deleted when the buffer is applied, not during iteration.
         */
        @Override
        public void tick(float dt, int i, ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store,
                         CommandBuffer<EntityStore> cb) {
            try {
                NPCEntity npc = chunk.getComponent(i, NPCEntity.getComponentType());
                if (npc == null) return;
                // Striders are removed wherever they are found, armed or not.
                if ("FenmenexStrider".equals(npc.getRoleName())) {
                    // Striders return before the counter, so they never count toward the clearall
                    // report.
                    cb.removeEntity(chunk.getReferenceTo(i), RemoveReason.REMOVE);
                    return;
                }
                // Example: clearall at t=1000 sets armedUntil=4000; a tick at 3999 carries on to
                // the role check, one at 4001 returns. With the default of 0 the window is always
                // in the past.
                if (System.currentTimeMillis() > armedUntil) return;  // unarmed
                // Only roles in the whitelist are removed; any NPC of another role is left alone,
                // even inside the window.
                if (!ALL_OUR_ROLES.contains(npc.getRoleName())) return;
                cb.removeEntity(chunk.getReferenceTo(i), RemoveReason.REMOVE);
                // Counts only armed removals of whitelisted roles.
                removed.incrementAndGet();
            } catch (Exception e) {
                // never crash the ECS tick
            }
        }
    }

    /** Flying-creature softlock guard (Ghast and Blaze roles): if the position stays near-frozen
     *  for ~12s, move it to a nearby air pocket, or up or down when one is free. Checked once
     *  per 2s per creature. */
    public static class GhastUnstuckSystem extends EntityTickingSystem<EntityStore> {
        /**
         * With this cadence the stuck test fires on the first sample at least 12 s after the
         * anchor, so in practice between 12 and 14 s.
         */
        private static final long CHECK_MS = 2000;   // read cadence per creature
        private static final long STUCK_MS = 12000;  // frozen this long = jammed
        private static final double MOVE_EPS = 0.75; // blocks moved per axis that count as movement
        /**
         * Per-creature state: lastPos is the anchor position, since is when that anchor was set,
         * and lastCheck is the last time the creature was sampled.
         */
        private static final class Watch { Vector3d lastPos; long since; long lastCheck; }
        /**
         * Keyed by UUID rather than chunk index, because an entity's index i changes as it moves
         * between archetype chunks.
         */
        private final Map<UUID, Watch> watch = new ConcurrentHashMap<>();
        /**
         * Shared across every watched creature, so pruning runs at most once a minute system-wide.
         */
        private volatile long lastPrune = 0;

        @Override
        public Query<EntityStore> getQuery() {
            return Query.any();  // filtered by role in tick
        }

        @Override
        public void tick(float dt, int i, ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store,
                         CommandBuffer<EntityStore> cb) {
            try {
                NPCEntity npc = chunk.getComponent(i, NPCEntity.getComponentType());
                if (npc == null) return;
                String role = npc.getRoleName();
                // Only the two flying roles are tracked; all others return before any Watch is
                // created.
                if (!"FenmenexGhast".equals(role) && !"FenmenexBlaze".equals(role)) return;
                UUIDComponent uc = chunk.getComponent(i, UUIDComponent.getComponentType());
                if (uc == null) return;
                long now = System.currentTimeMillis();
                // A new Watch has lastCheck 0, so its first sample passes the rate limit at once
                // and just sets the anchor below.
                Watch w = watch.computeIfAbsent(uc.getUuid(), k -> new Watch());
                if (now - w.lastCheck < CHECK_MS) return;   // rate-limit per entity
                w.lastCheck = now;
                // Entries not sampled for 60 s belong to creatures that are no longer ticked, for
                // example removed or unloaded, and are dropped so the map doesn't keep them.
                if (now - lastPrune > 60000) {              // drop entries not seen for a minute
                    lastPrune = now;
                    watch.values().removeIf(v -> now - v.lastCheck > 60000);
                }
                TransformComponent tc = chunk.getComponent(i, TransformComponent.getComponentType());
                if (tc == null) return;
                Vector3d p = tc.getPosition();
                // Movement is tested per axis against the anchor, not per step: from x=10, samples
                // at 10.3 and 10.6 keep the old anchor, and 10.8 resets it. A diagonal move of 0.5
                // on x and 0.5 on z (about 0.71 blocks) doesn't count as movement.
                if (w.lastPos == null || Math.abs(p.x() - w.lastPos.x()) >= MOVE_EPS
                        || Math.abs(p.y() - w.lastPos.y()) >= MOVE_EPS
                        || Math.abs(p.z() - w.lastPos.z()) >= MOVE_EPS) {
                    w.lastPos = new Vector3d(p.x(), p.y(), p.z());
                    w.since = now;
                    return;
                }
                // Not yet frozen for a full 12 s since the anchor was set.
                if (now - w.since < STUCK_MS) return;
                World world = ((EntityStore)cb.getExternalData()).getWorld();
                if (world == null) return;
                // Try ring offsets of 6 then 4 blocks for a 5-tall air column; otherwise nudge
                // straight up or down into free air.
                int bx = (int) Math.floor(p.x()), by = (int) Math.floor(p.y()),
                    bz = (int) Math.floor(p.z());
                // Start from the current position, so a direction that isn't searched keeps its
                // coordinate unchanged.
                double tx = p.x(), ty = p.y(), tz = p.z();
                boolean moved = false;
                ringOuter:
                for (int ring : new int[]{6, 4}) {
                    // Four straight and four diagonal directions; a diagonal at ring 6 is (6,6),
                    // about 8.5 blocks away horizontally. Ring 6 is tried in full before ring 4,
                    // so farther spots win.
                    for (int[] d : new int[][]{{1,0},{-1,0},{0,1},{0,-1},{1,1},{1,-1},{-1,1},{-1,-1}}) {
                        int x = bx + d[0] * ring, z = bz + d[1] * ring;
                        // The two checks together require air at by through by+4, five blocks in
                        // all; the creature is then placed at p.y+2, inside that column.
                        if (airColumn(world, x, by, z, 3) && airColumn(world, x, by + 3, z, 2)) {
                            // Adding 0.5 centres the creature on the block column; the labelled
                            // break leaves both loops at the first hit.
                            tx = x + 0.5; tz = z + 0.5; ty = p.y() + 2.0; moved = true;
                            break ringOuter;
                        }
                    }
                }
                if (!moved) {
                    // Checks by+1 through by+5 and moves 5 up. The fallback below checks by-4
                    // through by-1 and moves 4 down.
                    if (airColumn(world, bx, by + 1, bz, 5)) ty = p.y() + 5.0;       // hole above
                    else if (airColumn(world, bx, by - 4, bz, 4)) ty = p.y() - 4.0;  // cavity below
                    else {
                        w.since = now;  // no free spot: wait another full stuck period
                        return;
                    }
                }
                // The position is written to the store straight away, not through the
                // CommandBuffer.
                tc.setPosition(new Vector3d(tx, ty, tz));
                store.putComponent(chunk.getReferenceTo(i), TransformComponent.getComponentType(), tc);
                // Re-anchoring at the new spot means a further move needs another full 12 s
                // without movement there.
                w.lastPos = new Vector3d(tx, ty, tz);
                w.since = now;
                if (DEBUG) System.out.println("[AUTOMATON] unstuck " + role + " at " + bx + "," + by + "," + bz
                        + " -> " + (int) tx + "," + (int) ty + "," + (int) tz);
            } catch (Exception e) {
                // never crash the ECS tick
            }
        }

        /** n consecutive "Empty" blocks starting at y; an unreadable block counts as not air. */
        private static boolean airColumn(World world, int x, int y, int z, int n) {
            // Checks blocks y through y+n-1 at one x,z.
            for (int k = 0; k < n; k++) {
                BlockType b = WorldAccess.getBlockType(world, new Vector3i(x, y + k, z));
                if (b == null) return false;
                String id = b.getId();
                // A block type whose id is null passes as air; only a non-null id other than
                // "Empty" fails the column.
                if (id != null && !"Empty".equals(id)) return false;
            }
            return true;
        }
    }

    /** Gives the nether creature roles fire immunity via the Immunity_Fire effect, once per
     *  creature. */
    public static class NetherFireproofSystem extends EntityTickingSystem<EntityStore> {
        /**
         * The robot roles, the base automaton and the autohound are not in this set and never get
         * the effect from this system.
         */
        private static final Set<String> NETHER_ROLES = Set.of(
                ROLE_PIG, "FenmenexPiglinPeon", "FenmenexPiglinMarauder", "FenmenexPiglinHunter",
                "FenmenexPiglinBerserker", "FenmenexPiglinPriest", "FenmenexPiglinZombiePeon",
                "FenmenexPiglinZombieMarauder", "FenmenexPiglinZombieHunter",
                "FenmenexPiglinZombieBerserker", "FenmenexPiglinZombiePriest",
                "FenmenexBlaze", "FenmenexGhast", "FenmenexHoglin",
                "FenmenexMagmaCube", "FenmenexMagmaCubeMid", "FenmenexMagmaCubeSmall",
                "FenmenexSkeleton", "FenmenexWitherSkeleton");
        /**
         * UUIDs already handled. An entry is added before the world-thread task runs, so later
         * ticks don't queue the effect again while it is pending.
         */
        private final Set<UUID> done = ConcurrentHashMap.newKeySet();

        @Override
        public Query<EntityStore> getQuery() {
            return Query.any();
        }

        @Override
        public void tick(float dt, int i, ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store,
                         CommandBuffer<EntityStore> cb) {
            try {
                NPCEntity npc = chunk.getComponent(i, NPCEntity.getComponentType());
                if (npc == null || !NETHER_ROLES.contains(npc.getRoleName())) return;
                UUIDComponent uc = chunk.getComponent(i, UUIDComponent.getComponentType());
                // Set.add returns false for a UUID already present, which gives the
                // once-per-creature rule.
                if (uc == null || !done.add(uc.getUuid())) return;  // fireproof once per creature
                UUID uuid = uc.getUuid();
                World world = ((EntityStore)cb.getExternalData()).getWorld();
                if (world == null) return;
                world.execute(() -> {  // effect writes on the world thread
                    try {
                        Ref<EntityStore> ref = world.getEntityRef(uuid);
                        // The entity is gone by the time the task runs, so its UUID is released
                        // and can be retried if it is seen again.
                        if (ref == null || !ref.isValid()) { done.remove(uuid); return; }
                        Store<EntityStore> es = world.getEntityStore().getStore();
                        EffectControllerComponent ec = es.getComponent(ref, EffectControllerComponent.getComponentType());
                        // An entity without an effect controller keeps its done entry, so it isn't
                        // retried.
                        if (ec == null) return;
                        EntityEffect fx = EntityEffect.getAssetMap().getAssetMap().get("Immunity_Fire");
                        // If the Immunity_Fire asset is missing the effect is skipped, and the
                        // UUID stays in done.
                        if (fx != null) ec.addEffect(ref, fx, es);
                    } catch (Exception ignored) {}
                });
            } catch (Exception e) {}
        }
    }

    /** Fall damage on (or landing just above) a FenmenexSlimeBlock is cancelled and turned into
     *  an upward knockback. */
    public static class SlimeCushionSystem extends EntityEventSystem<EntityStore, Damage> {
        /**
         * Subscribes this system to Damage events; handle is called once per damaged entity.
         */
        public SlimeCushionSystem() {
            super(Damage.class);
        }

        @Override
        public Query<EntityStore> getQuery() {
            return Archetype.empty();
        }

        /**
         * Placed after the gather and filter damage groups and before DamageSystems.ApplyDamage,
         * so it sees the amount those groups produced and its cancellation is set before
         * ApplyDamage handles the event.
         */
        @Nonnull
        @Override
        public Set<Dependency<EntityStore>> getDependencies() {
            return Set.of(
                    new SystemDependency<>(Order.BEFORE, DamageSystems.ApplyDamage.class),
                    new SystemGroupDependency<>(Order.AFTER, DamageModule.get().getGatherDamageGroup()),
                    new SystemGroupDependency<>(Order.AFTER, DamageModule.get().getFilterDamageGroup()));
        }

        @Override
        public void handle(int i, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store,
                           @Nonnull CommandBuffer<EntityStore> cb, @Nonnull Damage dmg) {
            try {
                // An event already cancelled upstream, for example by the filter group, is left
                // untouched and gives no bounce.
                if (dmg.isCancelled()) return;
                DamageCause cause = dmg.getCause();
                // Matches the FALL cause, or any cause whose id contains "fall" in any case.
                // String.valueOf turns a null id into the text "null", which doesn't match.
                if (!(cause == DamageCause.FALL
                        || (cause != null && String.valueOf(cause.getId()).toLowerCase().contains("fall")))) return;
                TransformComponent tc = chunk.getComponent(i, TransformComponent.getComponentType());
                if (tc == null) return;
                World world = ((EntityStore)cb.getExternalData()).getWorld();
                if (world == null) return;
                int bx = (int) Math.floor(tc.getPosition().x());
                int by = (int) Math.floor(tc.getPosition().y());
                int bz = (int) Math.floor(tc.getPosition().z());
                // Checks three blocks, dy = 0, -1, -2, below the floored feet position.
                for (int dy = 0; dy >= -2; dy--) {  // block at feet, or one/two below = landed on it
                    BlockType b = WorldAccess.getBlockType(world, new Vector3i(bx, by + dy, bz));
                    if (b != null && "FenmenexSlimeBlock".equals(b.getId())) {
                        // Read before the amount is zeroed, because it scales the bounce below.
                        float fall = dmg.getAmount();
                        dmg.setCancelled(true);
                        // Both cancel and zero the amount, so nothing later in the damage chain
                        // applies the fall.
                        dmg.setAmount(0);
                        // straight up, 2.5 + 0.12 per damage point, capped at 9
                        double up = Math.min(9.0, 2.5 + fall * 0.12);
                        // Without a UUID the damage stays cancelled, but no bounce is queued.
                        UUIDComponent uc = chunk.getComponent(i, UUIDComponent.getComponentType());
                        if (uc == null) return;
                        UUID u = uc.getUuid();
                        // Example: a fall of 20 gives 2.5 + 20 × 0.12 = 4.9 upward; the 9.0 cap is
                        // reached from about 54 damage, since (9 − 2.5) / 0.12 ≈ 54.2.
                        world.execute(() -> {  // knockback is written on the world thread
                            try {
                                Ref<EntityStore> ref = world.getEntityRef(u);
                                if (ref == null || !ref.isValid()) return;
                                KnockbackComponent k = new KnockbackComponent();
                                k.setVelocity(new Vector3d(0, up, 0));
                                // Velocity type Set with a velocity that has zero horizontal
                                // parts.
                                k.setVelocityType(ChangeVelocityType.Set);
                                k.setDuration(0.25f);
                                world.getEntityStore().getStore()
                                        .putComponent(ref, KnockbackComponent.getComponentType(), k);
                            } catch (Exception ignored) {}
                        });
                        // The first slime block found ends the scan; lower blocks aren't checked.
                        return;
                    }
                }
            } catch (Exception e) {}
        }
    }

    /** Emberkin drop gold nuggets on death: Emberkin 0-1, Ashen Emberkin 1-2. The drop goes
     *  through ItemComponent.generateItemDrops inside the deferred CommandBuffer callback. */
    public static class PiglinGoldDropSystem extends DeathSystems.OnDeathSystem {
        /**
         * The five living Emberkin roles, rolling 0 or 1 nugget.
         */
        private static final Set<String> EMBERKIN_ROLES =
                Set.of("FenmenexPiglinPeon", "FenmenexPiglinMarauder", "FenmenexPiglinHunter",
                        "FenmenexPiglinBerserker", "FenmenexPiglinPriest");
        /**
         * The five Ashen roles, always dropping 1 or 2 nuggets.
         */
        private static final Set<String> ASHEN_ROLES =
                Set.of("FenmenexPiglinZombiePeon", "FenmenexPiglinZombieMarauder",
                        "FenmenexPiglinZombieHunter", "FenmenexPiglinZombieBerserker", "FenmenexPiglinZombiePriest");

        @Override
        public Query<EntityStore> getQuery() {
            return Query.any();
        }

        /**
         * Runs when a DeathComponent is added to an entity; the query matches every entity, so the
         * role check below does the filtering.
         */
        @Override
        public void onComponentAdded(@Nonnull Ref<EntityStore> ref, @Nonnull DeathComponent death,
                                     @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> cb) {
            try {
                NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType());
                if (npc == null) return;
                String role = npc.getRoleName();
                ThreadLocalRandom r = ThreadLocalRandom.current();
                int n;
                if (EMBERKIN_ROLES.contains(role)) n = r.nextInt(2);       // 0-1
                else if (ASHEN_ROLES.contains(role)) n = 1 + r.nextInt(2); // 1-2
                else return;
                // Living Emberkin roll 0 half the time, and then nothing is spawned.
                if (n == 0) return;
                TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
                if (tc == null) return;
                // Drop point is copied at death time, lifted 0.5 above the position.
                Vector3d pos = new Vector3d(tc.getPosition().x(), tc.getPosition().y() + 0.5, tc.getPosition().z());
                // Spawning is deferred to the CommandBuffer, where the callback gets a store s to
                // add entities to; n and pos are captured as final values.
                cb.run(s -> {
                    try {
                        List<ItemStack> stacks = List.of(new ItemStack("FenmenexGoldNugget", n));
                        // generateItemDrops builds entity holders for one stack of n nuggets, and
                        // addEntities then spawns them with reason SPAWN.
                        var holders = ItemComponent.generateItemDrops(s, stacks, pos,
                                new Rotation3f(0, 0, 0));
                        s.addEntities(holders, AddReason.SPAWN);
                    } catch (Exception ex) {
                        System.out.println("[AUTOMATON] nugget drop failed: " + ex);
                    }
                });
            } catch (Exception e) {
                // death drop must never crash the death pipeline
            }
        }
    }

    /** Salamander split: when a FenmenexMagmaCube dies two FenmenexMagmaCubeMid spawn near the
     *  death spot, and a FenmenexMagmaCubeMid splits into two FenmenexMagmaCubeSmall. */
    public static class MagmaSplitSystem extends DeathSystems.OnDeathSystem {
        @Override
        public Query<EntityStore> getQuery() {
            return Query.any();
        }

        /**
         * The switch picks the child role from the dying role; every other role, including
         * FenmenexMagmaCubeSmall, returns without spawning.
         */
        @Override
        public void onComponentAdded(@Nonnull Ref<EntityStore> ref, @Nonnull DeathComponent death,
                                     @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> cb) {
            try {
                NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType());
                if (npc == null) return;
                String child;
                switch (npc.getRoleName()) {
                    case "FenmenexMagmaCube" -> child = "FenmenexMagmaCubeMid";
                    case "FenmenexMagmaCubeMid" -> child = "FenmenexMagmaCubeSmall";
                    default -> { return; }   // only the big two split
                }
                if (DEBUG) System.out.println("[MAGMA] death of " + npc.getRoleName() + " -> split into 2x " + child);
                TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
                if (tc == null) { System.out.println("[MAGMA] no transform, abort"); return; }
                // Copied now so the deferred task doesn't read the dying entity's transform later.
                Vector3d at = new Vector3d(tc.getPosition());
                NPCPlugin npcPlugin = NPCPlugin.get();
                // A negative index means the child role asset isn't loaded; the split is skipped
                // with a log line.
                int roleIdx = npcPlugin.getIndex(child);
                if (roleIdx < 0) { System.out.println("[MAGMA] role missing: " + child); return; }
                // spawn deferred through the CommandBuffer
                cb.run(target -> {
                    // Two children each run, spawned one by one; a failure in one is logged and
                    // doesn't stop the other.
                    for (int n = 0; n < 2; n++) {
                        // Each child gets its own random angle, so the two may land close
                        // together.
                        double ang = Math.random() * Math.PI * 2;
                        // Example: ang = 0 puts a child 0.8 blocks along +x, 0.3 blocks higher,
                        // with the same z.
                        Vector3d pos = new Vector3d(at.x() + Math.cos(ang) * 0.8, at.y() + 0.3, at.z() + Math.sin(ang) * 0.8);
                        try {
                            // The child faces outward along its offset, as the angle in degrees
                            // becomes the yaw.
                            var r = npcPlugin.spawnEntity(target, roleIdx, pos, new Rotation3f(0, (float) Math.toDegrees(ang), 0), null, null);
                            if (DEBUG) System.out.println("[MAGMA] spawn " + (n + 1) + ": " + (r != null ? "ok" : "FAILED"));
                        } catch (Exception ex) {
                            System.out.println("[MAGMA] deferred spawn error: " + ex);
                        }
                    }
                });
            } catch (Exception e) {
                System.out.println("[MAGMA] split error: " + e);
            }
        }
    }

    /** Admin-only: /glimbo is for OPs. All subcommands check this gate. */
    private boolean requireOp(PlayerRef player) {
        // Passes only when the permissions module grants the player the "*" node.
        try {
            if (PermissionsModule.get().hasPermission(player.getUuid(), "*")) return true;
        } catch (Exception ignored) {}
        // Also reached when the permission lookup throws, so an error counts as refusal and the
        // player still gets the message.
        player.sendMessage(Message.raw("This command is for admins (OP) only."));
        return false;
    }

    // --- Shared spawn/clear helpers ---

    private void spawnPreview(Store<EntityStore> store, Ref<EntityStore> ref, PlayerRef player,
                              World world, String role) {
        // The player's transform is read on the calling thread; only the spawn is queued to the
        // world thread.
        TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
        if (tc == null) return;
        Vector3d pos = new Vector3d(tc.getPosition());
        // Spawn in front of the player
        double yaw = Math.toRadians(tc.getRotation().yaw());
        double dx = -Math.sin(yaw);
        double dz = -Math.cos(yaw);
        // The Djinn spawns 8 blocks up and 8 ahead; everything else 3.5 ahead at the player's height.
        double upOffset = "FenmenexGhast".equals(role) ? 8.0 : 0.0;
        // The Djinn goes 8 ahead and 8 up; every other role goes 3.5 ahead at the player's height.
        double fwd = "FenmenexGhast".equals(role) ? 8.0 : 3.5;
        // Example: a player at (0, 64, 0) with yaw 0 summoning a brute gets a target of (0, 64,
        // -3.5).
        Vector3d target = new Vector3d(pos.x() + dx * fwd, pos.y() + upOffset, pos.z() + dz * fwd);
        // Face away from the player
        float facing = (float) Math.toDegrees(Math.atan2(-(pos.x() - target.x()),
                                                         -(pos.z() - target.z())));

        // Role lookup and spawn run on the world thread; each outcome, success or failure, is
        // reported to the player from there.
        world.execute(() -> {
            try {
                NPCPlugin npcPlugin = NPCPlugin.get();
                int roleIdx = npcPlugin.getIndex(role);
                if (roleIdx < 0) {
                    player.sendMessage(Message.raw("Role missing: " + role));
                    return;
                }
                // Spawns into the store captured from the command, with yaw only; pitch and roll
                // are 0.
                var result = npcPlugin.spawnEntity(store, roleIdx, target, new Rotation3f(0, facing, 0), null, null);
                if (result == null) {
                    player.sendMessage(Message.raw("Spawn failed."));
                    return;
                }
                // result.first() is the new entity's Ref; its UUID is what the preview list keeps.
                UUIDComponent uc = store.getComponent(result.first(), UUIDComponent.getComponentType());
                // Only previews with a UUID component are recorded, so only those can be removed
                // by /glimbo clear.
                if (uc != null) spawned.add(uc.getUuid());
                player.sendMessage(Message.raw(displayName(role) + " spawned. /glimbo clear removes them again."));
            } catch (Exception e) {
                player.sendMessage(Message.raw("Spawn error: " + e.getMessage()));
            }
        });
    }

    /**
     * Removes every preview recorded by spawnPreview, for all players, since the list belongs to
     * the plugin and not to a player.
     */
    private void clearPreview(Store<EntityStore> store, PlayerRef player, World world) {
        List<UUID> toClear;
        // The snapshot and the clear share one lock, so a spawn recorded after this point waits
        // for the next clear. Entries are dropped from the list even if their removal fails later.
        synchronized (spawned) {
            toClear = new ArrayList<>(spawned);
            spawned.clear();
        }
        world.execute(() -> {
            int removed = 0;
            // Each UUID is resolved again on the world thread; a preview already killed or removed
            // has no valid ref and is skipped.
            for (UUID id : toClear) {
                try {
                    Ref<EntityStore> ref = world.getEntityRef(id);
                    if (ref != null && ref.isValid()) {
                        store.removeEntity(ref, RemoveReason.REMOVE);
                        removed++;
                    }
                } catch (Exception ignored) {}
            }
            // The reported count covers only entities actually removed, not the size of the
            // snapshot.
            player.sendMessage(Message.raw("Removed " + removed + " Automaton(s)."));
        });
    }

    // --- /glimbo and its subcommands ---

    public static class AutomatonCommand extends AbstractPlayerCommand {
        private final FenmenexAutomaton plugin;

        /**
         * The command framework's permission requirement is dropped here, and each execute calls
         * requireOp instead; the same pattern holds for every subcommand below.
         */
        public AutomatonCommand(FenmenexAutomaton plugin) {
            super("glimbo", "(OP) Limbo & creature previews: /glimbo [dog|brute|fang|widow|hogman|emberkin|limbo|clear|relight] - brute/fang/widow are HOSTILE");
            this.requireNoPermission();
            this.plugin = plugin;
            // Subcommands are all attached during construction, each sharing this plugin instance.
            addSubCommand(new DogSub(plugin));
            addSubCommand(new RoleSub(plugin, "brute", ROLE_BRUTE, "Spawn an Iron Brute (HOSTILE robot trork)"));
            addSubCommand(new RoleSub(plugin, "fang", ROLE_FANG, "Spawn a Cobalt Fang (HOSTILE robot wolf)"));
            addSubCommand(new RoleSub(plugin, "widow", ROLE_WIDOW, "Spawn an Onyx Widow (HOSTILE robot spider)"));
            addSubCommand(new RoleSub(plugin, "hogman", ROLE_PIG, "Spawn a Hogman (pig head grafted onto a trork body, peaceful)"));
            addSubCommand(new PiglinSub(plugin));
            addSubCommand(new RoleSub(plugin, "ifrit", "FenmenexBlaze", "Spawn an Ifrit (HOSTILE flying fireball shooter)"));
            addSubCommand(new RoleSub(plugin, "djinn", "FenmenexGhast", "Spawn a Djinn (HOSTILE giant flying fireball shooter)"));
            addSubCommand(new RoleSub(plugin, "salamander", "FenmenexMagmaCube", "Spawn a Greater Salamander (HOSTILE, splits twice on death)"));
            addSubCommand(new RoleSub(plugin, "calydon", "FenmenexHoglin", "Spawn a Calydon (HOSTILE lilac boar with giant tusks)"));
            addSubCommand(new RoleSub(plugin, "skeleton", "FenmenexSkeleton", "Spawn a Skeleton (HOSTILE kiting archer, bare bones)"));
            addSubCommand(new RoleSub(plugin, "draugr", "FenmenexWitherSkeleton", "Spawn a Draugr (HOSTILE big black melee skeleton)"));
            addSubCommand(new ClearSub(plugin));
            addSubCommand(new ClearAllSub(plugin));
            addSubCommand(new NetherSub(plugin));
            addSubCommand(new OreSub(plugin));
            addSubCommand(new OreShowSub(plugin));
            addSubCommand(new RelightSub(plugin));
        }

        /**
         * A bare /glimbo with no subcommand spawns the base ROLE preview.
         */
        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                               @Nonnull World world) {
            if (!plugin.requireOp(player)) return;
            plugin.spawnPreview(store, ref, player, world, ROLE);
        }
    }

    public static class RoleSub extends AbstractPlayerCommand {
        private final FenmenexAutomaton plugin;
        private final String role;

        /**
         * Generic subcommand: name is what the player types, and role is the NPC role id handed to
         * spawnPreview.
         */
        public RoleSub(FenmenexAutomaton plugin, String name, String role, String desc) {
            super(name, desc);
            this.requireNoPermission();
            this.plugin = plugin;
            this.role = role;
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                               @Nonnull World world) {
            if (!plugin.requireOp(player)) return;
            plugin.spawnPreview(store, ref, player, world, role);
        }
    }

    /** /glimbo ore <radius> — counts adamantite (magma ore) blocks around the player.
     *  Non-destructive scan. */
    public static class OreSub extends AbstractPlayerCommand {
        private final FenmenexAutomaton plugin;
        private final RequiredArg<Integer> radiusArg;

        /**
         * Scan only: blocks are read and counted, never changed.
         */
        public OreSub(FenmenexAutomaton plugin) {
            super("ore", "Count adamantite ore around you, e.g. /glimbo ore 15");
            this.requireNoPermission();
            this.plugin = plugin;
            // A required integer; the command framework parses it before execute runs.
            this.radiusArg = withRequiredArg("radius", "half box edge in blocks (max 32)", ArgTypes.INTEGER);
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                               @Nonnull World world) {
            if (!plugin.requireOp(player)) return;
            // Clamped to 1..32, so 50 becomes 32 and 0 or -5 becomes 1. At r = 32 the box is 65 ×
            // 65 = 4225 columns, each up to 65 blocks tall.
            int r = Math.min(32, Math.max(1, radiusArg.get(ctx)));
            TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
            if (tc == null) {
                ctx.sendMessage(Message.raw("Could not read your position."));
                return;
            }
            // Math.floor rounds negative coordinates down, so x = -0.5 gives block -1 rather than
            // 0.
            int px = (int) Math.floor(tc.getPosition().x());
            int py = (int) Math.floor(tc.getPosition().y());
            int pz = (int) Math.floor(tc.getPosition().z());
            // The scan runs on the world thread; the message is sent from there when it ends.
            world.execute(() -> {
                int solid = 0, cracked = 0, unloaded = 0;
                List<String> sample = new ArrayList<>();
                for (int x = px - r; x <= px + r; x++) {
                    for (int z = pz - r; z <= pz + r; z++) {
                        // A column whose chunk isn't in memory is counted as unloaded and skipped,
                        // so the tally covers loaded chunks only; unloaded counts columns, not
                        // chunks.
                        long cidx = ChunkUtil.indexChunkFromBlock(x, z);
                        if (WorldAccess.getChunkIfInMemory(world, cidx) == null) { unloaded++; continue; }
                        // The vertical range is clamped to 0..319, so near those limits the box is
                        // shorter than 2r + 1.
                        int yLo = Math.max(0, py - r), yHi = Math.min(319, py + r);
                        for (int y = yLo; y <= yHi; y++) {
                            BlockType b = WorldAccess.getBlockType(world, new Vector3i(x, y, z));
                            // Block positions that can't be read, or have no id, are skipped
                            // without being counted.
                            if (b == null || b.getId() == null) continue;
                            boolean isSolid = "Ore_Adamantite_Magma".equals(b.getId());
                            boolean isCracked = "Ore_Adamantite_Magma_Cracked".equals(b.getId());
                            if (isSolid || isCracked) {
                                if (isSolid) solid++; else cracked++;
                                // Keeps the first ten hits in scan order: x outer, then z, then y
                                // rising.
                                if (sample.size() < 10) sample.add(x + "," + y + "," + z);
                            }
                        }
                    }
                }
                StringBuilder sb = new StringBuilder("Adamantite in ±" + r + ": " + (solid + cracked)
                        + " blocks (" + solid + " solid, " + cracked + " cracked)");
                // Sample coordinates are joined with " | ", and the unloaded note is added only
                // when some columns were skipped.
                if (!sample.isEmpty()) sb.append(" at ").append(String.join(" | ", sample));
                if (unloaded > 0) sb.append(" [").append(unloaded).append(" columns unloaded]");
                player.sendMessage(Message.raw(sb.toString()));
            });
        }
    }

    /** /glimbo oreshow <radius> — clears up to 20 blocks of the column directly above every
     *  adamantite ore within the radius, leaving the ore blocks themselves in place. */
    public static class OreShowSub extends AbstractPlayerCommand {
        private final FenmenexAutomaton plugin;
        private final RequiredArg<Integer> radiusArg;

        public OreShowSub(FenmenexAutomaton plugin) {
            super("oreshow", "Expose adamantite veins around you, e.g. /glimbo oreshow 15");
            this.requireNoPermission();
            this.plugin = plugin;
            this.radiusArg = withRequiredArg("radius", "half box edge in blocks (max 32)", ArgTypes.INTEGER);
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                               @Nonnull World world) {
            if (!plugin.requireOp(player)) return;
            // Same 1..32 clamp and floor-based centring as OreSub.
            int r = Math.min(32, Math.max(1, radiusArg.get(ctx)));
            TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
            if (tc == null) { ctx.sendMessage(Message.raw("Could not read your position.")); return; }
            int px = (int) Math.floor(tc.getPosition().x());
            int py = (int) Math.floor(tc.getPosition().y());
            int pz = (int) Math.floor(tc.getPosition().z());
            world.execute(() -> {
                int exposed = 0;
                for (int x = px - r; x <= px + r; x++) {
                    for (int z = pz - r; z <= pz + r; z++) {
                        // Unloaded columns are skipped silently here; nothing counts them.
                        if (WorldAccess.getChunkIfInMemory(world, ChunkUtil.indexChunkFromBlock(x, z)) == null) continue;
                        int yLo = Math.max(0, py - r), yHi = Math.min(319, py + r);
                        for (int y = yLo; y <= yHi; y++) {
                            var b = WorldAccess.getBlockType(world, new Vector3i(x, y, z));
                            if (b == null || b.getId() == null) continue;
                            if (!"Ore_Adamantite_Magma".equals(b.getId())
                                    && !"Ore_Adamantite_Magma_Cracked".equals(b.getId())) continue;
                            // clear the column above this ore until the first air or ore block
                            for (int up = y + 1; up <= Math.min(319, y + 20); up++) {
                                var ce = WorldAccess.getBlockType(world, new Vector3i(x, up, z));
                                // A block that can't be read, or has no id, also stops the
                                // clearing, like air.
                                if (ce == null || ce.getId() == null || "Empty".equals(ce.getId())) break;
                                // Stacked ore stays: the y loop reaches it and clears above it in turn.
                                if ("Ore_Adamantite_Magma".equals(ce.getId())
                                        || "Ore_Adamantite_Magma_Cracked".equals(ce.getId())) break;
                                // Every block up to that stop, at most 20 above the ore and never
                                // past y = 319, is set to "Empty".
                                WorldAccess.setBlock(world, x, up, z, "Empty");
                            }
                            // Counts every ore block found, including those with nothing above
                            // them to clear.
                            exposed++;
                        }
                    }
                }
                player.sendMessage(Message.raw("Exposed " + exposed + " adamantite blocks in ±" + r + " - look for open shafts."));
            });
        }
    }

    /** /glimbo limbo — join Limbo, or create it on first use. */
    public static class NetherSub extends AbstractPlayerCommand {
        private final FenmenexAutomaton plugin;

        public NetherSub(FenmenexAutomaton plugin) {
            super("limbo", "Enter Limbo (creates the world on first use)");
            this.requireNoPermission();
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                               @Nonnull World world) {
            if (!plugin.requireOp(player)) return;
            // The world is looked up by the name "limbo". When it doesn't exist yet, only creation
            // runs here and this branch doesn't teleport the player.
            World limbo = Universe.get().getWorld("limbo");
            if (limbo == null) {
                plugin.nether.createAndLoadWorld(ctx);
            } else {
                // Moves the player's ref from the current world into the limbo world.
                plugin.nether.teleport(world, ref, limbo, ctx);
            }
        }
    }

    public static class DogSub extends AbstractPlayerCommand {
        private final FenmenexAutomaton plugin;

        public DogSub(FenmenexAutomaton plugin) {
            super("dog", "Spawn an Autohound preview");
            this.requireNoPermission();
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                               @Nonnull World world) {
            // Spawns the Autohound role through the same preview path, so /glimbo clear removes it
            // too.
            if (!plugin.requireOp(player)) return;
            plugin.spawnPreview(store, ref, player, world, ROLE_DOG);
        }
    }

    /** Emberkin spawn: pick a specific one (/glimbo emberkin peon|marauder|hunter|berserker|priest,
     *  or their zombie variants) or roll one of the five Emberkin roles at random. */
    public static class PiglinSub extends AbstractPlayerCommand {
        private final FenmenexAutomaton plugin;

        /**
         * Registers ten role subcommands plus "zombie"; a bare /glimbo emberkin draws from the
         * living roles only.
         */
        public PiglinSub(FenmenexAutomaton plugin) {
            super("emberkin", "Spawn an armed Emberkin (HOSTILE) - random, or pick one: /glimbo emberkin [peon|marauder|hunter|berserker|priest]");
            this.requireNoPermission();
            this.plugin = plugin;
            // "FenmenexPiglinPeon" becomes "peon", and "FenmenexPiglinZombiePeon" becomes
            // "zombiepeon". Neither collides with the "zombie" subcommand.
            for (String role : PIGLIN_ROLES)
                addSubCommand(new RoleSub(plugin, role.substring("FenmenexPiglin".length()).toLowerCase(),
                        role, "Spawn a " + displayName(role) + " (HOSTILE)"));
            // Stripping "FenmenexPiglin" leaves "ZombiePeon" and similar, which lower-case to
            // "zombiepeon" and so on.
            for (String role : PIGLIN_ZOMBIE_ROLES)
                addSubCommand(new RoleSub(plugin, role.substring("FenmenexPiglin".length()).toLowerCase(),
                        role, "Spawn a " + displayName(role) + " (HOSTILE)"));
            // The exact name "zombie" is reserved for the random Ashen pick, distinct from the
            // longer generated names.
            addSubCommand(new ZombieSub(plugin));
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                               @Nonnull World world) {
            if (!plugin.requireOp(player)) return;
            // Math.random() × 5 lies in [0, 5), and the cast truncates, giving each index 0..4 a 1
            // in 5 chance; for example 0.73 × 5 = 3.65 picks index 3, FenmenexPiglinBerserker.
            String role = PIGLIN_ROLES[(int) (Math.random() * PIGLIN_ROLES.length)];
            plugin.spawnPreview(store, ref, player, world, role);
        }
    }

    /** /glimbo emberkin zombie — random Ashen Emberkin. */
    public static class ZombieSub extends AbstractPlayerCommand {
        private final FenmenexAutomaton plugin;

        public ZombieSub(FenmenexAutomaton plugin) {
            super("zombie", "Spawn a random Ashen Emberkin (HOSTILE)");
            this.requireNoPermission();
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                               @Nonnull World world) {
            if (!plugin.requireOp(player)) return;
            // Same uniform pick over the five Ashen roles.
            String role = PIGLIN_ZOMBIE_ROLES[(int) (Math.random() * PIGLIN_ZOMBIE_ROLES.length)];
            plugin.spawnPreview(store, ref, player, world, role);
        }
    }

    /** /glimbo clearall — sweep world-wide for all Fenmenex creatures (any session), which the
     *  session-based /glimbo clear can't see. Arms the SweepSystem for 3s. */
    public static class ClearAllSub extends AbstractPlayerCommand {
        private final FenmenexAutomaton plugin;

        public ClearAllSub(FenmenexAutomaton plugin) {
            super("clearall", "Remove ALL Fenmenex preview creatures world-wide (any session)");
            this.requireNoPermission();
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                               @Nonnull World world) {
            if (!plugin.requireOp(player)) return;
            // Reset before arming, so the reported count covers only this window; a second
            // clearall within the window resets it again and extends armedUntil.
            SweepSystem.removed.set(0);
            // From here SweepSystem removes every whitelisted role it ticks for the next 3000 ms,
            // in every world where that system runs.
            SweepSystem.armedUntil = System.currentTimeMillis() + 3000;
            player.sendMessage(Message.raw("Sweeping all Fenmenex creatures (3s)..."));
            world.execute(() -> {});
            // report the count once the sweep window has passed
            new Thread(() -> {
                // Sleeps 500 ms past the 3000 ms window, so removals from the last ticks of the
                // window are included in the count.
                try { Thread.sleep(3500); } catch (InterruptedException ignored) {}
                // The message is sent from this background thread, not the world thread.
                player.sendMessage(Message.raw("Removed " + SweepSystem.removed.get() + " creature(s) world-wide."));
            }).start();
        }
    }

    /** /glimbo relight — re-measure sky light columns around the player. */
    public static class RelightSub extends AbstractPlayerCommand {
        private final FenmenexAutomaton plugin;

        public RelightSub(FenmenexAutomaton plugin) {
            super("relight", "Re-measure sky light columns around you (fixes bright command-carved ceiling rooms)");
            this.requireNoPermission();
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                               @Nonnull World world) {
            if (!plugin.requireOp(player)) return;
            // Without a transform the command returns without any message to the player.
            TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
            if (tc == null) return;
            // Passes the floored x and z of the player; relightArea decides the area around them
            // and reports through ctx.
            plugin.nether.relightArea(world, ctx, (int) Math.floor(tc.getPosition().x()),
                    (int) Math.floor(tc.getPosition().z()));
        }
    }

    public static class ClearSub extends AbstractPlayerCommand {
        private final FenmenexAutomaton plugin;

        public ClearSub(FenmenexAutomaton plugin) {
            super("clear", "Remove all preview Automatons");
            this.requireNoPermission();
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                               @Nonnull World world) {
            if (!plugin.requireOp(player)) return;
            // Drains the shared preview list using the caller's store and world to resolve and
            // remove the recorded UUIDs.
            plugin.clearPreview(store, player, world);
        }
    }
}
