/*
 * Turns rectangles of emberrock into portal blocks when a frame block is placed, clears connected
 * portal blocks when the frame is broken, and moves players between the world named "limbo" and
 * other worlds when a scan finds them standing in a portal. A 50 ms scheduled task posts one scan
 * per world onto that world's thread. Each scan shares cooldown, last-position and exit-pending
 * maps keyed by player UUID to decide who may travel. Leaving for the Nether stores a standable
 * spot beside the player's portal in portalOrigins and writes it to portals.json at once;
 * returning reads it back. Arrivals go to the front of a return gate that ensureReturnGate reuses
 * or builds near the Nether spawn and records in returnGates. The two event systems trigger
 * ignition, collapse, spawn protection and random emberrock drops; start must run before scanning,
 * and shutdown stops the scan and writes unsaved origins.
 */
package de.fenmenex.automaton;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.spawn.GlobalSpawnProvider;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * Nether portal mechanics: igniting and collapsing emberrock portals, the scan loop that
 * teleports players standing in a portal between the overworld and the Nether, the
 * persisted overworld return spots, and the return gate at the Nether spawn.
 */
public class NetherPortal {
    /**
     * Frame material, and the held item id that triggers an ignition check when placed.
     */
    static final String EMBERROCK = "FenmenexEmberrock";
    /**
     * Block id that fills a lit frame; the scan teleports players standing in it.
     */
    static final String EMBERPORTAL = "FenmenexEmberportal";
    /** Persisted portal origins: player UUID -> the overworld spot beside the portal they
     *  last crossed from, so leaving the Nether returns them there. */
    private static final String PORTALS_FILE = "plugins/FenmenexLimbo/portals.json";
    // The Nether return gate: a 4-wide × 5-tall frame of emberrock with a 2-wide × 3-tall
    // portal opening, entered from its front (+Z).
    private static final int GATE_W = 4, GATE_H = 5, GATE_IN_W = 2, GATE_IN_H = 3;
    /** Where a player is placed when returning through a portal. */
    static class PortalOrigin {
        /**
         * Block coordinates of the player's feet; the return teleport adds 0.5 to x and z to
         * centre the player in that block. Gson fills these fields by name when portals.json is
         * loaded.
         */
        String world; int x, y, z;
        PortalOrigin(String world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }
    }

    // Portal scan state: per-player teleport cooldowns, last seen positions, and players
    // who must step out of a portal before it can take them again.
    private final ConcurrentHashMap<UUID, Long> portalCooldowns = new ConcurrentHashMap<>();
    /**
     * The player's position from the previous scan, stored as a fresh copy, so a player who
     * crossed a portal between two samples is still caught; it is removed on teleport.
     */
    private final ConcurrentHashMap<UUID, Vector3d> portalLastPositions = new ConcurrentHashMap<>();
    /**
     * Players already teleported who have not yet been seen outside a portal; while a player is in
     * this set, they are not teleported again, even after the cooldown ends.
     */
    private final Set<UUID> portalExitPending = ConcurrentHashMap.newKeySet();
    /**
     * Nether world name -> (gate column x, sill y, gate z), where the sill is the bottom frame
     * row; findSpawnPoint places arrivals one block above it and one block in front.
     */
    private final ConcurrentHashMap<String, Vector3i> returnGates = new ConcurrentHashMap<>();
    /**
     * Handle of the repeating scan, kept so shutdown can cancel it.
     */
    private ScheduledFuture<?> scanTask;
    /**
     * Keyed by the UUID string, the form the object keys take in portals.json; load replaces the
     * whole map.
     */
    private Map<String, PortalOrigin> portalOrigins = new ConcurrentHashMap<>();
    /**
     * Set before each save and cleared only when a save succeeds, so shutdown writes again after a
     * failed save.
     */
    private volatile boolean portalsDirty = false;

    /**
     * Supplies the config values (drop chance, spawn-protect radius) and the Nether spawn-state
     * store.
     */
    private final FenmenexAutomaton plugin;

    NetherPortal(FenmenexAutomaton plugin) {
        this.plugin = plugin;
    }

    // The eight horizontal neighbours checked for a standable spot beside a portal.
    private static final int[] SPOT_DX = {0, 0, 1, -1, 1, 1, -1, -1};
    /**
     * Paired by index with SPOT_DX: +Z, -Z, +X, -X, then the four diagonals; findFreeSpotBeside
     * takes the first standable one, so straight neighbours win over diagonals.
     */
    private static final int[] SPOT_DZ = {1, -1, 0, 0, 1, -1, 1, -1};

