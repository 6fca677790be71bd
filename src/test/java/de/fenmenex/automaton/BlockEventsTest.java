/*
 * Drives a booted host console with block commands and checks the printed results for the
 * emberrock portal, netherrack drops, bloom placement and growth, stem felling and the Phage rack.
 * Each test builds its scene with set lines and then uses a final place or break line, which is
 * the step the plugin is expected to react to. Short waits let the reaction settle before block
 * and entities lines read the world back. Most tests start from a wiped folder. The config tests
 * instead wipe once, write config.json and boot again, so the plugin starts with those settings.
 */
package de.fenmenex.automaton;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Portals, emberrock drops, chorus plants, creeping vines and Phage summoning. */
class BlockEventsTest {
    /**
     * Block id of the frame material, used both in command strings and in expected output.
     */
    private static final String ROCK = "FenmenexEmberrock";

    /** An emberrock frame around a w x h interior whose lowest corner is x, y, z; the last block is placed. */
    private static String[] frame(int x, int y, int z, int w, int h, boolean alongX) {
        // Unit step along the interior's width: x when alongX, else z; the other horizontal axis
        // stays fixed.
        int dx = alongX ? 1 : 0, dz = alongX ? 0 : 1;
        // ex, ez is the far interior column, so the bottom and top rows span only the interior
        // width and the four corners stay unset; for frame(10, 64, 5, 2, 3, true) this gives dx 1,
        // dz 0, ex 11, ez 5.
        int ex = x + (w - 1) * dx, ez = z + (w - 1) * dz;
        // Continuing that example: the bottom row is 10..11 at y 63 and the top row 10..11 at y
        // 67, the left column is x 9 for y 64..66, and the right column is x 12 for y 64..65. Its
        // last block, 12 66 5, is placed rather than set, so it can light the 2 x 3 interior at x
        // 10..11, y 64..66.
        return new String[] {
                "set " + x + " " + (y - 1) + " " + z + " " + ex + " " + (y - 1) + " " + ez + " " + ROCK,
                "set " + x + " " + (y + h) + " " + z + " " + ex + " " + (y + h) + " " + ez + " " + ROCK,
                "set " + (x - dx) + " " + y + " " + (z - dz) + " " + (x - dx) + " " + (y + h - 1) + " " + (z - dz) + " " + ROCK,
                "set " + (x + w * dx) + " " + y + " " + (z + w * dz) + " " + (x + w * dx) + " " + (y + h - 2) + " " + (z + w * dz) + " " + ROCK,
                "place " + (x + w * dx) + " " + (y + h - 1) + " " + (z + w * dz) + " " + ROCK, "wait 0.3"};
    }


    /**
     * Uses the example frame: both opposite interior corners read as portal after lighting, and
     * breaking the right-column block 12 65 5 turns them back to Empty.
     */
    @Test
    void lastFrameBlockIgnitesAndABrokenFrameCollapses() throws Exception {
        try (Host host = Host.fresh()) {
            host.run(frame(10, 64, 5, 2, 3, true));
            String out = host.run("block 10 64 5", "block 11 66 5", "break 12 65 5", "wait 0.3", "block 10 64 5", "block 11 66 5");
            assertTrue(out.contains("block 10 64 5: FenmenexEmberportal") && out.contains("block 11 66 5: FenmenexEmberportal"));
            assertTrue(out.contains("block 10 64 5: Empty") && out.contains("block 11 66 5: Empty"));
        }
    }

    /**
     * Two frames must light: a 1 x 2 frame along z and a 3 x 4 frame along x, whose top interior
     * corners are 20 65 20 and 32 67 20. Two must not: the frame at 40 has stone set at 41 64 20
     * inside it before completion, and the hand-built frame at 50 has its bottom row 50..51 and
     * sides at 49 and 52 but only 50 67 20 of its top row.
     */
    @Test
    void framesOfEverySizeAndAxisLightButIncompleteOnesDoNot() throws Exception {
        try (Host host = Host.fresh()) {
            host.run(frame(20, 64, 20, 1, 2, false));
            host.run(frame(30, 64, 20, 3, 4, true));
            host.run("set 41 64 20 Rock_Stone");
            host.run(frame(40, 64, 20, 2, 3, true));
            host.run("set 50 63 20 51 63 20 " + ROCK, "set 49 64 20 49 66 20 " + ROCK, "set 52 64 20 52 66 20 " + ROCK,
                    "place 50 67 20 " + ROCK, "wait 0.3");
            String out = host.run("block 20 65 20", "block 32 67 20", "block 40 64 20", "block 50 64 20");
            assertTrue(out.contains("block 20 65 20: FenmenexEmberportal"));
            assertTrue(out.contains("block 32 67 20: FenmenexEmberportal"));
            assertTrue(out.contains("block 40 64 20: Empty"), "interior not air");
            assertTrue(out.contains("block 50 64 20: Empty"), "gap in the top row");
        }
    }

