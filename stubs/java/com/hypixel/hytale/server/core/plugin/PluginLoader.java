// The host's plugin loader (part of the game server stand-in, not the real server): reads Main from
// the plugin's manifest.json, constructs the plugin, runs setup() and start(), and shutdown() at stop.
package com.hypixel.hytale.server.core.plugin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class PluginLoader {
    private PluginLoader() {}

    public static JavaPlugin load() throws Exception {
        JsonObject manifest;
        try (var in = new InputStreamReader(PluginLoader.class.getResourceAsStream("/manifest.json"), StandardCharsets.UTF_8)) {
            manifest = JsonParser.parseReader(in).getAsJsonObject();
        }
        Class<?> main = Class.forName(manifest.get("Main").getAsString());
        JavaPlugin plugin = (JavaPlugin) main.getConstructor(JavaPluginInit.class)
                .newInstance(new JavaPluginInit(manifest.get("Group").getAsString() + ":" + manifest.get("Name").getAsString()));
        plugin.setup();
        plugin.start();
        return plugin;
    }

    public static void shutdown(JavaPlugin plugin) { plugin.shutdown(); }
}
