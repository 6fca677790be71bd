// The host's console (part of the game server stand-in, not the real server): boots the server in
// the working directory, connects the OP player Admin in world default, loads the plugin from its
// manifest, then plays one typed line per action (the table in the README) and prints what the
// player would see: chat lines ([chat] ...) and the host's own short report of each action ([host] ...).
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.EcsEvent;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.asset.type.fluid.Fluid;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.DamageBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Health;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.PluginLoader;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.role.support.MarkedEntitySupport;

import org.joml.Vector3d;
import org.joml.Vector3i;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

public final class HostConsole {
    private final Universe universe;
    private final PlayerRef player;
    private final JavaPlugin plugin;
    private final DamageSystems.ApplyDamage applyDamage = new DamageSystems.ApplyDamage();

    private HostConsole(Universe universe, PlayerRef player, JavaPlugin plugin) {
        this.universe = universe;
        this.player = player;
        this.plugin = plugin;
    }

    public static HostConsole boot() throws Exception {
        Universe universe = Universe.boot();
        World world = universe.getWorld("default");
        PlayerRef player = new PlayerRef(UUID.randomUUID(), "Admin");
        Transform spawn = world.call(() -> world.getSpawnPoint(player.getUuid()));
        world.call(() -> world.getEntityStore().getStore().addEntity(new Holder<EntityStore>()
                .putComponent(PlayerRef.getComponentType(), player)
                .putComponent(UUIDComponent.getComponentType(), new UUIDComponent(player.getUuid()))
                .putComponent(TransformComponent.getComponentType(), new TransformComponent(new Vector3d(spawn.getPosition()), spawn.getRotation()))
                .putComponent(Health.getComponentType(), new Health(100))));
        world.call(() -> { world.keepChunksNearPlayers(); return null; });
        player.setWorld(world);
        universe.addPlayer(player);
        universe.setOp(player.getUuid(), true);
        JavaPlugin plugin = PluginLoader.load();
        System.out.println("[host] ready: Admin (OP) in world default at " + World.format(spawn.getPosition())
                + "; one action per line, 'stop' ends");
        return new HostConsole(universe, player, plugin);
    }

    /** Plays lines until stop or end of input, then stops the server. */
    public void run(BufferedReader in) throws Exception {
        String line;
        while ((line = in.readLine()) != null) {
            if (!handle(line)) break;
        }
        stop();
    }

    public void stop() {
        PluginLoader.shutdown(plugin);
        universe.shutdown();
        System.out.println("[host] stopped");
    }