    /**
     * With op removed, breaking a portal block is cancelled and the portal stays; as op the same
     * break empties the interior but leaves the frame block 12 65 5 standing.
     */
    @Test
    void portalBlocksResistBreakingButAnOpCollapsesThem() throws Exception {
        try (Host host = Host.fresh()) {
            host.run(frame(10, 64, 5, 2, 3, true));
            String out = host.run("deop", "break 10 64 5", "wait 0.3", "block 10 64 5");
            assertTrue(out.contains("break FenmenexEmberportal at 10 64 5: cancelled"));
            assertTrue(out.contains("block 10 64 5: FenmenexEmberportal"));
            out = host.run("op", "break 10 64 5", "wait 0.3", "block 10 64 5", "block 11 66 5", "block 12 65 5");
            assertTrue(out.contains("block 10 64 5: Empty") && out.contains("block 11 66 5: Empty"));
            assertTrue(out.contains("block 12 65 5: " + ROCK));
        }
    }

    /**
     * Host.wipe and then Host.again boot on a folder whose config.json was written in between, so
     * the plugin starts with that chance. At 1.0 the whole output holds exactly one item, an
     * emberrock at the centre of the broken block 6 63 6.
     */
    @Test
    void breakingDropsEmberrockAtTheConfiguredChance() throws Exception {
        Host.wipe();
        Files.createDirectories(Path.of("plugins/FenmenexLimbo"));
        Files.writeString(Path.of("plugins/FenmenexLimbo/config.json"), "{\"emberrockDropChance\": 1.0}");
        try (Host host = Host.again()) {
            String out = host.run("set 5 64 5 FenmenexNetherrack", "break 5 64 5", "break 6 63 6", "wait 0.2", "entities");
            assertEquals(1, Host.count(out, "item " + ROCK + " x1 at 6.50 63.50 6.50"));
            assertEquals(1, Host.count(out, "item "));
        }
        // Rewritten after the first host has closed, so the next boot, which keeps the folder,
        // reads a chance of 0.0 and no item may appear.
        Files.writeString(Path.of("plugins/FenmenexLimbo/config.json"), "{\"emberrockDropChance\": 0.0}");
        try (Host host = Host.again()) {
            assertFalse(host.run("break 6 63 6", "wait 0.2", "entities").contains("item "));
        }
    }

    /**
     * Each bloom needs its own ground: netherbloom on netherrack, toxbloom on cooled magma rock,
     * and shadebloom directly above lava in the pit cleared at 3 62..63 9. Success lines are
     * matched together with their newline, so a line ending in ': cancelled' cannot pass. The
     * cancelled spot 6 64 6 must stay empty.
     */
    @Test
    void bloomsAreOnlyPlantedOnTheirGround() throws Exception {
        try (Host host = Host.fresh()) {
            String out = host.run("set 5 63 5 FenmenexNetherrack", "set 9 63 9 Rock_Magma_Cooled",
                    "set 3 62 9 3 63 9 Empty", "fluid 3 62 9 Lava_Source",
                    "place 5 64 5 FenmenexNetherbloom", "place 6 64 6 FenmenexNetherbloom",
                    "place 9 64 9 FenmenexToxbloom", "place 7 64 7 FenmenexToxbloom",
                    "place 3 63 9 FenmenexShadebloom", "place 2 64 2 FenmenexShadebloom");
            assertTrue(out.contains("place FenmenexNetherbloom at 5 64 5\n"));
            assertTrue(out.contains("place FenmenexNetherbloom at 6 64 6: cancelled"));
            assertTrue(out.contains("place FenmenexToxbloom at 9 64 9\n"));
            assertTrue(out.contains("place FenmenexToxbloom at 7 64 7: cancelled"));
            assertTrue(out.contains("place FenmenexShadebloom at 3 63 9\n"));
            assertTrue(out.contains("place FenmenexShadebloom at 2 64 2: cancelled"));
            assertTrue(host.run("block 6 64 6").contains("block 6 64 6: Empty"));
        }
    }

