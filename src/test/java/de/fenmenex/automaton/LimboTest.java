/*
 * Drives a player through the limbo world with Host commands and reads the host's text output,
 * such as "[chat]" lines, the "[host] world ..." line and "block x y z: Id" lines, to check what
 * the plugin built. enterLimbo runs /glimbo limbo twice, once to create the world and once to
 * enter it, and awaitLimbo polls the world line until arrival. spawnOf parses the spawn from that
 * line, and most checks are placed relative to it. Other tests read chunk data directly through
 * World.call, check the landmark placement rule by arithmetic alone, or restart the host to see
 * saved state.
 */
package de.fenmenex.automaton;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.environment.config.Environment;
import com.hypixel.hytale.server.core.asset.type.fluid.Fluid;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.heightmap.HeightmapColumn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The limbo world: creation and entry, /glimbo relight and /gphage there, terrain, decoration, landmarks,
 *  spawn and time, old chunks, ceiling digs, spawn protection and portal travel. */
class LimboTest {

    /** Creates limbo, enters it and returns the spawn {x, y, z} that `world` shows. */
    private static double[] enterLimbo(Host host) throws Exception {
        // The first call creates the world, and the 2.5 s wait lets it become ready before the
        // second call enters it.
        host.run("/glimbo limbo", "wait 2.5", "/glimbo limbo");
        return spawnOf(awaitLimbo(host));
    }

    /** The `world` line once the player is in limbo (the arrival waits for the spawn, at most 12 s). */
    private static String awaitLimbo(Host host) throws Exception {
        // Polls the world line every 0.5 s, up to 30 times, and fails the test if limbo never
        // shows.
        for (int i = 0; i < 30; i++) {
            String world = host.run("wait 0.5", "world");
            if (world.contains("[host] world limbo ")) return world;
        }
        throw new AssertionError("never arrived in limbo");
    }

