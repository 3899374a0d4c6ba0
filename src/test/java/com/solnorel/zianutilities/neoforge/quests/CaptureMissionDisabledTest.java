package com.solnorel.zianutilities.neoforge.quests;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zianhost.Example;

/** Its own class, so its own JVM: the flag is read once, when the mod installs the listener. */
class CaptureMissionDisabledTest {
    @Test
    void withoutTheFlagNothingIsRecorded(@TempDir Path dir) throws Exception {
        // Without --capture-missions the listener is never installed, so a capture leaves no
        // progress and writes no shared_capture_v1 data.
        Example ex = new Example(dir);
        ex.run("capture bulbasaur");
        assertNull(CaptureMissionRuntime.service(ex.server).inspect(ex.player.getUUID()));
        assertFalse(Files.exists(dir.resolve("world/data/zianutilities/shared_capture_v1")));
        ex.stop();
    }
}