    /**
     * Lays three 31 x 31 fields: netherrack, cooled magma rock, and a lava pool at y 62 under a
     * cleared y 63. It then plants a 4 x 4 grid of each bloom, eight blocks apart and 16 per kind,
     * so random growth has many chances to show. The 20.5-second wait spans two ten-second ticks.
     */
    @Test
    void plantsGrowAndVinesSpreadOnTheTenSecondTick() throws Exception {
        try (Host host = Host.fresh()) {
            List<String> lines = new ArrayList<>(List.of("set -40 63 -40 -10 63 -10 FenmenexNetherrack",
                    "set 10 63 -40 40 63 -10 Rock_Magma_Cooled", "set -40 62 10 -10 63 40 Empty", "fluid -40 62 10 -10 62 40 Lava_Source"));
            // a and b run 0..3, giving -36, -28, -20, -12 inside the negative fields and 14, 22,
            // 30, 38 inside the positive ones.
            for (int a = 0; a < 4; a++) {
                for (int b = 0; b < 4; b++) {
                    lines.add("place " + (-36 + 8 * a) + " 64 " + (-36 + 8 * b) + " FenmenexNetherbloom");
                    lines.add("place " + (14 + 8 * a) + " 64 " + (-36 + 8 * b) + " FenmenexToxbloom");
                    lines.add("place " + (-36 + 8 * a) + " 63 " + (14 + 8 * b) + " FenmenexShadebloom");
                }
            }
            host.run(lines.toArray(String[]::new));
            host.run("wait 20.5");
            // Growth is read from the saved chorus file: 65 between colons means something one
            // block above the y 64 blooms was recorded.
            String chorus = Files.readString(Path.of("plugins/FenmenexLimbo/chorus.json"));
            assertTrue(chorus.contains(":65:"), "a bloom grew up: " + chorus);
            StringBuilder reads = new StringBuilder();
            // Reads back every toxbloom and shadebloom spot; a vine block at any of them shows
            // that a bloom spread and turned into a stem.
            for (int a = 0; a < 4; a++)
                for (int b = 0; b < 4; b++)
                    reads.append(host.run("block " + (14 + 8 * a) + " 64 " + (-36 + 8 * b),
                            "block " + (-36 + 8 * a) + " 63 " + (14 + 8 * b)));
            assertTrue(reads.toString().contains(": FenmenexToxvine"), "a toxbloom spread and became a stem");
            assertTrue(reads.toString().contains(": FenmenexShadevine"), "a shadebloom spread and became a stem");
        }
    }

    /**
     * Builds a plant column at y 64..67 on netherrack, with a side plant at 6 66 5 and blooms at 5
     * 68 5 and 6 67 5, then breaks 5 66 5. The column below stays, the side plant and the top
     * bloom go, and exactly two plant items and two bloom items drop.
     */
    @Test
    void breakingAStemFellsOnlyWhatLiesAboveAndDropsIt() throws Exception {
        try (Host host = Host.fresh()) {
            String out = host.run("set 5 63 5 FenmenexNetherrack", "set 5 64 5 5 67 5 FenmenexNetherplant",
                    "set 6 66 5 FenmenexNetherplant", "set 5 68 5 FenmenexNetherbloom", "set 6 67 5 FenmenexNetherbloom",
                    "break 5 66 5", "wait 0.3", "block 5 64 5", "block 5 65 5", "block 6 66 5", "block 5 68 5", "entities");
            assertTrue(out.contains("block 5 64 5: FenmenexNetherplant") && out.contains("block 5 65 5: FenmenexNetherplant"));
            assertTrue(out.contains("block 6 66 5: Empty") && out.contains("block 5 68 5: Empty"));
            assertEquals(2, Host.count(out, "item FenmenexNetherplant x1"));
            assertEquals(2, Host.count(out, "item FenmenexNetherbloom x1"));
        }
    }