    /** Plays one line; false after stop. */
    public boolean handle(String line) throws Exception {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) return true;
        System.out.println("> " + line);
        String[] w = line.split("\\s+");
        try {
            switch (w[0]) {
                case "stop" -> { return false; }
                case "op", "deop" -> {
                    universe.setOp(player.getUuid(), w[0].equals("op"));
                    System.out.println("[host] Admin is " + (w[0].equals("op") ? "" : "no longer ") + "an OP");
                }
                case "wait" -> Thread.sleep((long) (Double.parseDouble(w[1]) * 1000));
                case "tp" -> onWorld(() -> {
                    transform().setPosition(new Vector3d(d(w[1]), d(w[2]), d(w[3])));
                    world().keepChunksNearPlayers();
                    System.out.println("[host] Admin at " + World.format(transform().getPosition()) + " in " + world().getName());
                    return null;
                });
                case "yaw" -> onWorld(() -> {
                    transform().setRotation(new Rotation3f(0, (float) d(w[1]), 0));
                    System.out.println("[host] Admin faces yaw " + w[1]);
                    return null;
                });
                case "place" -> onWorld(() -> place(pos(w, 1), w[4]));
                case "break" -> onWorld(() -> breakBlock(pos(w, 1)));
                case "hit" -> onWorld(() -> {
                    DamageBlockEvent e = raise(new DamageBlockEvent(pos(w, 1)));
                    System.out.println("[host] hit " + w[1] + " " + w[2] + " " + w[3] + (e.isCancelled() ? ": cancelled" : ""));
                    return null;
                });
                case "set", "fluid" -> onWorld(() -> fill(w));
                case "block" -> onWorld(() -> readBlock(pos(w, 1)));
                case "spawn" -> onWorld(() -> spawn(w));
                case "entities" -> onWorld(this::listEntities);
                case "kill" -> onWorld(() -> {
                    Ref<EntityStore> ref = find(w[1]);
                    store().putComponent(ref, DeathComponent.getComponentType(), new DeathComponent());
                    return null;
                });
                case "mark" -> onWorld(() -> {
                    Ref<EntityStore> ref = find(w[1]), target = find(w[2]);
                    MarkedEntitySupport marks = store().getComponent(ref, MarkedEntitySupport.getComponentType());
                    if (marks == null) throw new IllegalArgumentException(w[1] + " cannot mark");
                    marks.setMarkedEntityRef(0, target);
                    System.out.println("[host] " + world().describe(ref) + " marks " + world().describe(target));
                    return null;
                });
                case "fall" -> onWorld(() -> {
                    Damage damage = raise(new Damage(DamageCause.FALL, (float) d(w[1])));
                    System.out.println("[host] fall damage " + w[1] + (damage.isCancelled() ? ": cancelled" : ": health "
                            + store().getComponent(playerRef(), Health.getComponentType()).value));
                    return null;
                });
                case "world" -> onWorld(this::describeWorld);
                default -> {
                    if (!w[0].startsWith("/")) throw new IllegalArgumentException("unknown line");
                    AbstractPlayerCommand command = universe.getCommand(w[0].substring(1));
                    if (command == null) {
                        player.sendMessage(Message.raw("Unknown command " + w[0]));
                        return true;
                    }
                    onWorld(() -> {
                        command.dispatch(w, 1, playerRef(), player, world());
                        return null;
                    });
                }
            }
            World world = world();
            if (world != null) world.call(() -> null);  // lets what the action queued on the world thread run
        } catch (Exception e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            System.out.println("[host] cannot do '" + line + "': " + cause);
        }
        return true;
    }

    // ----- actions -----

    private Object place(Vector3i at, String id) {
        PlaceBlockEvent e = raise(new PlaceBlockEvent(new ItemStack(id, 1), at));
        if (!e.isCancelled()) chunk(at).setBlock(at.x, at.y, at.z, BlockType.getAssetMap().getIndex(id), 0);
        System.out.println("[host] place " + id + " at " + at.x + " " + at.y + " " + at.z + (e.isCancelled() ? ": cancelled" : ""));
        return null;
    }

    private Object breakBlock(Vector3i at) {
        BlockType bt = chunk(at).getBlockType(at.x, at.y, at.z);
        BreakBlockEvent e = raise(new BreakBlockEvent(at, bt));
        if (!e.isCancelled()) chunk(at).setBlock(at.x, at.y, at.z, 0, 0);
        System.out.println("[host] break " + bt.getId() + " at " + at.x + " " + at.y + " " + at.z + (e.isCancelled() ? ": cancelled" : ""));
        return null;
    }

    /** set/fluid X Y Z [X2 Y2 Z2] ID */
    private Object fill(String[] w) {
        Vector3i a = pos(w, 1), b = w.length > 5 ? pos(w, 4) : a;
        String id = w[w.length - 1];
        boolean fluid = w[0].equals("fluid");
        int index = fluid ? Fluid.getAssetMap().getIndex(id) : BlockType.getAssetMap().getIndex(id);
        int n = 0;
        for (int x = Math.min(a.x, b.x); x <= Math.max(a.x, b.x); x++)
            for (int y = Math.min(a.y, b.y); y <= Math.max(a.y, b.y); y++)
                for (int z = Math.min(a.z, b.z); z <= Math.max(a.z, b.z); z++, n++) {
                    WorldChunk c = chunk(new Vector3i(x, y, z));
                    if (fluid) c.getFluidSection(y >> 5).setFluid(x, y, z, index, (byte) 8);
                    else c.setBlock(x, y, z, index, 0);
                }
        System.out.println("[host] " + w[0] + " " + n + " cells to " + id);
        return null;
    }

    private Object readBlock(Vector3i at) {
        WorldChunk c = chunk(at);
        ItemContainerBlock container = c.getContainer(at.x, at.y, at.z);
        System.out.println("[host] block " + at.x + " " + at.y + " " + at.z + ": " + c.getBlockType(at.x, at.y, at.z).getId()
                + " rotation " + c.getRotation(at.x, at.y, at.z)
                + " fluid " + Fluid.getAssetMap().getAsset(c.getFluid(at.x, at.y, at.z)).getId()
                + (container != null ? " container " + container.getItemContainer() : ""));
        return null;
    }

    private Object spawn(String[] w) {
        Vector3d at = w.length > 4 ? new Vector3d(d(w[2]), d(w[3]), d(w[4])) : new Vector3d(transform().getPosition());
        var pair = NPCPlugin.get().spawnEntity(store(), NPCPlugin.get().getIndex(w[1]), at, new Rotation3f(0, 0, 0), null, null);
        System.out.println("[host] spawned " + world().describe(pair.first()) + " at " + World.format(at));
        return null;
    }

    private Object listEntities() {
        Store<EntityStore> store = store();
        List<Ref<EntityStore>> refs = store.query(UUIDComponent.getComponentType());
        System.out.println("[host] " + refs.size() + " entities in " + world().getName());
        for (Ref<EntityStore> ref : refs) {
            StringBuilder sb = new StringBuilder("[host]   " + world().describe(ref));
            TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
            if (tc != null) sb.append(" at ").append(World.format(tc.getPosition())).append(" yaw ").append(tc.getRotation().yaw());
            Health h = store.getComponent(ref, Health.getComponentType());
            if (h != null) sb.append(" health ").append(h.value);
            EffectControllerComponent fx = store.getComponent(ref, EffectControllerComponent.getComponentType());
            if (fx != null && !fx.getEffects().isEmpty())
                sb.append(" effects ").append(fx.getEffects().stream().map(EntityEffect::getId).toList());
            MarkedEntitySupport marks = store.getComponent(ref, MarkedEntitySupport.getComponentType());
            if (marks != null && marks.getMarkedEntityRef(0) != null && marks.getMarkedEntityRef(0).isValid())
                sb.append(" marks ").append(world().describe(marks.getMarkedEntityRef(0)));
            NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType());
            if (npc != null && npc.getLeashPoint() != null) sb.append(" leashed at ").append(World.format(npc.getLeashPoint()));
            System.out.println(sb);
        }
        return null;
    }

    private Object describeWorld() {
        World world = world();
        var config = world.getWorldConfig();
        System.out.println("[host] world " + world.getName() + " seed " + config.getSeed()
                + " dayTime " + String.format("%.3f", store().getResource(WorldTimeResource.getResourceType()).getDayTime())
                + " paused " + config.isGameTimePaused()
                + " spawn " + World.format(world.getSpawnPoint(player.getUuid()).getPosition())
                + " " + config.flags() + " loadedChunks " + world.getLoadedChunks().size()
                + " worlds " + universe.getWorlds().keySet());
        return null;
    }

    // ----- helpers -----

    /** Runs the event through every system registered for it (and ApplyDamage last for Damage). */
    @SuppressWarnings("unchecked")
    private <E extends EcsEvent> E raise(E event) {
        Store<EntityStore> store = store();
        Ref<EntityStore> ref = playerRef();
        CommandBuffer<EntityStore> cb = new CommandBuffer<>(store);
        ArchetypeChunk<EntityStore> chunk = new ArchetypeChunk<>(List.of(ref));
        List<EntityEventSystem<EntityStore, E>> systems = new ArrayList<>();
        for (ISystem<EntityStore> s : universe.getSystems())
            if (s instanceof EntityEventSystem<EntityStore, ?> es && es.getEventType() == event.getClass())
                systems.add((EntityEventSystem<EntityStore, E>) es);
        if (event instanceof Damage) systems.add((EntityEventSystem<EntityStore, E>) (Object) applyDamage);
        for (EntityEventSystem<EntityStore, E> s : systems)
            if (store.matches(s.getQuery(), ref)) s.handle(0, chunk, store, cb, event);
        cb.flush();
        return event;
    }

    private <T> T onWorld(Callable<T> action) throws Exception { return world().call(action); }

    private World world() { return player.getWorld(); }

    private Store<EntityStore> store() { return world().getEntityStore().getStore(); }

    private Ref<EntityStore> playerRef() { return world().getEntityRef(player.getUuid()); }

    private TransformComponent transform() { return store().getComponent(playerRef(), TransformComponent.getComponentType()); }

    private WorldChunk chunk(Vector3i at) { return world().loadChunk(ChunkUtil.indexChunkFromBlock(at.x, at.z)); }

    /** The entity of this world whose uuid starts with the prefix. */
    private Ref<EntityStore> find(String prefix) {
        for (Ref<EntityStore> ref : store().query(UUIDComponent.getComponentType()))
            if (store().getComponent(ref, UUIDComponent.getComponentType()).getUuid().toString().startsWith(prefix)) return ref;
        throw new IllegalArgumentException("no entity " + prefix + " in " + world().getName());
    }

    private static Vector3i pos(String[] w, int i) {
        return new Vector3i(Integer.parseInt(w[i]), Integer.parseInt(w[i + 1]), Integer.parseInt(w[i + 2]));
    }

    private static double d(String s) { return Double.parseDouble(s); }
}
