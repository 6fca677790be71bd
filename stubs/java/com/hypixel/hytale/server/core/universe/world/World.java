// Stand-in for the game server's type World (not the real server). Each world has its own thread:
// execute queues onto it, and a tick about every 50 ms runs the ticking systems over the entities
// their queries match, flushes their command buffer, then handles Teleport, Knockback and Death,
// and loads the chunks near players (unloading, into memory, those no one has needed for a while).
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemDrop;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemDropList;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.knockback.KnockbackComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathSystems;
import com.hypixel.hytale.server.core.modules.entity.damage.Health;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.events.ChunkPreLoadProcessEvent;
import com.hypixel.hytale.server.core.universe.world.spawn.ISpawnProvider;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.worldgen.IWorldGen;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import org.joml.Vector3d;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class World {
    /** Chunks within this many chunks of a player are kept loaded. */
    static final int VIEW_CHUNKS = 2;
    /** A chunk that no player or request needed for this long unloads. */
    static final long UNLOAD_MS = 5000;

    private final String name;
    private final WorldConfig config;
    private final ChunkStore chunkStore = new ChunkStore(this);
    private final EntityStore entityStore = new EntityStore(this);
    private final Map<Long, WorldChunk> chunks = new ConcurrentHashMap<>();
    private final Map<Long, WorldChunk> storage = new ConcurrentHashMap<>();
    private final Map<Long, Long> lastNeeded = new ConcurrentHashMap<>();
    private final ScheduledExecutorService thread;
    private volatile Thread worldThread;

    public World(String name, WorldConfig config) {
        this.name = name;
        this.config = config;
        thread = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "World-" + name);
            t.setDaemon(true);
            worldThread = t;
            return t;
        });
        thread.scheduleAtFixedRate(() -> guarded(this::tick), 50, 50, TimeUnit.MILLISECONDS);
    }

    public void execute(Runnable task) { thread.execute(() -> guarded(task)); }

    private void guarded(Runnable task) {
        try {
            task.run();
        } catch (Throwable t) {
            System.out.println("[host] error on world thread " + name + ": " + t);
            t.printStackTrace(System.out);
        }
    }

    public String getName() { return name; }

    public WorldConfig getWorldConfig() { return config; }

    public EntityStore getEntityStore() { return entityStore; }

    public ChunkStore getChunkStore() { return chunkStore; }

    public Ref<EntityStore> getEntityRef(UUID uuid) {
        Store<EntityStore> store = entityStore.getStore();
        for (Ref<EntityStore> ref : store.query(UUIDComponent.getComponentType())) {
            UUIDComponent u = store.getComponent(ref, UUIDComponent.getComponentType());
            if (u != null && u.getUuid().equals(uuid)) return ref;
        }
        return null;
    }

    // ----- host side: chunks -----

    public WorldChunk getChunkIfInMemory(long index) { return chunks.get(index); }

    public Map<Long, WorldChunk> getLoadedChunks() { return chunks; }

    /** The chunk at index, brought back from storage or generated when not in memory. */
    public synchronized WorldChunk loadChunk(long index) {
        lastNeeded.put(index, System.currentTimeMillis());
        WorldChunk chunk = chunks.get(index);
        if (chunk != null) return chunk;
        chunk = storage.remove(index);
        boolean fresh = chunk == null;
        if (fresh) chunk = generator().generate(this, ChunkUtil.xOfChunkIndex(index), ChunkUtil.zOfChunkIndex(index));
        chunk.attach(chunkStore.getStore());
        Universe.get().dispatch(new ChunkPreLoadProcessEvent(this, chunk, fresh));
        chunks.put(index, chunk);
        return chunk;
    }

    /** Loads the chunk on the world thread. */
    public CompletableFuture<WorldChunk> getChunkAsync(long index) {
        CompletableFuture<WorldChunk> future = new CompletableFuture<>();
        execute(() -> {
            try {
                future.complete(loadChunk(index));
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        return future;
    }

    private synchronized void unloadChunk(long index) {
        WorldChunk chunk = chunks.remove(index);
        lastNeeded.remove(index);
        if (chunk == null) return;
        chunk.detach(chunkStore.getStore());
        storage.put(index, chunk);
    }

    private IWorldGen generator() {
        IWorldGen gen = chunkStore.getGenerator();
        if (gen != null) return gen;
        try {
            gen = config.getWorldGenProvider().getGenerator();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        chunkStore.setGenerator(gen);
        return gen;
    }

    /** The stand-in simulates no block or fluid physics, so a block update has nothing to set off. */
    public void performBlockUpdate(int x, int y, int z, boolean force) {
    }

    public Transform getSpawnPoint(UUID player) {
        ISpawnProvider provider = config.getSpawnProvider();
        return (provider != null ? provider : generator()).getSpawnPoint(this, player);
    }

    public boolean isWorldThread() { return Thread.currentThread() == worldThread; }

    /** Runs the task on the world thread and waits for its result. */
    public <T> T call(Callable<T> task) throws Exception {
        if (isWorldThread()) return task.call();
        return thread.submit(task).get(60, TimeUnit.SECONDS);
    }

    public void shutdown() { thread.shutdownNow(); }

    // ----- host side: the tick -----

    private void tick() {
        Store<EntityStore> store = entityStore.getStore();
        if (config.isTicking()) {
            CommandBuffer<EntityStore> cb = new CommandBuffer<>(store);
            for (ISystem<EntityStore> system : Universe.get().getSystems()) {
                if (!(system instanceof EntityTickingSystem<EntityStore> ticking)) continue;
                for (Ref<EntityStore> ref : store.query(ticking.getQuery()))
                    if (ref.isValid()) ticking.tick(0.05f, 0, new ArchetypeChunk<>(List.of(ref)), store, cb);
            }
            cb.flush();
            if (!config.isGameTimePaused()) store.getResource(WorldTimeResource.getResourceType()).advance(0.05);
        }
        for (Ref<EntityStore> ref : store.query(Teleport.getComponentType()))
            move(ref, store.removeComponent(ref, Teleport.getComponentType()));
        for (Ref<EntityStore> ref : store.query(KnockbackComponent.getComponentType()))
            System.out.println("[host] knockback on " + describe(ref) + ": " + store.removeComponent(ref, KnockbackComponent.getComponentType()));
        for (Ref<EntityStore> ref : store.query(DeathComponent.getComponentType())) die(ref);
        keepChunksNearPlayers();
    }

    private void move(Ref<EntityStore> ref, Teleport teleport) {
        Store<EntityStore> store = entityStore.getStore();
        TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
        Transform to = teleport.getTransform();
        tc.setPosition(new Vector3d(to.getPosition()));
        tc.setRotation(to.getRotation());
        World target = teleport.getWorld();
        String where = target.name + " " + format(to.getPosition());
        if (target == this) {
            System.out.println("[host] teleported " + describe(ref) + " to " + where);
            return;
        }
        String who = describe(ref);
        Holder<EntityStore> holder = store.takeEntity(ref);
        target.execute(() -> {
            target.entityStore.getStore().addEntity(holder);
            PlayerRef pr = holder.getComponent(PlayerRef.getComponentType());
            if (pr != null) pr.setWorld(target);
            System.out.println("[host] teleported " + who + " to " + where);
        });
    }

    private void die(Ref<EntityStore> ref) {
        Store<EntityStore> store = entityStore.getStore();
        DeathComponent death = store.getComponent(ref, DeathComponent.getComponentType());
        CommandBuffer<EntityStore> cb = new CommandBuffer<>(store);
        for (ISystem<EntityStore> system : Universe.get().getSystems())
            if (system instanceof DeathSystems.OnDeathSystem onDeath && store.matches(onDeath.getQuery(), ref))
                onDeath.onComponentAdded(ref, death, store, cb);
        cb.flush();
        String who = describe(ref);
        PlayerRef player = store.getComponent(ref, PlayerRef.getComponentType());
        if (player != null) {
            store.removeComponent(ref, DeathComponent.getComponentType());
            store.getComponent(ref, Health.getComponentType()).value = 100;
            System.out.println("[host] " + who + " died and respawns with full health");
            return;
        }
        NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType());
        TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
        if (npc != null && tc != null && !npc.getRole().hasDroppedDeathItems() && npc.getRole().getDropListId() != null) {
            ItemDropList list = ItemDropList.getAssetMap().getAsset(npc.getRole().getDropListId());
            List<ItemDrop> rolled = new ArrayList<>();
            Random random = new Random();
            if (list != null) list.getContainer().populateDrops(rolled, random::nextDouble, npc.getRole().getDropListId());
            List<ItemStack> stacks = new ArrayList<>();
            for (ItemDrop d : rolled) stacks.add(new ItemStack(d.getItemId(), d.getRandomQuantity(random)));
            if (!stacks.isEmpty())
                store.addEntities(ItemComponent.generateItemDrops(store, stacks, new Vector3d(tc.getPosition()), new Rotation3f(0, 0, 0)), AddReason.SPAWN);
        }
        store.removeEntity(ref, RemoveReason.REMOVE);
        System.out.println("[host] " + who + " died");
    }

    /** Loads the chunks near each player and unloads those no one needed for a while. */
    public void keepChunksNearPlayers() {
        Store<EntityStore> store = entityStore.getStore();
        for (Ref<EntityStore> ref : store.query(PlayerRef.getComponentType())) {
            Vector3d p = store.getComponent(ref, TransformComponent.getComponentType()).getPosition();
            int cx = (int) Math.floor(p.x()) >> 5, cz = (int) Math.floor(p.z()) >> 5;
            for (int dx = -VIEW_CHUNKS; dx <= VIEW_CHUNKS; dx++)
                for (int dz = -VIEW_CHUNKS; dz <= VIEW_CHUNKS; dz++) loadChunk(ChunkUtil.indexChunk(cx + dx, cz + dz));
        }
        long now = System.currentTimeMillis();
        for (Long index : chunks.keySet())
            if (now - lastNeeded.getOrDefault(index, 0L) > UNLOAD_MS) unloadChunk(index);
    }

    /** Short uuid and what the entity is, for the host's reports. */
    public String describe(Ref<EntityStore> ref) {
        Store<EntityStore> store = entityStore.getStore();
        UUIDComponent u = store.getComponent(ref, UUIDComponent.getComponentType());
        PlayerRef pr = store.getComponent(ref, PlayerRef.getComponentType());
        NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType());
        ItemComponent item = store.getComponent(ref, ItemComponent.getComponentType());
        String what = pr != null ? "player " + pr.getUsername() : npc != null ? npc.getRoleName() : item != null ? item.toString() : "entity";
        return (u == null ? "--------" : u.getUuid().toString().substring(0, 8)) + " " + what;
    }

    public static String format(Vector3d p) { return String.format("%.2f %.2f %.2f", p.x(), p.y(), p.z()); }
}
