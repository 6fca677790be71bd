/*
 * Checks creature behaviour through host console lines: it spawns, kills and waits, then reads
 * entities, drops and player events from the printed output. Entities are addressed by the
 * eight-character ids that spawned and entity lines print. Drop heights tell apart a creature's
 * own drop, at the height it stood, from the extra drops half a block higher.
 */
package de.fenmenex.automaton;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Striders, Phage victims, Emberkin gold, salamander split, slime cushion, fireproof and unstuck. */
class CreaturesTest {

    /**
     * The strider is gone within 0.3 seconds, while the Boar beside it stays and two entities
     * remain.
     */
    @Test
    void stridersAreRemovedOnSight() throws Exception {
        try (Host host = Host.fresh()) {
            host.run("spawn FenmenexStrider 3 64 3", "spawn Boar 6 64 6");
            String out = host.run("wait 0.3", "entities");
            assertTrue(out.contains("[host] 2 entities") && out.contains(" Boar at") && !out.contains("FenmenexStrider at"));
        }
    }

    /** Kills n creatures of the role lined up at z, and returns the nugget counts dropped per death. */
    private static List<Integer> nuggetsPerDeath(Host host, String role, int z, int n) throws Exception {
        // Creatures stand two blocks apart along x at the given z, so each death's drop can be
        // matched to it by position.
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < n; i++) lines.add("spawn " + role + " " + (2 * i) + " 64 " + z);
        String out = host.run(lines.toArray(String[]::new));
        lines.clear();
        // Each 'spawned' line in this output yields one id, and all of them are killed in one
        // batch.
        Matcher m = Pattern.compile("spawned (\\w{8}) ").matcher(out);
        while (m.find()) lines.add("kill " + m.group(1));
        lines.add("wait 0.3");
        lines.add("entities");
        out = host.run(lines.toArray(String[]::new));
        List<Integer> counts = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // The nugget stack for creature i is expected at x 2i, y 64.50; \d reads a single
            // digit, and a missing stack counts as 0.
            Matcher d = Pattern.compile("item FenmenexGoldNugget x(\\d) at " + (2 * i) + ".00 64.50 " + z + ".00").matcher(out);
            counts.add(d.find() ? Integer.parseInt(d.group(1)) : 0);
        }
        return counts;
    }

    /**
     * Thirty deaths per kind are meant to show every possible count: pink Emberkin drop 0 or 1
     * nuggets and ashen ones 1 or 2. Each kind uses its own z row, so drops never mix. The
     * Autohound drops none.
     */
    @Test
    void emberkinDropGoldNuggetsByKind() throws Exception {
        try (Host host = Host.fresh()) {
            Set<Integer> pink = new HashSet<>(nuggetsPerDeath(host, "FenmenexPiglinPeon", 10, 30));
            Set<Integer> ashen = new HashSet<>(nuggetsPerDeath(host, "FenmenexPiglinZombieHunter", 20, 30));
            assertEquals(Set.of(0, 1), pink);
            assertEquals(Set.of(1, 2), ashen);
            assertEquals(List.of(0), nuggetsPerDeath(host, "FenmenexAutohound", 30, 1));
        }
    }

    /**
     * Killing the big salamander gives two mid ones at y 64.30, the first listed lying 0.8 blocks
     * horizontally from x 0.5, z -3. Killing a mid one gives two small ones, and killing a small
     * one adds nothing.
     */
    @Test
    void salamandersSplitTwiceThenStop() throws Exception {
        try (Host host = Host.fresh()) {
            String out = host.run("/glimbo salamander", "entities");
            out = host.run("kill " + Host.uuid(out, "FenmenexMagmaCube"), "wait 0.2", "entities");
            assertEquals(2, Host.count(out, " FenmenexMagmaCubeMid at"));
            Matcher child = Pattern.compile("FenmenexMagmaCubeMid at (\\S+) 64\\.30 (\\S+)").matcher(out);
            assertTrue(child.find());
            assertEquals(0.8, Math.hypot(Double.parseDouble(child.group(1)) - 0.5, Double.parseDouble(child.group(2)) + 3), 0.01);
            out = host.run("kill " + Host.uuid(out, "FenmenexMagmaCubeMid"), "wait 0.2", "entities");
            assertEquals(1, Host.count(out, " FenmenexMagmaCubeMid at"));
            assertEquals(2, Host.count(out, " FenmenexMagmaCubeSmall at"));
            out = host.run("kill " + Host.uuid(out, "FenmenexMagmaCubeSmall"), "wait 0.2", "entities");
            assertEquals(1, Host.count(out, " FenmenexMagmaCubeSmall at"));
            assertEquals(3, Host.count(out, "FenmenexMagmaCube"));
        }
    }

    /**
     * Only the first Boar is marked by the Phage. Its own drop at y 64.00 is skipped and its list
     * drops once at 4.00 64.50 4.00, while the unmarked Boar drops just its own hide at 64.00.
     */
    @Test
    void aCreatureAPhageMarkedDropsItsListOnceAtItsFeet() throws Exception {
        try (Host host = Host.fresh()) {
            String out = host.run("/gphage", "spawn Boar 4 64 4", "spawn Boar 8 64 8", "entities");
            // marked is the first Boar id after the first spawned line; unmarked takes the eight
            // characters that follow the last 'spawned ' prefix.
            String phage = Host.uuid(out, "FenmenexPhageFeral"), marked = Host.uuid(out.substring(out.indexOf("spawned")), "Boar");
            String unmarked = out.substring(out.lastIndexOf("spawned")).substring(8, 16);
            out = host.run("mark " + phage + " " + marked, "wait 0.2", "kill " + marked, "kill " + unmarked, "wait 0.2", "entities");
            assertEquals(1, Host.count(out, "item Ingredient_Hide_Light x1 at 4.00 64.50 4.00"));
            assertEquals(0, Host.count(out, "at 4.00 64.00 4.00"), "its own death drop is skipped");
            assertEquals(1, Host.count(out, "item Ingredient_Hide_Light x1 at 8.00 64.00 8.00"), "unmarked: own drop only");
            assertEquals(0, Host.count(out, "at 8.00 64.50 8.00"));
        }
    }

    /**
     * The Boar is killed 10.5 seconds after its Phage, past the ten-second window, so only its own
     * hide drops and nothing lands at 64.50.
     */
    @Test
    void aPhageMarkOlderThanTenSecondsDropsNothingExtra() throws Exception {
        try (Host host = Host.fresh()) {
            String out = host.run("/gphage", "spawn Boar 4 64 4", "entities");
            String phage = Host.uuid(out, "FenmenexPhageFeral"), boar = Host.uuid(out, "Boar");
            out = host.run("mark " + phage + " " + boar, "wait 0.2", "kill " + phage, "wait 10.5", "kill " + boar, "wait 0.2", "entities");
            assertEquals(1, Host.count(out, "item Ingredient_Hide_Light x1 at 4.00 64.00 4.00"));
            assertEquals(0, Host.count(out, "64.50 4.00"));
        }
    }

    /**
     * With a slime block under the player, falls of 20 and 100 are cancelled and turned into
     * upward velocities of 4.9 and 9.0 for 0.25 seconds. After a move to 5 64 5, off the block, a
     * fall of 5 does normal damage and gives no knockback.
     */
    @Test
    void fallOnASlimeBlockBouncesInsteadOfHurting() throws Exception {
        try (Host host = Host.fresh()) {
            String out = host.run("set 0 63 0 FenmenexSlimeBlock", "fall 20", "wait 0.2", "fall 100", "wait 0.2");
            assertTrue(out.contains("fall damage 20: cancelled") && out.contains("fall damage 100: cancelled"));
            assertTrue(out.contains("player Admin: velocity (0.0, 4.9, 0.0) Set for 0.25 s"));
            assertTrue(out.contains("player Admin: velocity (0.0, 9.0, 0.0) Set for 0.25 s"));
            out = host.run("tp 5 64 5", "fall 5", "wait 0.2");
            assertTrue(out.contains("fall damage 5: health 95.0") && !out.contains("knockback"));
        }
    }

    /**
     * Blaze and Hoglin gain Immunity_Fire within half a second, while the Autohound gets no effect
     * at all.
     */
    @Test
    void netherCreaturesGetFireImmunityOnce() throws Exception {
        try (Host host = Host.fresh()) {
            String out = host.run("/glimbo ifrit", "/glimbo calydon", "/glimbo dog", "wait 0.5", "entities");
            assertTrue(Pattern.compile("FenmenexBlaze at .* effects \\[Immunity_Fire]").matcher(out).find());
            assertTrue(Pattern.compile("FenmenexHoglin at .* effects \\[Immunity_Fire]").matcher(out).find());
            assertFalse(Pattern.compile("FenmenexAutohound at .* effects").matcher(out).find());
        }
    }

    /**
     * The Ghast starts at 0.50 72.00 -7.50. After 14.5 seconds it has been moved to y 74 and
     * shifted 4 or 6 blocks along its larger horizontal offset.
     */
    @Test
    void aStuckDjinnIsMovedAside() throws Exception {
        try (Host host = Host.fresh()) {
            String out = host.run("/glimbo djinn", "entities");
            assertTrue(out.contains("FenmenexGhast at 0.50 72.00 -7.50"));
            out = host.run("wait 14.5", "entities");
            Matcher m = Pattern.compile("FenmenexGhast at (\\S+) (\\S+) (\\S+)").matcher(out);
            assertTrue(m.find());
            double dx = Double.parseDouble(m.group(1)) - 0.5, dz = Double.parseDouble(m.group(3)) + 7.5;
            assertEquals("74.00", m.group(2));
            assertTrue(Set.of(4.0, 6.0).contains(Math.max(Math.abs(dx), Math.abs(dz))), m.group());
        }
    }
}
