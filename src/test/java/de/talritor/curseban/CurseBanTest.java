package de.talritor.curseban;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CurseBanTest {

    @TempDir
    Path dir;

    @Test
    void curseAddedFromConsoleKicksPlayerAndIsReadBackAfterRestart() throws Exception {
        StandIn first = new StandIn(dir);
        assertTrue(first.run("join Alice", "cb add darn").contains("Added darn"));
        assertTrue(first.run("chat Alice oh darn").contains("Alice was kicked"));
        assertEquals(5, first.plugin.getPlayerCurseCount().get("Alice"));
        first.run("stop");

        StandIn second = new StandIn(dir);
        assertEquals("5", second.plugin.curses.get("darn").get("value"));
        assertEquals(5, second.plugin.getPlayerCurseCount().get("Alice"));
    }
}
