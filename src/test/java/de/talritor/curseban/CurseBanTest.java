package de.talritor.curseban;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.talritor.curseban.util.ObjectStorage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

    @Test
    void olderDataFilesAreImportedAndTheirCursesCaught() throws Exception {
        // The first enable saves nothing until it stops, so the second finds only the .data files.
        ObjectStorage os = new ObjectStorage(new StandIn(dir).plugin);
        os.write(new HashMap<String, Integer>(Map.of("darn", 7)), "Curse Ban Threshold");
        os.write(new ArrayList<String>(List.of("darn")), "Curses");
        os.write(new HashMap<String, Integer>(Map.of("Alice", 3)), "Player Curse Count");

        StandIn s = new StandIn(dir);
        assertEquals("7", s.plugin.curses.get("darn").get("value"));
        assertTrue(s.run("join Alice", "chat Alice oh darn").contains("Alice was kicked"));
        assertEquals(10, s.plugin.getPlayerCurseCount().get("Alice"));
    }

    @Test
    void olderThresholdFileAloneImportsNothing() throws Exception {
        new ObjectStorage(new StandIn(dir).plugin).write(new HashMap<String, Integer>(Map.of("darn", 7)), "Curse Ban Threshold");

        StandIn s = new StandIn(dir);
        assertTrue(s.plugin.isEnabled());
        assertTrue(s.plugin.curses.isEmpty());
    }

    @Test
    void cooldownTakesTheStepOffEachTotalNotBelowZero() throws Exception {
        StandIn s = new StandIn(dir);
        s.run("cb add darn", "cb add heck 25", "join Alice", "join Bob", "chat Alice darn", "chat Bob heck");

        s.server.getScheduler().advance(10 * 1200);
        assertEquals(0, s.plugin.getPlayerCurseCount().get("Alice"));
        assertEquals(15, s.plugin.getPlayerCurseCount().get("Bob"));
    }

    @Test
    void helpIsShownForNoOrAnUnknownSubcommandAndNamesSetMatching() throws Exception {
        StandIn s = new StandIn(dir);
        for (String line : new String[] {"cb", "cb frob"}) {
            String help = s.run(line);
            assertTrue(help.contains("/cb set matching [curse] [type]"), help);
            assertFalse(help.contains("set literal"), help);
        }
    }
}
