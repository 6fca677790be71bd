/*
 * Types the /glimbo and /gphage commands into the host console in the default world and checks
 * their chat replies, the entities they leave and the blocks they change. Separate tests cover
 * spawning, clearing, ore counting and exposing, the limbo-only relight and the operator check.
 * The multi-world sweep loads a second world straight through Universe, to show that clearall
 * reaches past the player's world.
 */
package de.fenmenex.automaton;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.npc.NPCPlugin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** The /glimbo and /gphage commands as typed, outside limbo. */
class CommandsTest {

    /**
     * Yaw 90 turns the player toward negative x, so both previews keep z 0.50 and face yaw -90;
     * the Autohound stands at x -3.00 and the Ghast farther out at x -7.50 and y 72.
     */
    @Test
    void previewsAppearAheadOfThePlayer() throws Exception {
        try (Host host = Host.fresh()) {
            String out = host.run("yaw 90", "/glimbo dog", "/glimbo djinn", "entities");
            assertTrue(out.contains("[chat] Autohound spawned. /glimbo clear removes them again."));
            assertTrue(out.contains("FenmenexAutohound at -3.00 64.00 0.50 yaw -90.0"));
            assertTrue(out.contains("FenmenexGhast at -7.50 72.00 0.50 yaw -90.0"));
        }
    }

    /**
     * Named subcommands pick a fixed role, while a bare emberkin or zombie picks a random one. The
     * check requires exactly one role from each list in the entity listing taken after clear.
     */
    @Test
    void emberkinSubcommandsPickTheirRoles() throws Exception {
        try (Host host = Host.fresh()) {
            String out = host.run("/glimbo emberkin priest", "/glimbo emberkin zombiepeon", "entities");
            assertTrue(out.contains("[chat] Emberkin Priest spawned."));
            assertTrue(out.contains(" FenmenexPiglinPriest at") && out.contains(" FenmenexPiglinZombiePeon at"));
            out = host.run("/glimbo clear", "/glimbo emberkin", "/glimbo emberkin zombie", "entities");
            // Cut down to the listing, so earlier chat lines cannot match a role name.
            String random = out.substring(out.indexOf("entities in default"));
            assertEquals(1, Arrays.stream(FenmenexAutomaton.PIGLIN_ROLES).filter(r -> random.contains(" " + r + " at")).count());
            assertEquals(1, Arrays.stream(FenmenexAutomaton.PIGLIN_ZOMBIE_ROLES).filter(r -> random.contains(" " + r + " at")).count());
        }
    }

    /**
     * Only command spawns count. Once the Autohound is killed, clear removes the Calydon alone, a
     * second clear finds none, and the Hoglin from a plain spawn line survives. The trailing
     * newline stops 'Removed 1' from matching a longer number.
     */
    @Test
    void clearCountsOnlyTheCommandSpawnsStillThere() throws Exception {
        try (Host host = Host.fresh()) {
            String out = host.run("/glimbo dog", "/glimbo calydon", "spawn FenmenexHoglin 9 64 9", "entities");
            host.run("kill " + Host.uuid(out, "FenmenexAutohound"), "wait 0.2");
            out = host.run("/glimbo clear", "/glimbo clear", "entities");
            assertTrue(out.contains("[chat] Removed 1 Automaton(s).\n"));
            assertTrue(out.contains("[chat] Removed 0 Automaton(s)."));
            assertTrue(out.contains("FenmenexHoglin at 9.00 64.00 9.00"));
        }
    }

    /**
     * A second world, other, is written and loaded, and a Skeleton is spawned in it through call
     * on that world. clearall answers at once and reports only after its three-second sweep. It
     * removes the Autohound, Blaze and Skeleton, while the Boar stays and the other world's store
     * ends empty.
     */
    @Test
    void clearallSweepsPluginRolesInEveryWorld() throws Exception {
        try (Host host = Host.fresh()) {
            Files.createDirectories(Path.of("universe/worlds/other"));
            Files.writeString(Path.of("universe/worlds/other/config.json"), "{\"Seed\": 3}");
            World other = Universe.get().loadWorld("other").get();
            other.call(() -> NPCPlugin.get().spawnEntity(other.getEntityStore().getStore(),
                    NPCPlugin.get().getIndex("FenmenexSkeleton"), new Vector3d(0, 64, 0), new Rotation3f(0, 0, 0), null, null));
            String out = host.run("/glimbo dog", "spawn FenmenexBlaze 5 64 5", "spawn Boar 6 64 6", "/glimbo clearall");
            assertTrue(out.contains("[chat] Sweeping all Fenmenex creatures (3s)..."));
            assertFalse(out.contains("world-wide"));
            out = host.run("wait 4", "entities");
            assertTrue(out.contains("[chat] Removed 3 creature(s) world-wide."));
            assertTrue(out.contains("[host] 2 entities in default") && out.contains(" Boar at"));
            assertEquals(0, (int) other.call(() -> other.getEntityStore().getStore().query(c -> true).size()));
        }
    }

