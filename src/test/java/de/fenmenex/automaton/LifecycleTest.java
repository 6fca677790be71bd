/*
 * Boots the plugin through Host and checks what it leaves behind: the commands and systems it
 * registers, its JSON files after stop, how the settings file is written and repaired, the gold
 * nugget recipe's output, and the flags of a world loaded after boot. Each test opens a Host in
 * try-with-resources, so assertions placed after a block see the files written while the plugin
 * stopped. Later boots use Host.again, and the assertions show that they read the config the test
 * wrote just before.
 */
package de.fenmenex.automaton;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Load and stop, settings, the gold recipe display and the WorldAccess setup helpers. */
class LifecycleTest {
    /**
     * The plugin's settings file, which the tests overwrite between boots to drive loading.
     */
    private static final Path CONFIG = Path.of("plugins/FenmenexLimbo/config.json");

    @Test
    void loadsFromManifestAndSavesPendingPlantsAtStop() throws Exception {
        // Closing the host at the end of this block stops the plugin, and that stop is when the
        // pending plants reach their files.
        try (Host host = Host.fresh()) {
            assertTrue(host.output().contains("[host] ready"));
            assertNotNull(Universe.get().getCommand("glimbo"));
            assertNotNull(Universe.get().getCommand("gphage"));
            // Exact count of registered systems, so adding or removing a system changes this
            // number.
            assertEquals(15, Universe.get().getSystems().size());
            assertTrue(host.run("/glimbo ore 3").contains("[chat] Adamantite in ±3: 0 blocks"));
            // Netherbloom goes on netherrack and toxbloom on cooled magma, so each plant is still
            // pending when the host stops.
            host.run("set 4 64 4 FenmenexNetherrack", "place 4 65 4 FenmenexNetherbloom",
                    "set 8 64 8 Rock_Magma_Cooled", "place 8 65 8 FenmenexToxbloom");
        }
        // Plants are saved under "x:y:z" keys of the placed block, here 4:65:4 and 8:65:8.
        assertTrue(Files.readString(Path.of("plugins/FenmenexLimbo/chorus.json")).contains("\"4:65:4\""));
        assertTrue(Files.readString(Path.of("plugins/FenmenexLimbo/toxvine.json")).contains("\"8:65:8\""));
    }

    @Test
    void settingsAreWrittenEditedAndRepaired() throws Exception {
        try (Host host = Host.fresh()) {
            assertFalse(FenmenexAutomaton.DEBUG);
        }
        JsonObject written = JsonParser.parseString(Files.readString(CONFIG)).getAsJsonObject();
        // The first boot writes all six settings with their defaults.
        assertEquals(6, written.size());
        assertEquals(0.004, written.get("emberrockDropChance").getAsDouble());

        // an edited value takes effect at the next boot; the missing keys come back with defaults
        Files.writeString(CONFIG, "{\"debugLogging\": true, \"landmarkChance\": 0.5}");
        // Only two keys were written, and this boot takes both and writes the other four back with
        // defaults, so netherSpawnProtectRadius returns as 20 below.
        try (Host host = Host.again()) {
            assertTrue(FenmenexAutomaton.DEBUG);
            assertEquals(0.5, NetherWorld.landmarkChance);
        }
        written = JsonParser.parseString(Files.readString(CONFIG)).getAsJsonObject();
        assertEquals(20, written.get("netherSpawnProtectRadius").getAsInt());
        assertTrue(written.get("debugLogging").getAsBoolean());

        // an empty file keeps the defaults
        Files.writeString(CONFIG, "");
        try (Host host = Host.again()) {
            assertFalse(FenmenexAutomaton.DEBUG);
            assertEquals(0.15, NetherWorld.landmarkChance);
        }

        // a broken file is reported and the defaults stand
        Files.writeString(CONFIG, "{\"debugLogging\": tru");
        try (Host host = Host.again()) {
            assertTrue(host.output().contains("[AUTOMATON ERR] loadConfig failed"));
            assertFalse(FenmenexAutomaton.DEBUG);
        }
    }

    @Test
    void goldRecipeOutputShowsTheBar() throws Exception {
        try (Host host = Host.fresh()) {
            // With no recipe registered, the plugin logs an error and the boot goes on.
            assertTrue(host.output().contains("[AUTOMATON ERR] gold recipe missing"));
        }
        // A recipe whose input is 9 FenmenexGoldNugget, registered under the id the plugin looks
        // up; the next boot sets its output to one gold bar, which toString shows.
        CraftingRecipe recipe = new CraftingRecipe(new MaterialQuantity("FenmenexGoldNugget", null, null, 9, null));
        CraftingRecipe.getAssetMap().register("FenmenexGoldNugget_Recipe_Generated_0", recipe);
        try (Host host = Host.again()) {
            assertEquals("recipe -> Ingredient_Bar_Gold x1", recipe.toString());
        }
    }

    @Test
    void setupHelpersActOnAWorldAddedAfterBoot() throws Exception {
        try (Host host = Host.fresh()) {
            Files.createDirectories(Path.of("universe/worlds/limbo"));
            // The limbo config asks for ticking off and NPC spawning on, and loading it flips all
            // four flags; the default world checked next shows the change applies only to limbo.
            Files.writeString(Path.of("universe/worlds/limbo/config.json"), "{\"Seed\": 7, \"WorldGen\": {\"Type\": \"Hytale\"},"
                    + " \"IsTicking\": false, \"IsBlockTicking\": false, \"IsSpawningNPC\": true, \"IsSpawnMarkersEnabled\": true}");
            World limbo = Universe.get().loadWorld("limbo").get();
            assertEquals("ticking=true blockTicking=true spawningNPC=false spawnMarkers=false", limbo.getWorldConfig().flags());
            assertEquals("ticking=true blockTicking=true spawningNPC=true spawnMarkers=true",
                    Universe.get().getWorld("default").getWorldConfig().flags());
        }
    }
}