    /**
     * Breaking a placed toxbloom yields exactly one Toxvine item and no other item.
     */
    @Test
    void breakingACreepBloomDropsOneStem() throws Exception {
        try (Host host = Host.fresh()) {
            String out = host.run("set 9 63 9 Rock_Magma_Cooled", "place 9 64 9 FenmenexToxbloom", "break 9 64 9", "wait 0.3", "entities");
            assertEquals(1, Host.count(out, "item FenmenexToxvine x1"));
            assertEquals(1, Host.count(out, "item "));
        }
    }

    /** The 17 rack blocks around the top centre x, y, z, and one diamond block above it; the caller places the rest. */
    private static List<String> rack(int x, int y, int z, int[] leaveOut) {
        List<String> lines = new ArrayList<>();
        // o != leaveOut compares references, so leaving a block out works only with an element of
        // PhageTools.RACK itself; null leaves nothing out.
        for (int[] o : PhageTools.RACK)
            if (o != leaveOut) lines.add("set " + (x + o[0]) + " " + (y + o[1]) + " " + (z + o[2]) + " FenmenexNetherrack");
        // The red diamond sits one above the top centre; callers add the blue one at y + 2.
        lines.add("set " + x + " " + (y + 1) + " " + z + " FenmenexDiamondBlock_Red");
        return lines;
    }

    /**
     * The first rack is finished by placing the blue diamond. The feral Phage then appears leashed
     * at x + 0.5, 64, z + 0.5, and rack blocks such as 20 66 20 and 22 64 20 are consumed. The
     * second rack at -20 has RACK[13] left out and its blue diamond set, so the placed rack block
     * is the one that completes it.
     */
    @Test
    void theCompletedRackSummonsAPhageFromEitherLastBlock() throws Exception {
        try (Host host = Host.fresh()) {
            host.run(rack(20, 66, 20, null).toArray(String[]::new));
            String out = host.run("place 20 68 20 FenmenexDiamondBlock_Blue", "wait 0.4", "block 20 66 20", "block 22 64 20", "entities");
            assertTrue(out.contains("FenmenexPhageFeral at 20.50 64.00 20.50") && out.contains("leashed at 20.50 64.00 20.50"));
            assertTrue(out.contains("block 20 66 20: Empty") && out.contains("block 22 64 20: Empty"));

            int[] last = PhageTools.RACK[13];
            List<String> lines = rack(-20, 66, -20, last);
            lines.add("set -20 68 -20 FenmenexDiamondBlock_Blue");
            lines.add("place " + (-20 + last[0]) + " " + (66 + last[1]) + " " + (-20 + last[2]) + " FenmenexNetherrack");
            lines.add("wait 0.4");
            lines.add("entities");
            assertTrue(host.run(lines.toArray(String[]::new)).contains("FenmenexPhageFeral at -19.50 64.00 -19.50"));
        }
    }

    /**
     * With RACK[5] missing, the placed diamond summons nothing and the entity count stays at one.
     * The second rack stands ten blocks higher because Host.again keeps the first, incomplete one.
     * With phageSummoning false, even the finished rack stays as netherrack.
     */
    @Test
    void anIncompleteRackOrDisabledSummoningDoesNothing() throws Exception {
        Host.wipe();
        try (Host host = Host.again()) {
            List<String> lines = rack(20, 66, 20, PhageTools.RACK[5]);
            lines.add("place 20 68 20 FenmenexDiamondBlock_Blue");
            lines.add("wait 0.4");
            lines.add("entities");
            assertTrue(host.run(lines.toArray(String[]::new)).contains("[host] 1 entities"));
        }
        // Written between boots, so the next host starts with summoning turned off.
        Files.writeString(Path.of("plugins/FenmenexLimbo/config.json"), "{\"phageSummoning\": false}");
        try (Host host = Host.again()) {
            List<String> lines = rack(20, 76, 20, null);
            lines.add("place 20 78 20 FenmenexDiamondBlock_Blue");
            lines.add("wait 0.4");
            lines.add("entities");
            lines.add("block 20 76 20");
            String out = host.run(lines.toArray(String[]::new));
            assertTrue(out.contains("[host] 1 entities") && out.contains("block 20 76 20: FenmenexNetherrack"));
        }
    }
}