    private static double[] spawnOf(String world) {
        // The world line carries "spawn x y z"; a line without it fails the test with that line as
        // the message.
        Matcher m = Pattern.compile("spawn (\\S+) (\\S+) (\\S+)").matcher(world);
        assertTrue(m.find(), world);
        return new double[] {Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3))};
    }

    private static String at(String line, double x, double y, double z) {
        // Floors each coordinate, so a spawn of -0.5 100 0.5 with y - 1 becomes "block -1 99 0"; a
        // plain cast would turn -0.5 into 0 instead of -1.
        return line + " " + (int) Math.floor(x) + " " + (int) Math.floor(y) + " " + (int) Math.floor(z);
    }

    @Test
    void limboIsCreatedThenEnteredAtTheGateOnItsSurface() throws Exception {
        try (Host host = Host.fresh()) {
            // Unlike enterLimbo, no wait separates the two calls, and arrival is still expected
            // through the polling.
            String out = host.run("/glimbo limbo", "/glimbo limbo") + awaitLimbo(host);
            assertTrue(out.contains("[chat] Creating Limbo...") && out.contains("[chat] Limbo is ready. Use /glimbo limbo again to enter."));
            assertTrue(out.contains("[chat] Preparing arrival area..."));
            assertTrue(Files.exists(Path.of("universe/worlds/limbo/config.json")));
            // In limbo, arrival shows dayTime 0.500 with time paused.
            assertTrue(out.contains("[host] world limbo ") && out.contains("dayTime 0.500 paused true"));
            double[] s = spawnOf(out);
            // The gate stands one block north of the spawn (z - 1), with emberrock at y - 1 and
            // portal blocks at y and y + 2, while the block under the spawn must not be empty.
            out = host.run(at("block", s[0], s[1] - 1, s[2] - 1), at("block", s[0], s[1], s[2] - 1),
                    at("block", s[0], s[1] + 2, s[2] - 1), at("block", s[0], s[1] - 1, s[2]));
            assertTrue(out.contains(at("block", s[0], s[1] - 1, s[2] - 1) + ": FenmenexEmberrock"), "gate bottom");
            assertTrue(out.contains(at("block", s[0], s[1], s[2] - 1) + ": FenmenexEmberportal"));
            assertTrue(out.contains(at("block", s[0], s[1] + 2, s[2] - 1) + ": FenmenexEmberportal"));
            assertFalse(out.contains(at("block", s[0], s[1] - 1, s[2]) + ": Empty"), "the gate front is solid");
            // The spawn is saved to netherspawn.json as the same doubles the world line shows, in
            // x, y, z order.
            assertEquals("{\"x\":" + s[0] + ",\"y\":" + s[1] + ",\"z\":" + s[2] + "}",
                    Files.readString(Path.of("plugins/FenmenexLimbo/netherspawn.json")));

            // relight is checked only for its notice about the ceiling; /gphage's phage then show
            // up in the entities listing.
            out = host.run("/glimbo relight", "/gphage", "entities");
            assertTrue(out.contains("[chat] Since 6.0.0 the ceiling is light-transparent"));
            assertTrue(out.contains("[chat] Phage spawned. /gphage clear removes them again.") && out.contains(" FenmenexPhage at"));
        }
    }

    @Test
    void newLimboChunksHaveTheNetherLayers() throws Exception {
        try (Host host = Host.fresh()) {
            enterLimbo(host);
            World limbo = Universe.get().getWorld("limbo");
            // Chunk (12, -9) starts 384 blocks east of the origin, away from the spawn core, and
            // call loads it on the world's own thread.
            WorldChunk c = limbo.call(() -> limbo.loadChunk(ChunkUtil.indexChunk(12, -9)));
            int bedrock = BlockType.getAssetMap().getIndex("Rock_Bedrock"), lid = BlockType.getAssetMap().getIndex("FenmenexLimboLid");
            int lava = Fluid.getAssetMap().getIndex("Lava_Source"), env = Environment.getAssetMap().getIndex("FenmenexEnvNether");
            for (int x = 0; x < 32; x++) {
                for (int z = 0; z < 32; z++) {
                    assertEquals(env, c.getEnvironment(x, z));
                    assertEquals(bedrock, c.getBlock(x, 40, z));
                    assertEquals(lid, c.getBlock(x, 220, z));
                    // Only empty cells are checked for lava, so solid blocks inside the lava band
                    // are allowed.
                    for (int y = 41; y <= 50; y++) if (c.getBlock(x, y, z) == 0) assertEquals(lava, c.getFluid(x, y, z));
                    for (int y = 51; y <= 182; y++) {
                        // Air is skipped, so a column may have no land at all, but any solid block
                        // below 58 or above 140 fails with its height.
                        if (c.getBlock(x, y, z) == 0) continue;
                        assertTrue(y >= 58 && y <= 140, "land at " + y);
                    }
                    for (int y = 208; y < 220; y++) assertTrue(c.getBlockType(x, y, z).getId().startsWith("FenmenexLimboCeiling")
                            || c.getBlockType(x, y, z).getId().equals("FenmenexGlowstone"), "ceiling at " + y);
                    // The cells below the bedrock floor and above the lid must stay empty.
                    for (int y : new int[] {0, 39, 221, 319}) assertEquals(0, c.getBlock(x, y, z));
                }
            }
            // Chunk index 0 holds the origin, where block 0 99 0 is the netherrack core under the
            // spawn.
            assertEquals("FenmenexNetherrack", limbo.call(() -> limbo.loadChunk(0).getBlockType(0, 99, 0)).getId(), "spawn core");
        }
    }

    @Test
    void decorationRunsAndPendingJobsSurviveAStop() throws Exception {
        // The config is written before the first boot, so that boot already runs with debugLogging
        // on.
        Host.wipe();
        Files.createDirectories(Path.of("plugins/FenmenexLimbo"));
        Files.writeString(Path.of("plugins/FenmenexLimbo/config.json"), "{\"debugLogging\": true}");
        try (Host host = Host.again()) {
            enterLimbo(host);
        }
        Path queue = Path.of("plugins/FenmenexLimbo/decoqueue.json");
        // Stopping the host while decoration is still under way leaves populate jobs in
        // decoqueue.json.
        String saved = Files.readString(queue);
        assertTrue(saved.contains("\"type\":\"populate\""), saved);
        try (Host host = Host.again()) {
            // The next boot reads the queue back and deletes the file.
            assertTrue(host.output().contains("[NETHER] deco queue restored: "));
            assertFalse(Files.exists(queue));
            // Re-entering limbo and waiting 5 s lets the restored jobs run; the pattern accepts a
            // count of 2 or more, since ([2-9]|\d\d+) matches 2..9 or any two-digit number.
            String out = host.run("/glimbo limbo", "wait 5", "entities");
            assertTrue(Pattern.compile("\\[host] ([2-9]|\\d\\d+) entities in limbo").matcher(out).find(), "creatures were populated");
            assertTrue(host.output().contains("[NETHER] placed Trees/Burnt/Stage_1/Burnt_Stage1_001"));
        }
    }

    @Test
    void landmarkSitesFollowTheCellRule() {
        // Scans a 9 by 9 block of cells around the origin, where a null site means that cell has
        // no landmark.
        for (int cx = -4; cx <= 4; cx++) {
            for (int cz = -4; cz <= 4; cz++) {
                int[] site = NetherWorld.landmarkFor(cx, cz);
                if (site == null) continue;
                // A site lies at least 160 blocks from the origin on one axis, its x falls in the
                // band 120..327 of its 448-block cell, its z stays inside cell cz, and a second
                // call returns the same site; for example x = 500 gives floorMod 52 and would
                // fail.
                assertTrue(Math.abs(site[0]) >= 160 || Math.abs(site[1]) >= 160, "none near spawn");
                assertTrue(Math.floorMod(site[0], 448) >= 120 && Math.floorMod(site[0], 448) < 328);
                assertEquals(Math.floorDiv(site[1], 448), cz);
                assertTrue(java.util.Arrays.equals(site, NetherWorld.landmarkFor(cx, cz)));
            }
        }
        // Cell (0, 0) never gets a landmark.
        assertNull(NetherWorld.landmarkFor(0, 0));
    }

    @Test
    void aLandmarkIsPastedOnItsPedestalGarrisonedAndStocked() throws Exception {
        // Cell (-1, -1) must hold a site whose third value is 0, because the block and chest
        // checks below depend on it.
        int[] site = NetherWorld.landmarkFor(-1, -1);
        assertNotNull(site);
        assertEquals(0, site[2], "the checks below follow the first landmark's placeholder");
        try (Host host = Host.fresh()) {
            enterLimbo(host);
            // Teleporting to the site and waiting 16 s lets the area load and the landmark be
            // pasted and garrisoned before blocks and entities are listed.
            String out = host.run("tp " + site[0] + " 100 " + site[1], "wait 16", "entities",
                    "block " + site[0] + " 90 " + site[1], "block " + (site[0] + 6) + " 60 " + site[1],
                    "block " + site[0] + " 102 " + (site[1] - 6));
            assertTrue(out.contains("block " + site[0] + " 90 " + site[1] + ": Rock_Basalt_Brick"));
            assertTrue(out.contains("block " + (site[0] + 6) + " 60 " + site[1] + ": Rock_Basalt_Brick"), "pedestal");
            assertTrue(out.contains(": Furniture_Ancient_Chest_Small rotation 0 fluid Empty container [FenmenexSlimeBlock x1]"));
            // Any FenmenexPiglinZombie variant counts toward the garrison when it stands within 7
            // blocks of the site on x and 8 on z; zombies farther out are ignored.
            Matcher m = Pattern.compile("FenmenexPiglinZombie\\w+ at (\\S+) \\S+ (\\S+)").matcher(out);
            int garrison = 0;
            while (m.find())
                if (Math.abs(Double.parseDouble(m.group(1)) - site[0]) <= 7 && Math.abs(Double.parseDouble(m.group(2)) - site[1]) <= 8) garrison++;
            assertTrue(garrison >= 8 && garrison <= 12, "garrison " + garrison);
        }
    }

    /**
     * Sums the 32 by 32 column heights, so 0 means every column of the heightmap was reset.
     */
    private static int heightSum(HeightmapColumn h) {
        int sum = 0;
        for (int x = 0; x < 32; x++) for (int z = 0; z < 32; z++) sum += h.getHeight(x, z);
        return sum;
    }

    @Test
    void oldChunksGetTheirCeilingConvertedAndCeilingDigsStayPlain() throws Exception {
        try (Host host = Host.fresh()) {
            enterLimbo(host);
            World limbo = Universe.get().getWorld("limbo");
            // Netherrack and magma go into the ceiling band from y 195 to 205, bedrock sits at the
            // lid height 220 and stone at 185 below the band; after the reload the first three are
            // converted and the stone is kept.
            host.run("set 10 195 10 10 205 10 FenmenexNetherrack", "set 11 200 10 Rock_Magma_Cooled",
                    "set 10 220 11 Rock_Bedrock", "set 12 185 10 Rock_Stone");
            long index = ChunkUtil.indexChunkFromBlock(10, 10);
            // This component reference is held across the unload and reload, and its sum drops to
            // 0 afterwards.
            HeightmapColumn before = limbo.getChunkIfInMemory(index).getHolder().getComponent(HeightmapColumn.getComponentType());
            assertTrue(heightSum(before) > 0);
            // Moving 400 blocks away and waiting 11 s unloads the chunk at 10, 10; the teleport
            // back reloads it, and the reload runs the conversion.
            host.run("tp 400 100 400", "wait 11");
            assertNull(limbo.getChunkIfInMemory(index), "unloaded");
            String out = host.run("tp 0.5 150 0.5", "block 10 195 10", "block 10 205 10", "block 11 200 10", "block 10 220 11", "block 12 185 10");
            assertTrue(out.contains("block 10 195 10: FenmenexLimboCeilingRock") && out.contains("block 10 205 10: FenmenexLimboCeilingRock"));
            assertTrue(out.contains("block 11 200 10: FenmenexLimboCeilingMagma"));
            assertTrue(out.contains("block 10 220 11: FenmenexLimboLid"));
            assertTrue(out.contains("block 12 185 10: Rock_Stone"));
            assertEquals(0, heightSum(before), "heightmap reset");

            // Breaking a placed ceiling block leaves the cell empty, and hitting the one above
            // leaves it unchanged after 0.3 s.
            out = host.run("set 3 200 3 3 201 3 FenmenexLimboCeilingRock", "break 3 200 3", "hit 3 201 3", "wait 0.3",
                    "block 3 200 3", "block 3 201 3");
            assertTrue(out.contains("block 3 200 3: Empty") && out.contains("block 3 201 3: FenmenexLimboCeilingRock"));
            // Neither the plugin nor the host may log an error during the whole run.
            assertFalse(host.output().contains("[NETHER ERR]") || host.output().contains("[host] error"));
        }
    }

    @Test
    void theArrivalAreaIsProtectedFromNonOps() throws Exception {
        try (Host host = Host.fresh()) {
            double[] s = enterLimbo(host);
            // After deop, placing at 5 150 5 and breaking the core at 0 99 0 are both refused,
            // while 25 150 0 lies beyond the default radius of 20 and goes through.
            String out = host.run("deop", "place 5 150 5 Rock_Stone", "break 0 99 0", "place 25 150 0 Rock_Stone");
            // split with limit -1 keeps trailing empty pieces, so the piece count minus one is
            // exactly the number of messages, here 2.
            assertEquals(2, out.split("\\[chat] The arrival area is protected\\.", -1).length - 1);
            assertTrue(out.contains("place Rock_Stone at 5 150 5: cancelled") && out.contains("break FenmenexNetherrack at 0 99 0: cancelled"));
            // The newline right after the coordinates shows that this place line has no ":
            // cancelled".
            assertTrue(out.contains("place Rock_Stone at 25 150 0\n"));
            // Ops are exempt from the protection.
            out = host.run("op", "place 5 150 5 Rock_Stone");
            assertTrue(out.contains("place Rock_Stone at 5 150 5\n"));
        }
    }

    @Test
    void portalsTravelBothWaysAfterACooldownAndAStepOut() throws Exception {
        try (Host host = Host.fresh()) {
            // Builds a frame at z 5: emberrock rows at y 64 and 68 over x 10..11, side columns at
            // x 9 and 12 from y 65 to 67, and a 2 by 3 portal filling x 10..11, y 65..67.
            host.run("set 10 64 5 11 64 5 FenmenexEmberrock", "set 10 68 5 11 68 5 FenmenexEmberrock",
                    "set 9 65 5 9 67 5 FenmenexEmberrock", "set 12 65 5 12 67 5 FenmenexEmberrock", "set 10 65 5 11 67 5 FenmenexEmberportal");
            // no limbo yet: nothing happens, and the player must step out before the portal works
            String out = host.run("tp 10.5 65 5.5", "wait 0.3", "/glimbo limbo", "wait 3.5");
            // Polls for netherspawn.json, which appears once limbo is created, with up to 30
            // half-second waits.
            for (int i = 0; i < 30 && !Files.exists(Path.of("plugins/FenmenexLimbo/netherspawn.json")); i++) host.run("wait 0.5");
            out += host.run("world");
            assertTrue(out.contains("[host] world default "));
            out = host.run("tp 10.5 65 8.5", "wait 0.3", "tp 10.5 65 5.5", "wait 0.5", "world");
            assertTrue(out.contains("[host] world limbo "));
            // The return point saved for this portal is 10 64 6, one block south of its
            // bottom-left frame block.
            assertTrue(Files.readString(Path.of("plugins/FenmenexLimbo/portals.json")).contains("{\"world\":\"default\",\"x\":10,\"y\":64,\"z\":6}"));
            double[] s = spawnOf(out);
            // straight into the return gate: held by the 3 s cooldown, then until the player steps out
            out = host.run("tp " + s[0] + " " + s[1] + " " + (s[2] - 1), "wait 3.5", "world");
            assertTrue(out.contains("[host] world limbo "));
            // Stepping onto the spawn and back into the gate after the cooldown sends the player
            // home, to the middle of the saved block 10 64 6.
            out = host.run("tp " + s[0] + " " + s[1] + " " + s[2], "wait 0.3", "tp " + s[0] + " " + s[1] + " " + (s[2] - 1),
                    "wait 0.5", "world", "entities");
            assertTrue(out.contains("[host] world default ") && out.contains("player Admin at 10.50 64.00 6.50"));
        }
    }
}
