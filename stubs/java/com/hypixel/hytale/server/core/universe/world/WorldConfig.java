// Stand-in for the game server's world config type (not the real server): read from the world's
// config.json (Seed, WorldGen and the Is* flags); markChanged has it written back at stop.
package com.hypixel.hytale.server.core.universe.world;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.universe.world.spawn.ISpawnProvider;
import com.hypixel.hytale.server.core.universe.world.worldgen.WorldGenProvider;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class WorldConfig {
    private final Path file;
    private final JsonObject json;
    private final long seed;
    private final WorldGenProvider worldGenProvider;
    private volatile boolean ticking, blockTicking, spawningNPC, spawnMarkersEnabled, gameTimePaused, changed;
    private volatile ISpawnProvider spawnProvider, defaultSpawnProvider;

    private WorldConfig(Path file, JsonObject json) {
        this.file = file;
        this.json = json;
        seed = json.has("Seed") ? json.get("Seed").getAsLong() : 0;
        JsonObject gen = json.has("WorldGen") ? json.getAsJsonObject("WorldGen") : new JsonObject();
        worldGenProvider = new WorldGenProvider(gen.has("Type") ? gen.get("Type").getAsString() : "Hytale", (int) seed);
        ticking = flag("IsTicking", true);
        blockTicking = flag("IsBlockTicking", true);
        spawningNPC = flag("IsSpawningNPC", true);
        spawnMarkersEnabled = flag("IsSpawnMarkersEnabled", true);
        gameTimePaused = flag("IsGameTimePaused", false);
    }

    private boolean flag(String key, boolean def) { return json.has(key) ? json.get(key).getAsBoolean() : def; }

    /** Host side. */
    public static WorldConfig load(Path file) throws IOException {
        return new WorldConfig(file, JsonParser.parseString(Files.readString(file)).getAsJsonObject());
    }

    public void setSpawnProvider(ISpawnProvider provider) { spawnProvider = provider; }

    public void setDefaultSpawnProvider(ISpawnProvider provider) { defaultSpawnProvider = provider; }

    public void markChanged() { changed = true; }

    public WorldGenProvider getWorldGenProvider() { return worldGenProvider; }

    public void setGameTimePaused(boolean paused) { gameTimePaused = paused; }

    public void setSpawningNPC(boolean on) { spawningNPC = on; }

    public void setSpawnMarkersEnabled(boolean on) { spawnMarkersEnabled = on; }

    public void setTicking(boolean on) { ticking = on; }

    public void setBlockTicking(boolean on) { blockTicking = on; }

    // ----- host side -----

    public boolean isTicking() { return ticking; }

    public boolean isGameTimePaused() { return gameTimePaused; }

    public long getSeed() { return seed; }

    /** The spawn provider set, else the default one, else null. */
    public ISpawnProvider getSpawnProvider() { return spawnProvider != null ? spawnProvider : defaultSpawnProvider; }

    public String flags() {
        return "ticking=" + ticking + " blockTicking=" + blockTicking + " spawningNPC=" + spawningNPC
                + " spawnMarkers=" + spawnMarkersEnabled;
    }

    /** Writes the flags back into config.json when something marked the config changed. */
    public void save() throws IOException {
        if (!changed) return;
        json.addProperty("IsTicking", ticking);
        json.addProperty("IsBlockTicking", blockTicking);
        json.addProperty("IsSpawningNPC", spawningNPC);
        json.addProperty("IsSpawnMarkersEnabled", spawnMarkersEnabled);
        json.addProperty("IsGameTimePaused", gameTimePaused);
        Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(json));
        changed = false;
    }
}