    /**
     * Trace output, printed only when FenmenexAutomaton.DEBUG is set.
     */
    private static void log(String m) { if (FenmenexAutomaton.DEBUG) System.out.println("[NETHERPORTAL] " + m); }

    /** Always-on error log for portal failures. */
    private static void logErr(String m, Exception e) {
        System.out.println("[NETHERPORTAL ERR] " + m + (e != null ? ": " + e : ""));
    }

    /**
     * A null block type, a null id, or the id "Empty" all count as air, so failed lookups read as
     * open space in the interior, standable and ground checks.
     */
    private static boolean isAir(BlockType bt) {
        return bt == null || bt.getId() == null || "Empty".equals(bt.getId());
    }

    /**
     * False when the lookup yields null, so an unresolved block never matches a frame or portal
     * id.
     */
    private static boolean idEquals(World world, int x, int y, int z, String id) {
        BlockType bt = WorldAccess.getBlockType(world, new Vector3i(x, y, z));
        return bt != null && id.equals(bt.getId());
    }

    // Start / stop — the scan loop polls for players standing in a portal.

    void start() {
        // Origins are loaded before the first scan, so a player already in the Nether can return
        // to a spot saved before a restart.
        loadPortalOrigins();
        // Runs every 50 ms on the shared scheduler; each run only posts work to each world's
        // thread.
        scanTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
            // An exception escaping a fixed-rate task would cancel all later runs, so every
            // failure is swallowed to keep the loop alive.
            try { scanPortalPlayers(); } catch (Throwable ignored) {}
        }, 50, 50, TimeUnit.MILLISECONDS);
    }

    void shutdown() {
        // cancel(false) lets a run already in progress finish.
        if (scanTask != null) { scanTask.cancel(false); scanTask = null; }
        // Each departure already saves, so this only writes when the last save failed.
        if (portalsDirty) savePortalOrigins();
    }

    // Portal lighting and collapse.

    void tryIgnitePortal(World world, Vector3i pos) {
        // Scan all frame configurations in the neighbourhood of the placed block.
        for (int axis = 0; axis < 2; axis++) {          // 0 = plane varies along X, 1 = along Z
            // For each interior size (w 1..3 wide, h 2..4 tall), ox and oy slide the interior's
            // lower-left corner so the placed block can sit in any side column or row of the
            // frame. ox = 1 puts it in the left column, ox = -w in the right, oy = 1 in the bottom
            // row, oy = -h in the top row. The first fit lights and returns, so X-plane frames and
            // smaller interiors are tried first.
            for (int w = 1; w <= 3; w++) {
                for (int h = 2; h <= 4; h++) {
                    for (int ox = -w - 1; ox <= 1; ox++) {
                        for (int oy = -h - 1; oy <= 1; oy++) {
                            // Only the coordinate along the frame's plane moves; the other
                            // horizontal coordinate stays that of the placed block.
                            int bx = axis == 0 ? pos.x + ox : pos.x;
                            int bz = axis == 0 ? pos.z : pos.z + ox;
                            int by = pos.y + oy;
                            if (checkAndIgnite(world, axis, bx, by, bz, w, h)) return;
                        }
                    }
                }
            }
        }
    }

    private boolean checkAndIgnite(World world, int axis, int bx, int by, int bz,
                                   int w, int h) {
        // (bx, by, bz) is the interior's bottom-left block and (dx, dz) the unit step along its
        // width. Example: axis 1, w 2, h 3 at (5, 64, 10) checks interior z 10..11 and y 64..66,
        // frame rows at y 63 and 67, and columns at z 9 and 12.
        int dx = axis == 0 ? 1 : 0, dz = axis == 0 ? 0 : 1;

        // 1. Interior must be all air.
        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                BlockType bt = WorldAccess.getBlockType(world, new Vector3i(bx + i * dx, by + j, bz + i * dz));
                if (!isAir(bt)) return false;
            }
        }

        // 2. Frame must be all EMBERROCK: bottom + top rows, plus left and right columns.
        for (int i = 0; i < w; i++) {
            // Rows span only the interior width and columns only the interior height, so the four
            // corner blocks are never read and a frame lights whether or not its corners are
            // present.
            if (!idEquals(world, bx + i * dx, by - 1, bz + i * dz, EMBERROCK)) return false;
            if (!idEquals(world, bx + i * dx, by + h, bz + i * dz, EMBERROCK)) return false;
        }
        for (int j = 0; j < h; j++) {
            if (!idEquals(world, bx - dx, by + j, bz - dz, EMBERROCK)) return false;
            if (!idEquals(world, bx + w * dx, by + j, bz + w * dz, EMBERROCK)) return false;
        }

        // 3. Ignite — set the whole interior to EMBERPORTAL.
        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                // Nothing records the lit portal, so a later collapse finds its blocks only by
                // flood fill.
                WorldAccess.setBlock(world, bx + i * dx, by + j, bz + i * dz, EMBERPORTAL);
            }
        }
        return true;
    }

    /**
     * Flood-fills over face neighbours, turning connected emberportal blocks into empty ones. The
     * origin block itself is never tested, only its six neighbours, so breaking a frame block
     * clears the portal touching it. At most 64 blocks are cleared per call.
     */
    void collapsePortalAt(World world, Vector3i origin) {
        ArrayDeque<Vector3i> queue = new ArrayDeque<>();
        Set<Long> visited = new HashSet<>();
        int[][] dirs = {{1,0,0},{-1,0,0},{0,1,0},{0,-1,0},{0,0,1},{0,0,-1}};

        for (int[] d : dirs) queue.add(new Vector3i(origin.x + d[0], origin.y + d[1], origin.z + d[2]));

        int collapsed = 0;
        while (!queue.isEmpty() && collapsed < 64) {
            Vector3i v = queue.poll();
            // Packs x (26 bits), y (12 bits) and z (26 bits) into one long for the visited set;
            // for (1, 2, 3) the key is (1 << 38) | (2 << 26) | 3.
            long key = (((long)(v.x & 0x3FFFFFF)) << 38) | (((long)(v.y & 0xFFF)) << 26) | (v.z & 0x3FFFFFF);
            // The same position is queued from several neighbours; the visited set skips the
            // repeats.
            if (!visited.add(key)) continue;
            // A non-portal block ends the fill in that direction, and its neighbours are not
            // queued.
            if (!idEquals(world, v.x, v.y, v.z, EMBERPORTAL)) continue;
            WorldAccess.setBlock(world, v.x, v.y, v.z, "Empty", 3076);
            // Only cleared blocks count, so visits to non-portal blocks don't use up the 64-block
            // budget.
            collapsed++;
            for (int[] d : dirs) queue.add(new Vector3i(v.x + d[0], v.y + d[1], v.z + d[2]));
        }
    }

    // Portal teleport scan — a once-per-tick loop that finds players standing in a portal
    // and moves them between the overworld and the Nether.

    private static boolean isNetherWorld(String name) {
        // Only the world named "limbo" is the Nether; every other world acts as the overworld side
        // for portal travel.
        return "limbo".equals(name);
    }

    /** True if the block at the feet or the one above is a portal block (loaded chunks only). */
    private boolean isInPortal(World world, Vector3d pos) {
        // Flooring maps negative coordinates to the right block, for example x -0.3 to block -1.
        int bx = (int) Math.floor(pos.x()), by = (int) Math.floor(pos.y()), bz = (int) Math.floor(pos.z());
        // An unloaded chunk counts as no portal, rather than a reason to load it.
        if (WorldAccess.getChunkIfInMemory(world, ChunkUtil.indexChunkFromBlock(bx, bz)) == null) return false;
        // Either the feet block or the head block counts, so a player standing partly in the
        // opening is caught.
        return idEquals(world, bx, by, bz, EMBERPORTAL) || idEquals(world, bx, by + 1, bz, EMBERPORTAL);
    }

    private void scanPortalPlayers() {
        for (World world : Universe.get().getWorlds().values()) {
            if (world == null) continue;
            // execute may throw for a world that cannot take tasks; that world is skipped this
            // round.
            try { world.execute(() -> scanPortalPlayersInWorld(world)); }
            catch (Exception ignored) { /* world not available */ }
        }
    }

    private void scanPortalPlayersInWorld(World world) {
        long now = System.currentTimeMillis();
        Store<EntityStore> store = world.getEntityStore().getStore();
        SpatialResource<Ref<EntityStore>, EntityStore> spatial;
        try { spatial = store.getResource(EntityModule.get().getPlayerSpatialResourceType()); }
        catch (Exception e) { return; }
        java.util.List<Ref<EntityStore>> nearby = new java.util.ArrayList<>();
        // A 100000-block radius around the origin gathers the world's players from the player
        // spatial structure.
        try { spatial.getSpatialStructure().collect(new Vector3d(0, 0, 0), 100000.0, nearby); }
        catch (Exception e) { return; }

        for (Ref<EntityStore> ref : nearby) {
            if (!ref.isValid()) continue;
            PlayerRef pr = store.getComponent(ref, PlayerRef.getComponentType());
            if (pr == null) continue;
            Long last = portalCooldowns.get(pr.getUuid());
            // Within 3000 ms of the last teleport the player is skipped entirely; neither their
            // position nor their exit state is updated.
            if (last != null && now - last < 3000) continue;

            TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
            if (tc == null) continue;
            Vector3d pos = tc.getPosition();
            // Stores a fresh copy of the current position and returns the previous sample for this
            // UUID.
            Vector3d prev = portalLastPositions.put(pr.getUuid(), new Vector3d(pos.x(), pos.y(), pos.z()));

            boolean inPortal = isInPortal(world, pos);
            // Checking the previous sample too catches a player who passed through a thin portal
            // between two 50 ms scans.
            if (!inPortal && prev != null) inPortal = isInPortal(world, prev);

            if (!inPortal) {
                // Standing outside every portal clears the wait, so portals can take this player
                // again.
                portalExitPending.remove(pr.getUuid());
                continue;
            }
            if (portalExitPending.contains(pr.getUuid())) continue;  // wait for player to step out first

            // The map ignores worlds; if this entry were kept, a source-world position would be
            // tested against destination-world blocks on the next scan.
            portalLastPositions.remove(pr.getUuid());
            // Cooldown and exit wait are set before the teleport, so they hold even when the
            // target world is missing or the teleport below throws.
            portalCooldowns.put(pr.getUuid(), now);
            portalExitPending.add(pr.getUuid());
            try {
                if (isNetherWorld(world.getName())) {
                    // Return to the persisted overworld spot they came from. Fall back to
                    // default spawn if that world is gone.
                    PortalOrigin origin = portalOrigins.get(pr.getUuid().toString());
                    // With no stored origin, or with its world not found, the player goes to the
                    // spawn of the "default" world.
                    World target = origin != null ? Universe.get().getWorld(origin.world) : null;
                    Transform t;
                    if (target != null) {
                        t = standingTransform(origin.x + 0.5, origin.y, origin.z + 0.5);
                    } else {
                        target = Universe.get().getWorld("default");
                        // Without a "default" world the player stays in the Nether, still under
                        // cooldown and exit wait.
                        if (target == null) continue;
                        t = WorldAccess.spawnPointOn(target, ref, store);
                    }
                    // Adding the Teleport component performs the move; nothing here writes the
                    // position directly.
                    store.putComponent(ref, Teleport.getComponentType(),
                            Teleport.createForPlayer(target, t));
                } else {
                    World limbo = Universe.get().getWorld("limbo");
                    if (limbo == null) continue;
                    // Remember which portal to return to, then take them to the gate.
                    rememberOrigin(world, pr.getUuid(), pos);
                    // The destination is chosen before the gate is ensured, so on a first trip
                    // with no recorded gate, findSpawnPoint falls back to its ring search.
                    store.putComponent(ref, Teleport.getComponentType(),
                            Teleport.createForPlayer(limbo, findSpawnPoint(limbo)));
                    // Gate building is delayed and reuses a standing gate, so it is safe to
                    // request it on every departure.
                    ensureReturnGateSoon(limbo);
                }
            } catch (Exception e) { logErr("portal teleport failed", e); }
        }
    }

    // ---- Portal return persistence --------------------------------------------
    // Each departed player's overworld portal spot is kept in portals.json so returning
    // brings them back beside that same portal, also after a restart.

    private void loadPortalOrigins() {
        try {
            Path path = Path.of(PORTALS_FILE);
            if (!Files.exists(path)) return;
            Type type = new TypeToken<Map<String, PortalOrigin>>() {}.getType();
            // Gson fills PortalOrigin through its fields; a null result keeps the current map.
            Map<String, PortalOrigin> loaded = new Gson().fromJson(Files.readString(path), type);
            // Copied into a ConcurrentHashMap because world threads read and write it during
            // scans.
            if (loaded != null) portalOrigins = new ConcurrentHashMap<>(loaded);
        } catch (Exception e) { logErr("loadPortalOrigins failed", e); }
    }

    /** Write to a temporary file first, then move it over portals.json atomically. */
    private void savePortalOrigins() {
        try {
            Path path = Path.of(PORTALS_FILE);
            // Creates plugins/FenmenexLimbo first, so the write also works on a fresh server.
            Files.createDirectories(path.getParent());
            Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
            Files.writeString(tmp, new Gson().toJson(portalOrigins));
            // ATOMIC_MOVE means portals.json holds either the old content or the new, never a
            // half-written file; if the move throws, the dirty flag stays set.
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            portalsDirty = false;
        } catch (Exception e) { logErr("savePortalOrigins failed", e); }
    }

    /** Persist a standable spot beside the player's overworld portal position. */
    private void rememberOrigin(World world, UUID uuid, Vector3d playerPos) {
        try {
            // Example: feet at (10.7, 64.0, -3.2) floor to (10, 64, -4), and the first candidate
            // checked is (10, 64, -3).
            Vector3i spot = findFreeSpotBeside(world,
                    (int) Math.floor(playerPos.x()), (int) Math.floor(playerPos.y()), (int) Math.floor(playerPos.z()));
            // With no standable neighbour, any earlier origin for this player is kept unchanged.
            if (spot == null) return;
            portalOrigins.put(uuid.toString(), new PortalOrigin(world.getName(), spot.x, spot.y, spot.z));
            portalsDirty = true;
            // Saved on every departure, so the file is current without waiting for shutdown.
            savePortalOrigins();
        } catch (Exception e) { logErr("rememberOrigin failed", e); }
    }

    /** Spot (feet) to spawn a player at, on the ground just beside/below given coords. */
    private Vector3i findFreeSpotBeside(World world, int gx, int gy, int gz) {
        // Tries the player's own level, then one block lower, and at each level the eight
        // neighbours in SPOT order.
        for (int drop = 0; drop >= -1; drop--) {
            for (int i = 0; i < SPOT_DX.length; i++) {
                int x = gx + SPOT_DX[i], y = gy + drop, z = gz + SPOT_DZ[i];
                if (isStandable(world, x, y, z)) return new Vector3i(x, y, z);
            }
        }
        return null;
    }

    /**
     * Standable means the chunk is loaded, the feet and head blocks are air, and the block below
     * is not air; y is the feet level. Any exception counts as not standable.
     */
    private boolean isStandable(World world, int x, int y, int z) {
        try {
            if (WorldAccess.getChunkIfInMemory(world, ChunkUtil.indexChunkFromBlock(x, z)) == null) return false;
            if (!isAir(WorldAccess.getBlockType(world, new Vector3i(x, y, z)))) return false;
            if (!isAir(WorldAccess.getBlockType(world, new Vector3i(x, y + 1, z)))) return false;
            return !isAir(WorldAccess.getBlockType(world, new Vector3i(x, y - 1, z)));
        } catch (Exception e) { return false; }
    }

    // ---- Nether return gate ---------------------------------------------------

    private int gateInX0(int sx) { return sx; }
    /**
     * The frame starts one block west of the spawn column, so the opening covers sx and sx + 1 and
     * the spawn column runs through the portal.
     */
    private int gateX0(int sx) { return gateInX0(sx) - 1; }

    /** Topmost solid block at (x,z) in the given world, or -1 if none/unloaded. */
    private int gateGround(World world, int x, int z) {
        try {
            if (WorldAccess.getChunkIfInMemory(world, ChunkUtil.indexChunkFromBlock(x, z)) == null) return -1;
            // Scanning down from the Nether's top bound returns the highest non-air block, even
            // where there is an overhang.
            for (int y = NetherWorld.HEIGHT_MAX; y >= NetherWorld.HEIGHT_MIN; y--) {
                if (!isAir(WorldAccess.getBlockType(world, new Vector3i(x, y, z)))) return y;
            }
            // An all-air column gives -1, the same as an unloaded one.
            return -1;
        } catch (Exception e) { logErr("gateGround failed", e); return -1; }
    }

    /** If a return gate already stands in the column at (sx, sz), return the y just below
     *  its lowest portal block (so the gate is reused, not rebuilt); else -1. */
    private int findGateSill(World world, int sx, int sz) {
        int lowestPortalY = -1;
        // Every match overwrites the last, so the lowest portal block wins; for a gate built with
        // sill 70, the portal blocks are 71..73 and the result is 70.
        for (int y = NetherWorld.HEIGHT_MAX; y >= NetherWorld.HEIGHT_MIN; y--) {
            // idAt returns null for an unloaded chunk, so such a column reads as having no gate.
            if (EMBERPORTAL.equals(idAt(world, sx, y, sz))) lowestPortalY = y;
        }
        // The result is the bottom frame row, one below the lowest portal block; this is the same
        // y that ensureReturnGate records when it builds.
        return lowestPortalY > 0 ? lowestPortalY - 1 : -1;
    }

    /** Run ensureReturnGate on the world thread after a 3 second delay. */
    void ensureReturnGateSoon(World world) {
        try {
            // The scheduler supplies the 3 s delay; the build itself runs on the world thread,
            // where block writes are made.
            HytaleServer.SCHEDULED_EXECUTOR.schedule(
                    () -> world.execute(() -> ensureReturnGate(world)), 3, TimeUnit.SECONDS);
        } catch (Exception e) { logErr("ensureReturnGateSoon failed", e); }
    }

    /** Reuse an existing return gate near spawn, or build a fresh one on the surface beside
     *  spawn. Idempotent; records the foot-y so spawn & return-portal targeting work. */
    int ensureReturnGate(World world) {
        try {
            // Any world other than the Nether returns -1 without touching blocks.
            if (world == null || !isNetherWorld(world.getName())) return -1;
            int sx = NetherWorld.SPAWN_X, sz = NetherWorld.SPAWN_Z;

            int sill = findGateSill(world, sx, sz);
            // A gate already standing in the spawn column is recorded and reused; nothing is
            // built.
            if (sill >= 0) { returnGates.put(world.getName(), new Vector3i(sx, sill, sz)); return sill; }

            int gy = gateGround(world, sx, sz);
            // With no ground at spawn (unloaded or all air), square rings of radius 1 to 12 around
            // it are searched.
            if (gy < 0) {
                outer:
                for (int r = 1; r <= 12; r++) {
                    for (int dx = -r; dx <= r; dx++) {
                        for (int dz = -r; dz <= r; dz++) {
                            // Only a ring's edge is tested, because the inner cells were covered
                            // by smaller radii.
                            if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;  // ring perimeter only
                            int g = gateGround(world, sx + dx, sz + dz);
                            // The first column with ground becomes the gate column; the labelled
                            // break leaves all three loops.
                            if (g >= 0) { sx += dx; sz += dz; gy = g; break outer; }
                        }
                    }
                }
            }
            // No loaded ground within 12 blocks: nothing is built, and a later call may try again.
            if (gy < 0) return -1;

            // The moved column may already hold a gate from an earlier call.
            int found = findGateSill(world, sx, sz);
            if (found >= 0) { returnGates.put(world.getName(), new Vector3i(sx, found, sz)); return found; }

            // Recorded before building, so the entry stays even if a later block write throws.
            returnGates.put(world.getName(), new Vector3i(sx, gy, sz));
            // Example: sx 0, sz 0, gy 70 gives a frame at x -1..2, y 70..74, z 0, portal blocks at
            // x 0..1, y 71..73, and a spawn at (0.5, 71, 1.5).
            int x0 = gateX0(sx);
            for (int i = 0; i < GATE_W; i++) {
                // The bottom row replaces the ground block itself, so the gate stands on the
                // surface with its sill at gy.
                WorldAccess.setBlock(world, x0 + i, gy, sz, EMBERROCK);                  // bottom
                WorldAccess.setBlock(world, x0 + i, gy + GATE_H - 1, sz, EMBERROCK);     // top
            }
            // j covers the opening's rows gy + 1 to gy + 3; each row gets both side-column blocks
            // and the two portal blocks.
            for (int j = 1; j <= GATE_IN_H; j++) {
                WorldAccess.setBlock(world, x0, gy + j, sz, EMBERROCK);                  // left frame
                WorldAccess.setBlock(world, x0 + GATE_W - 1, gy + j, sz, EMBERROCK);     // right frame
                for (int k = 0; k < GATE_IN_W; k++) {
                    WorldAccess.setBlock(world, x0 + 1 + k, gy + j, sz, EMBERPORTAL);
                }
            }
            // In front of the gate (+Z): fill air at floor level with netherrack and clear
            // the two blocks above it.
            for (int i = x0; i < x0 + GATE_W; i++) {
                // Only air is filled, so an existing floor in front is kept.
                if (isAir(WorldAccess.getBlockType(world, new Vector3i(i, gy, sz + 1))))
                    WorldAccess.setBlock(world, i, gy, sz + 1, "FenmenexNetherrack");
                // Clears the two blocks above the floor at sz + 1, giving a player placed there
                // room for feet and head.
                for (int j = 1; j <= 2; j++) {
                    if (!isAir(WorldAccess.getBlockType(world, new Vector3i(i, gy + j, sz + 1))))
                        WorldAccess.setBlock(world, i, gy + j, sz + 1, "Empty", 3076);
                }
            }

            // Point the world spawn at the gate front and save it as the Nether spawn state.
            try {
                // The spawn is the block centre just in front of the opening, standing on the
                // floor at row gy.
                world.getWorldConfig().setSpawnProvider(
                        new GlobalSpawnProvider(standingTransform(sx + 0.5, gy + 1.0, sz + 1.5)));
                world.getWorldConfig().markChanged();
                // Also stored through the Nether helper; findSpawnPoint falls back on that saved
                // state when neither the gate nor the ring search gives a spot.
                plugin.nether.saveSpawnState(sx + 0.5, gy + 1.0, sz + 1.5);
            } catch (Exception e) { logErr("gate spawn provider failed", e); }

            log("return gate built at " + sx + "," + gy + "," + sz + " (spawn -> gate front)");
            // Returns the sill y, the same kind of value the reuse paths return.
            return gy;
        } catch (Exception e) { logErr("ensureReturnGate failed", e); return -1; }
    }

    /**
     * Tries the recorded gate front first, then a ring search around spawn, then the saved spawn
     * state, and finally a fixed point.
     */
    Transform findSpawnPoint(World world) {
        int spawnX = NetherWorld.SPAWN_X, spawnZ = NetherWorld.SPAWN_Z, baseY = 99;
        Vector3i gate = returnGates.get(world.getName());
        // Tests the feet block at sill + 1 one block in front, with the floor at the sill row
        // below it.
        if (gate != null && isStandable(world, gate.x, gate.y + 1, gate.z + 1)) {
            return standingTransform(gate.x + 0.5, gate.y + 1, gate.z + 1.5);
        }
        try {
            // Rings of radius 2 to 48 in steps of 2, testing every second cell on each ring's
            // edge; the player is placed one block above the ground found.
            for (int r = 2; r <= 48; r += 2) {
                for (int dx = -r; dx <= r; dx += 2) {
                    for (int dz = -r; dz <= r; dz += 2) {
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                        int cx = spawnX + dx, cz = spawnZ + dz;
                        int g = gateGround(world, cx, cz);
                        // g > 0 rules out both missing ground (-1) and ground at y 0.
                        if (g > 0 && isStandable(world, cx, g + 1, cz)) {
                            return standingTransform(cx + 0.5, g + 1, cz + 0.5);
                        }
                    }
                }
            }
        } catch (Exception e) { logErr("findSpawnPoint failed", e); }
        NetherWorld.SpawnState saved = plugin.nether.loadSpawnState();
        if (saved != null) return standingTransform(saved.x, saved.y, saved.z);
        // Last resort is the spawn column x + 0.5, at y 107 (baseY 99 plus 8), one and a half
        // blocks forward in z; nothing checks the blocks there.
        return standingTransform(spawnX + 0.5, baseY + 8, spawnZ + 1.5);
    }

    /**
     * Null when the chunk is unloaded, the block type or id is null, or the lookup throws.
     */
    private String idAt(World world, int x, int y, int z) {
        try {
            if (WorldAccess.getChunkIfInMemory(world, ChunkUtil.indexChunkFromBlock(x, z)) == null) return null;
            BlockType bt = WorldAccess.getBlockType(world, new Vector3i(x, y, z));
            return bt != null ? bt.getId() : null;
        } catch (Exception e) { return null; }
    }

    /**
     * Rotation is always zero; callers only set the position.
     */
    private static Transform standingTransform(double x, double y, double z) {
        return new Transform(new Vector3d(x, y, z), new Rotation3f(0f, 0f, 0f));
    }

    /**
     * True means cancel. That holds in the Nether, within r blocks of spawn on both X and Z (a
     * square, height ignored), for anyone without the "*" permission. A radius of 0 or less turns
     * protection off, and an entity with no PlayerRef is cancelled without a message.
     */
    boolean spawnProtectCancel(World world, Vector3i target, ArchetypeChunk<EntityStore> chunk, int i) {
        int r = plugin.config.netherSpawnProtectRadius;
        if (r <= 0 || target == null || world == null || !isNetherWorld(world.getName())) return false;
        if (Math.abs(target.x - NetherWorld.SPAWN_X) > r || Math.abs(target.z - NetherWorld.SPAWN_Z) > r) return false;
        PlayerRef pr = chunk.getComponent(i, PlayerRef.getComponentType());
        if (pr == null || pr.getUuid() == null) return true;
        if (PermissionsModule.get().hasPermission(pr.getUuid(), "*")) return false;  // Op bypass
        // A failed message is ignored, so the cancel still goes ahead.
        try { pr.sendMessage(Message.raw("The arrival area is protected.")); } catch (Exception ignored) {}
        return true;
    }

    // ---- ECS Systems ----------------------------------------------------------

    public class PortalPlaceSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {
        /**
         * Receives every block placement; the empty archetype query adds no component filter.
         */
        public PortalPlaceSystem() { super(PlaceBlockEvent.class); }
        public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }

        @Override
        public void handle(int i, @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull CommandBuffer<EntityStore> cb,
                           @Nonnull PlaceBlockEvent event) {
            try {
                // The command buffer's external data is the EntityStore, which gives the world
                // this event belongs to.
                World world = ((EntityStore) cb.getExternalData()).getWorld();
                // Protection is checked for every placed block, before the emberrock test.
                if (world != null && spawnProtectCancel(world, event.getTargetBlock(), chunk, i)) {
                    event.setCancelled(true); return;
                }
                ItemStack held = event.getItemInHand();
                // Only placing emberrock can complete a frame, so every other item stops here.
                if (held == null || !EMBERROCK.equals(held.getItemId())) return;

                if (world == null) return;
                Vector3i pos = event.getTargetBlock();
                // Copies the target so the delayed task keeps its own coordinates.
                Vector3i blockPos = new Vector3i(pos.x, pos.y, pos.z);

                // Ignition runs 100 ms later on the world thread, outside the event handler.
                HytaleServer.SCHEDULED_EXECUTOR.schedule(
                        () -> world.execute(() -> tryIgnitePortal(world, blockPos)),
                        100, TimeUnit.MILLISECONDS);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Handles every block break: frame breaks collapse portals, portal blocks resist anyone
     * without "*", and other breaks may drop emberrock.
     */
    public class PortalBreakSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {
        public PortalBreakSystem() { super(BreakBlockEvent.class); }
        public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }

        @Override
        public void handle(int i, @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull CommandBuffer<EntityStore> cb,
                           @Nonnull BreakBlockEvent event) {
            try {
                // Events already cancelled elsewhere are left alone, so no collapse or drop
                // follows them.
                if (event.isCancelled()) return;
                BlockType bt = event.getBlockType();
                String id = bt != null ? bt.getId() : null;
                if (id == null) return;
                World world = ((EntityStore) cb.getExternalData()).getWorld();
                if (world == null) return;
                Vector3i pos = event.getTargetBlock();
                // Protection applies to every block id, including frame and portal blocks.
                if (spawnProtectCancel(world, pos, chunk, i)) { event.setCancelled(true); return; }

                if (EMBERROCK.equals(id)) {
                    Vector3i blockPos = new Vector3i(pos.x, pos.y, pos.z);
                    // The flood fill starts from the broken frame block's neighbours, clearing the
                    // portal that bordered it.
                    HytaleServer.SCHEDULED_EXECUTOR.schedule(
                            () -> world.execute(() -> collapsePortalAt(world, blockPos)),
                            100, TimeUnit.MILLISECONDS);
                    return;
                }

                if (EMBERPORTAL.equals(id)) {
                    // The break itself is always cancelled; for a holder of "*", the delayed task
                    // clears the block instead.
                    event.setCancelled(true);
                    PlayerRef pr = chunk.getComponent(i, PlayerRef.getComponentType());
                    if (pr != null && pr.getUuid() != null
                            && PermissionsModule.get().hasPermission(pr.getUuid(), "*")) {
                        Vector3i blockPos = new Vector3i(pos.x, pos.y, pos.z);
                        HytaleServer.SCHEDULED_EXECUTOR.schedule(
                                () -> world.execute(() -> {
                                    // The broken block is cleared first, then the portal blocks
                                    // connected to it.
                                    WorldAccess.setBlock(world, blockPos.x, blockPos.y, blockPos.z, "Empty", 3076);
                                    collapsePortalAt(world, blockPos);
                                }),
                                100, TimeUnit.MILLISECONDS);
                    }
                    return;
                }

                // Breaking Fenmenex blocks, or any block in the Nether, never drops emberrock.
                if (id.startsWith("Fenmenex")) return;
                if (isNetherWorld(world.getName())) return;
                PlayerRef pr = chunk.getComponent(i, PlayerRef.getComponentType());
                if (pr == null) return;
                // nextDouble lies in [0, 1), so a chance of 0.05 drops when the roll is below
                // 0.05; a chance of 0 or less never drops, and 1 or more always does.
                if (ThreadLocalRandom.current().nextDouble() >= plugin.config.emberrockDropChance) return;

                // The item appears at the centre of the broken block.
                Vector3d dropPos = new Vector3d(pos.x + 0.5, pos.y + 0.5, pos.z + 0.5);
                // The drop entity is added later on the world thread, not inside the event
                // handler.
                world.execute(() -> {
                    try {
                        java.util.List<ItemStack> items = new java.util.ArrayList<>();
                        items.add(new ItemStack(EMBERROCK, 1));
                        Store<EntityStore> entityStore = world.getEntityStore().getStore();
                        entityStore.addEntities(ItemComponent.generateItemDrops(entityStore, items, dropPos,
                                new Rotation3f(0f, 0f, 0f)), AddReason.SPAWN);
                    } catch (Exception e) { logErr("emberrock drop failed", e); }
                });
            } catch (Exception e) { logErr("PortalBreakSystem failed", e); }
        }
    }
}
