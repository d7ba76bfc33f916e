/*
 * Tests the CurseBan plug-in end to end through StandIn, with console lines and player chat
 * driving the cb commands. Two StandIns on one temp folder act as a stop and restart, and
 * ObjectStorage writes .data files for the import on enable. The scheduler is advanced to run the
 * cooldown. plugin.curses, plugin.config and getPlayerCurseCount are read directly to check the
 * results.
 */
package de.talritor.curseban;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.talritor.curseban.util.MsgTools;
import de.talritor.curseban.util.ObjectStorage;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CurseBanTest {

    @TempDir
    Path dir;

    @Test
    void curseAddedFromConsoleKicksPlayerAndIsReadBackAfterRestart() throws Exception {
        StandIn first = new StandIn(dir);
        assertTrue(first.output.toString(StandardCharsets.UTF_8).contains("1.0 enabled"));
        assertTrue(first.run("join Alice", "cb add darn").contains("Added darn"));
        assertTrue(first.run("chat Alice oh darn").contains("Alice was kicked"));
        assertEquals(5, first.plugin.getPlayerCurseCount().get("Alice"));
        first.run("stop");

        // A second StandIn on the same folder acts as a restart and must get darn and Alice's 5
        // points back.
        StandIn second = new StandIn(dir);
        assertEquals("5", second.plugin.curses.get("darn").get("value"));
        second.run("join Alice", "join Bob");
        assertEquals(5, second.plugin.getPlayerCurseCount().get("Alice"));
        // Bob was never scored, yet joining gives him an entry of 0.
        assertEquals(0, second.plugin.getPlayerCurseCount().get("Bob"));
    }

    @Test
    void olderDataFilesAreImportedAndTheirCursesCaught() throws Exception {
        // The first enable saves nothing until it stops, so the second finds only the .data files.
        ObjectStorage os = new ObjectStorage(new StandIn(dir).plugin);
        // These files hold thresholds by curse, the curse list and points by player; on import,
        // darn's threshold 7 becomes its value.
        os.write(new HashMap<String, Integer>(Map.of("darn", 7)), "Curse Ban Threshold");
        os.write(new ArrayList<String>(List.of("darn")), "Curses");
        os.write(new HashMap<String, Integer>(Map.of("Alice", 3)), "Player Curse Count");

        StandIn s = new StandIn(dir);
        assertEquals("7", s.plugin.curses.get("darn").get("value"));
        assertTrue(s.run("join Alice", "chat Alice oh darn").contains("Alice was kicked"));
        // Alice's imported 3 plus darn's 7.
        assertEquals(10, s.plugin.getPlayerCurseCount().get("Alice"));
    }

    @Test
    void olderThresholdFileAloneImportsNothing() throws Exception {
        // Only the threshold file is written; the plug-in must still enable but import no curse.
        new ObjectStorage(new StandIn(dir).plugin).write(new HashMap<String, Integer>(Map.of("darn", 7)), "Curse Ban Threshold");

        StandIn s = new StandIn(dir);
        assertTrue(s.plugin.isEnabled());
        assertTrue(s.plugin.curses.isEmpty());
    }

    @Test
    void cooldownTakesTheStepOffEachTotalNotBelowZero() throws Exception {
        StandIn s = new StandIn(dir);
        // Darn gives Alice 5 points and heck gives Bob 25.
        s.run("cb add darn", "cb add heck 25", "join Alice", "join Bob", "chat Alice darn", "chat Bob heck");

        // 12000 ticks take 10 off Bob's 25, leaving 15, while Alice's 5 stop at 0 rather than
        // going negative.
        s.server.getScheduler().advance(10 * 1200);
        assertEquals(0, s.plugin.getPlayerCurseCount().get("Alice"));
        assertEquals(15, s.plugin.getPlayerCurseCount().get("Bob"));
    }

    @Test
    void helpIsShownForNoOrAnUnknownSubcommandAndNamesSetMatching() throws Exception {
        StandIn s = new StandIn(dir);
        // No subcommand and an unknown one must both print the help, which names set matching and
        // no set literal.
        for (String line : new String[] {"cb", "cb frob"}) {
            String help = s.run(line);
            assertTrue(help.contains("/cb set matching [curse] [type]"), help);
            assertFalse(help.contains("set literal"), help);
        }
    }

    @Test
    void pardonResetsOnePlayerAndPardonAllEveryone() throws Exception {
        StandIn s = new StandIn(dir);
        // Both are scored 5, then only Alice is pardoned.
        s.run("cb add darn", "join Alice", "join Bob", "chat Alice darn", "chat Bob darn", "cb pardon Alice");
        assertEquals(0, s.plugin.getPlayerCurseCount().get("Alice"));
        assertEquals(5, s.plugin.getPlayerCurseCount().get("Bob"));
        s.run("cb pardon-all");
        assertEquals(0, s.plugin.getPlayerCurseCount().get("Bob"));
    }

    @Test
    void addStoresTheValueAndTheMatchingTypeOfItsPrefix() throws Exception {
        StandIn s = new StandIn(dir);
        // Prefixes l, li, r, ra and i choose the matching type, no prefix gives default, and a
        // number after the curse is its value.
        s.run("cb add darn 7", "cb add l:a", "cb add li:b", "cb add r:c", "cb add ra:d", "cb add i:e 3");
        Map<String, String> matching = new HashMap<String, String>();
        s.plugin.curses.forEach((curse, entry) -> matching.put(curse, entry.get("matching")));
        assertEquals(Map.of("darn", "default", "a", "literal", "b", "literal-ignorecase", "c", "regex", "d", "regex-all-lower", "e", "default-ignorecase"), matching);
        assertEquals("7", s.plugin.curses.get("darn").get("value"));
        assertEquals("3", s.plugin.curses.get("e").get("value"));

        // A value that is not a number and a curse already listed are both refused, so the six
        // curses and darn's 7 stay unchanged.
        assertTrue(s.run("cb add heck x").contains("x is not a valid number"));
        assertTrue(s.run("cb add darn").contains("darn is already in the list"));
        assertEquals(6, s.plugin.curses.size());
        assertEquals("7", s.plugin.curses.get("darn").get("value"));
    }

    @Test
    void removeAndSetChangeListedCursesOnly() throws Exception {
        StandIn s = new StandIn(dir);
        s.run("cb add darn");
        assertTrue(s.run("cb set value darn 9").contains("Succesfully set value to 9"));
        assertTrue(s.run("cb set value darn x").contains("x is not a valid number"));
        assertTrue(s.run("cb set value heck 9").contains("heck is not in the list"));
        s.run("cb set matching darn literal");
        // Setting the matching type keeps the value set above, and the entry holds exactly these
        // two keys.
        assertEquals(Map.of("value", "9", "matching", "literal"), s.plugin.curses.get("darn"));

        // Removing an unlisted curse is refused, then the listed one is removed.
        assertTrue(s.run("cb remove heck").contains("heck is not in the list"));
        assertTrue(s.run("cb remove darn").contains("Removed darn"));
        assertTrue(s.plugin.curses.isEmpty());
    }

    @Test
    void setCommandRefusesANonIntegerThreshold() throws Exception {
        // set kick and a valid set command are taken by the chat listener's tests.
        StandIn s = new StandIn(dir);
        assertTrue(s.run("cb set command x ban %name%").contains("x is not an integer"));
        // The refused threshold is not written to the config.
        assertFalse(s.plugin.config.containsKey("x"));
    }

    @Test
    void listShowsTheCursesAndSaveWritesTheFiles() throws Exception {
        StandIn s = new StandIn(dir);
        s.run("cb add l:darn");
        // The list shows the curse without its l: prefix.
        assertTrue(s.run("cb list").contains("[darn]"));
        s.run("cb save");
        for (String file : new String[] {"Curses.yml", "Player Curse Count.yml", "config.yml"}) {
            assertTrue(Files.exists(dir.resolve("plugins/CurseBan/" + file)), file);
        }
    }

    @Test
    void playersNeedTheNodeAParentWildcardOrStarAndIgnoreHoldersAreNotScored() throws Exception {
        StandIn s = new StandIn(dir);
        // Bob holds no node, so the command is refused with a red tagged message and no curse is
        // added.
        assertTrue(s.run("join Bob", "chat Bob /cb add darn").contains("[to Bob] " + ChatColor.RED + MsgTools.TAG));
        assertTrue(s.plugin.curses.isEmpty());

        // Player.hasPermission matches exact nodes or op only, so Carl's cb.admin.* and Dave's *
        // can grant set and remove only through CurseBan's own checks.
        s.run("perm Bob cb.admin.add", "chat Bob /cb add darn");
        s.run("join Carl", "perm Carl cb.admin.*", "chat Carl /cb set value darn 9");
        assertEquals("9", s.plugin.curses.get("darn").get("value"));
        s.run("join Dave", "perm Dave *", "chat Dave /cb remove darn");
        assertTrue(s.plugin.curses.isEmpty());

        // Eve gets cb.admin.ignore before joining; her cursing chat then passes and she gains no
        // points.
        s.run("cb add darn", "perm Eve cb.admin.ignore", "join Eve");
        assertTrue(s.run("chat Eve oh darn").contains("<Eve> oh darn"));
        assertEquals(0, s.plugin.getPlayerCurseCount().get("Eve"));
    }

    @Test
    void corruptDataFileDisablesThePluginAndLeavesTheConfigUntouched() throws Exception {
        Files.createDirectories(dir.resolve("plugins/CurseBan"));
        // A .data file holding plain text makes loading fail; the plug-in must then be disabled,
        // log the IOException and leave config.yml as written.
        Files.writeString(dir.resolve("plugins/CurseBan/Player Curse Count.data"), "not serialized");
        Files.writeString(dir.resolve("plugins/CurseBan/config.yml"), "always-kick: 'false'\n");
        StandIn s = new StandIn(dir);
        assertFalse(s.plugin.isEnabled());
        assertTrue(s.output.toString(StandardCharsets.UTF_8).contains("IOException while loading objects"));
        assertEquals("always-kick: 'false'\n", Files.readString(dir.resolve("plugins/CurseBan/config.yml")));
    }

    @Test
    void msgToolsReachEveryOnlinePlayer() throws Exception {
        StandIn s = new StandIn(dir);
        s.run("join Alice", "join Bob");
        // Resetting drops the join lines, leaving only what MsgTools prints.
        s.output.reset();
        MsgTools.broadcast(new String[] {"hello"});
        new MsgTools().send(s.server.getPlayer("Alice"), new String[] {"just you"});
        String out = s.output.toString(StandardCharsets.UTF_8);
        // broadcast reaches each online player with the gold tag.
        assertTrue(out.contains("[to Alice] " + ChatColor.GOLD + MsgTools.TAG + "hello"), out);
        assertTrue(out.contains("[to Bob] " + ChatColor.GOLD + MsgTools.TAG + "hello"), out);
        // send prints the text to that one player with no colour or tag.
        assertTrue(out.contains("[to Alice] just you"), out);
    }
}
