/*
 * Checks that captures reach a shared capture mission through the listener the host installs with
 * --capture-missions. It also checks that progress survives a restart over the same world and that
 * completion is logged exactly once; disabled generations and the time-based objective shape the
 * expected counts.
 */
package com.solnorel.zianutilities.neoforge.quests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solnorel.zianutilities.core.quests.SharedCaptureMission;
import com.solnorel.zianutilities.core.quests.SharedCaptureObjective;
import com.solnorel.zianutilities.core.quests.SharedCaptureProgress;
import com.solnorel.zianutilities.core.quests.SharedCaptureSchedule;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zianhost.Example;

class CaptureMissionListenerTest {
    @TempDir Path dir;

    /**
     * Null when the player has no recorded progress.
     */
    private static SharedCaptureProgress progress(Example ex) {
        return CaptureMissionRuntime.service(ex.server).inspect(ex.player.getUUID());
    }

    @Test
    void capturesCountThroughTheInstalledListenerAndSurviveARestart() throws Exception {
        // Generation 8 is disabled: a wooloo (gen8) is not counted.
        Path data = Files.createDirectories(dir.resolve("world/data/zianutilities"));
        // Written before the host starts, so generation 8 is off from the first capture.
        Files.writeString(data.resolve("generations.json"), "{\"enabled\": [1, 2, 3, 4, 5, 6, 7, 9]}");
        // The objective comes from the current time, so the counts below branch on whether it asks
        // for distinct species.
        SharedCaptureMission mission = SharedCaptureSchedule.INSTANCE.at(System.currentTimeMillis());
        Example ex = new Example(dir, "--capture-missions");
        ex.run("capture wooloo");
        assertNull(progress(ex));
        // The same species twice counts once only on a distinct-species slot.
        ex.run("capture bulbasaur");
        ex.run("capture bulbasaur");
        boolean distinct = mission.getObjective() == SharedCaptureObjective.FIVE_DISTINCT_SPECIES;
        assertEquals(distinct ? 1 : 2, progress(ex).getCaptures());
        ex.stop();

        // A new host over the same directory must read the count back from disk.
        ex = new Example(dir, "--capture-missions");
        assertEquals(distinct ? 1 : 2, progress(ex).getCaptures());
        // Standard error is captured only around the last four captures and is restored in
        // finally, even if a capture throws.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            for (String species : new String[] {"charmander", "vulpix", "magnemite", "ditto"}) ex.run("capture " + species);
        } finally {
            System.setErr(err);
        }
        SharedCaptureProgress done = progress(ex);
        assertEquals(mission.getId(), done.getAssignmentId());
        // Without distinct species the counter would reach 2 + 4 = 6, so five here means counting
        // stops at completion.
        assertEquals(5, done.getCaptures());
        assertTrue(done.getCompleted());
        if (distinct) assertEquals(Set.of("cobblemon:bulbasaur", "cobblemon:charmander", "cobblemon:vulpix", "cobblemon:magnemite",
                "cobblemon:ditto"), done.getSpecies());
        String text = log.toString();
        // Splitting with limit -1 keeps trailing empty parts, so the number of parts minus one is
        // the number of matches, and exactly one completion line is expected.
        assertEquals(1, text.split("result=COMPLETED", -1).length - 1, text);
        // The trailing space keeps a longer id that begins with this one from matching.
        assertTrue(text.contains("assignmentId=" + mission.getId() + " "), text);
        ex.stop();
    }
}