    /**
     * The radius is clamped to 1..32. Radius 5 finds the ores at 3,62,3 and 4,60,4, counting solid
     * and cracked apart. Radius 0 becomes 1 and finds none, and 100 becomes 32 and also reaches
     * the ore at -20 50 0.
     */
    @Test
    void oreCountsInTheClampedBox() throws Exception {
        try (Host host = Host.fresh()) {
            host.run("set 3 62 3 Ore_Adamantite_Magma", "set 4 60 4 Ore_Adamantite_Magma_Cracked", "set -20 50 0 Ore_Adamantite_Magma");
            assertTrue(host.run("/glimbo ore 5").contains(
                    "[chat] Adamantite in ±5: 2 blocks (1 solid, 1 cracked) at 3,62,3 | 4,60,4\n"));
            assertTrue(host.run("/glimbo ore 0").contains("[chat] Adamantite in ±1: 0 blocks"));
            assertTrue(host.run("/glimbo ore 100").contains("[chat] Adamantite in ±32: 3 blocks (2 solid, 1 cracked)"));
        }
    }

    /**
     * A missing or non-numeric radius only prints usage: nothing is counted or exposed, and the
     * grass above the ore remains.
     */
    @Test
    void oreWithoutARadiusRunsNothing() throws Exception {
        try (Host host = Host.fresh()) {
            String out = host.run("set 3 62 3 Ore_Adamantite_Magma", "/glimbo ore", "/glimbo ore x", "/glimbo oreshow");
            assertTrue(out.contains("[chat] Missing argument <radius>. Usage: /glimbo ore <radius>"));
            assertTrue(out.contains("[chat] Bad value 'x' for <radius>."));
            assertFalse(out.contains("Adamantite in") || out.contains("Exposed"));
            assertTrue(host.run("block 3 63 3").contains("Soil_Grass"));
        }
    }

    /**
     * oreshow clears the blocks above each ore column up to the first air. Over 3,3 it removes y
     * 63..66, stops at the air at 67 and keeps the stone at 68. Over the cracked pair at 5,5 it
     * removes only 5 64 5. The count of three includes both cracked blocks.
     */
    @Test
    void oreshowClearsUpToTheFirstAir() throws Exception {
        try (Host host = Host.fresh()) {
            String out = host.run("set 3 62 3 Ore_Adamantite_Magma", "set 3 64 3 3 66 3 Rock_Stone", "set 3 68 3 Rock_Stone",
                    "set 5 62 5 5 63 5 Ore_Adamantite_Magma_Cracked", "set 5 64 5 Rock_Stone",
                    "/glimbo oreshow 5", "block 3 62 3", "block 3 63 3", "block 3 66 3", "block 3 68 3", "block 5 63 5", "block 5 64 5");
            assertTrue(out.contains("[chat] Exposed 3 adamantite blocks in ±5 - look for open shafts."));
            assertTrue(out.contains("block 3 62 3: Ore_Adamantite_Magma"));
            assertTrue(out.contains("block 5 63 5: Ore_Adamantite_Magma_Cracked") && out.contains("block 5 64 5: Empty"));
            assertTrue(out.contains("block 3 63 3: Empty") && out.contains("block 3 66 3: Empty"));
            assertTrue(out.contains("block 3 68 3: Rock_Stone"));
        }
    }

    @Test
    void relightOutsideLimboRefuses() throws Exception {
        try (Host host = Host.fresh()) {
            assertTrue(host.run("/glimbo relight").contains("[chat] Only works in the limbo world."));
        }
    }

    /**
     * The feral Phage lands at 0.50 64.00 -5.50 facing yaw -180. /gphage clear removes it and
     * nothing else, so the Autohound stays and a second clear reports 0.
     */
    @Test
    void gphageSpawnsAFeralPhageAndClearsPhagesOnly() throws Exception {
        try (Host host = Host.fresh()) {
            String out = host.run("/gphage", "/glimbo dog", "entities");
            assertTrue(out.contains("[chat] Feral Phage spawned - it will hunt every creature here."));
            assertTrue(out.contains("FenmenexPhageFeral at 0.50 64.00 -5.50 yaw -180.0"));
            out = host.run("/gphage clear", "/gphage clear", "entities");
            assertTrue(out.contains("[chat] Removed 1 Phage(s).\n") && out.contains("[chat] Removed 0 Phage(s)."));
            assertTrue(out.contains(" FenmenexAutohound at") && !out.contains(" FenmenexPhageFeral at"));
        }
    }

    /**
     * After deop, the refusal must appear as many times as there are commands; splitting with
     * limit -1 also counts a match at the very end. The 3.6-second wait outlasts a clearall sweep,
     * yet nothing may change: the Autohound spawned before deop is still there, the grass above
     * the ore is kept, and no limbo world folder is made.
     */
    @Test
    void nonOpsAreRefusedAndNothingHappens() throws Exception {
        try (Host host = Host.fresh()) {
            host.run("/glimbo dog", "set 3 62 3 Ore_Adamantite_Magma", "deop");
            String[] commands = {"/glimbo", "/glimbo dog", "/glimbo emberkin", "/glimbo emberkin zombie", "/glimbo clear",
                    "/glimbo clearall", "/glimbo ore 5", "/glimbo oreshow 5", "/glimbo relight", "/glimbo limbo", "/gphage",
                    "/gphage clear"};
            String out = host.run(commands);
            assertEquals(commands.length, out.split("This command is for admins \\(OP\\) only\\.", -1).length - 1);
            out = host.run("wait 3.6", "entities", "block 3 63 3");
            assertTrue(out.contains("[host] 2 entities in default") && out.contains("Soil_Grass"));
            assertFalse(Files.exists(Path.of("universe/worlds/limbo")));
        }
    }
}
