/*
 * Checks CurseBan's chat handling by feeding console lines to a StandIn on a fresh temp folder.
 * Curses are added with cb commands or put straight into plugin.curses, and settings into
 * plugin.config. Alice then chats, and the printed output is searched for kicks, bans, passed chat
 * and log lines. A kick leaves Alice offline, so a test sends join Alice again before she chats
 * once more.
 */
package de.talritor.curseban;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CBChatListenerTest {

    /**
     * JUnit fills this with a new folder for each test, so data one test saves never reaches
     * another.
     */
    @TempDir
    Path dir;

    @Test
    void eachMatchingTypeCatchesItsMessagesOnly() throws Exception {
        StandIn s = new StandIn(dir);
        // The prefix picks the matching type: none is default, i default-ignorecase, l literal, li
        // literal-ignorecase, r regex and ra regex-all-lower. For example, l:darn catches the
        // whole word in oh darn now but lets darndest through.
        String[][] cases = {
            // the curse as added, a message it catches, one it lets through
            {"darn", "oh darndest", "oh DARN"},
            {"i:darn", "oh DARNdest", "oh dam"},
            {"l:darn", "oh darn now", "oh darndest"},
            {"li:darn", "oh DARN", "oh DARNdest"},
            {"r:d[a4]rn", "oh d4rn", "oh D4RN"},
            {"ra:d[a4]rn", "oh D4RN", "oh dam"},
        };
        for (String[] c : cases) {
            // Only this row's curse may be in force; otherwise an earlier darn would kick Alice on
            // a message this row expects to pass.
            s.plugin.curses.clear();
            s.run("cb add " + c[0], "join Alice");
            assertTrue(s.run("chat Alice " + c[1]).contains("Alice was kicked"), c[0]);
            // Alice rejoins after the previous kick; the line shows as <Alice> text only if the
            // chat was not cancelled.
            assertTrue(s.run("join Alice", "chat Alice " + c[2]).contains("<Alice> " + c[2]), c[0]);
        }
    }

    @Test
    void olderLiteralMatchFlagIsHonouredAndUnknownTypesSkipped() throws Exception {
        StandIn s = new StandIn(dir);
        // These entries skip cb add: literal-match true without a matching key must act as
        // literal, and an unknown matching type is skipped with a message.
        s.plugin.curses.put("darn", new HashMap<String, String>(Map.of("value", "5", "literal-match", "true")));
        s.plugin.curses.put("heck", new HashMap<String, String>(Map.of("value", "5", "matching", "bogus")));
        String out = s.run("join Alice", "chat Alice oh heck darndest");
        assertTrue(out.contains("<Alice> oh heck darndest") && out.contains("skipping filtered word heck"), out);
        assertTrue(s.run("chat Alice oh darn").contains("Alice was kicked"));

        s.plugin.curses.put("drat", new HashMap<String, String>(Map.of("value", "5")));
        assertTrue(s.run("join Alice", "chat Alice oh drat").contains("Alice was kicked"));
    }

    @Test
    void highestThresholdNotAboveTheTotalRunsItsCommands() throws Exception {
        StandIn s = new StandIn(dir);
        // The commands are split at ; and have %name% and %points% filled in. The first darn gives
        // 6, below 10, so the default kicks with Cursing; the second gives 12, so threshold 10
        // kicks and then bans.
        s.run("cb add darn 6", "cb set command 10 kick %name% at %points% points ; ban %name% too far");
        assertTrue(s.run("join Alice", "chat Alice darn").contains("Alice was kicked: Cursing"));
        String out = s.run("join Alice", "chat Alice darn");
        assertTrue(out.contains("Alice was kicked: at 12 points") && out.contains("Alice was banned: too far"), out);
    }

    @Test
    void alwaysKickUsesTheKickMessageAndCancelChatFalseLetsTheChatThrough() throws Exception {
        StandIn s = new StandIn(dir);
        // With threshold 0 gone, the expected kick comes from always-kick, with the message set by
        // cb set kick; cancel-chat false still lets the line be broadcast.
        s.plugin.config.remove("0");
        s.plugin.config.put("cancel-chat", "false");
        s.run("cb add darn", "cb set kick Watch it", "join Alice");
        String out = s.run("chat Alice oh darn");
        assertTrue(out.contains("Alice was kicked: Watch it") && out.contains("<Alice> oh darn"), out);

        s.plugin.config.put("always-kick", "false");
        s.run("join Alice", "chat Alice oh darn");
        assertTrue(s.server.getPlayer("Alice").isOnline());
        // Two hits of 5 make 10, and Alice stays online.
        assertEquals(10, s.plugin.getPlayerCurseCount().get("Alice"));

        s.plugin.config.remove("always-kick");
        String missing = s.run("chat Alice oh darn");
        assertFalse(missing.contains("Exception"), missing);
    }

    @Test
    void logActionsLogsEachViolation() throws Exception {
        StandIn s = new StandIn(dir);
        s.plugin.config.put("log-actions", "false");
        assertFalse(s.run("cb add darn", "join Alice", "chat Alice oh darn").contains("Context:"));
        s.plugin.config.put("log-actions", "true");
        String out = s.run("join Alice", "chat Alice oh darn");
        assertTrue(out.contains("User Alice got kicked for cursing: darn") && out.contains("Context: oh darn")
                && out.contains("Actions taken: kick %name%") && out.contains("Current points for Alice: 10"), out);
    }
}
