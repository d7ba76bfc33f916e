/*
 * Reacts to chat from players without the ignore permission. cursed scans the message against the
 * plugin's shared curse table under cursesLock and returns the first key that matches.
 * onPlayerChat then optionally cancels the message and adds that curse's point value to the
 * player's total. It picks the highest numeric config key not above the new total and runs that
 * key's semicolon-separated commands from the console, with name and points filled in. It closes
 * with logging and an optional kick, and stores cancel-chat and log-actions as true on first use
 * when they are absent.
 */
package de.talritor.curseban.listeners;

import de.talritor.curseban.main.CurseBan;

import java.util.logging.Level;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerListener;

public class CBChatListener extends PlayerListener {

    /**
     * Shared plugin instance whose curses, config and point-total maps this listener reads and
     * updates.
     */
    private CurseBan plugin;

    public CBChatListener(CurseBan plugin) {
        this.plugin = plugin;
    }

    public void onPlayerChat(PlayerChatEvent evt) {
        // checkPerm also accepts parent wildcards such as cb.admin.* or the global *, so those
        // players are never scanned.
        if (CurseBan.checkPerm(evt.getPlayer(), "cb.admin.ignore")) {
            return;
        }

        String s;
        if ((s = cursed(evt.getMessage())) != null) {

            // An absent setting counts as true and is written into config, so the next save
            // persists it.
            if (plugin.config.get("cancel-chat") == null) {
                plugin.config.put("cancel-chat", "true");
                evt.setCancelled(true);
            } else {
                if (plugin.config.get("cancel-chat").equalsIgnoreCase("true")) {
                    evt.setCancelled(true);
                } else {
                    //Don't cancel the chat event
                }
            }

            synchronized (CurseBan.cursesLock) {
                // The curse's value is stored as a string and parsed here; cursesLock is held
                // because /cb set value swaps the inner map under the same lock.
                plugin.addCurseCount(evt.getPlayer().getName(), Integer.parseInt(plugin.curses.get(s).get("value")));
            }

            // Picks the largest numeric key that does not exceed the player's total. With keys "0"
            // and "100", a total of 35 selects 0 and a total of 120 selects 100; text keys throw
            // NumberFormatException and are skipped. Since max starts at 0, negative keys are
            // never chosen, and if no "0" key exists while the total is under every threshold,
            // commands ends up null.
            int max = 0;
            for (String val : plugin.config.keySet()) {
                try {
                    max = (Integer.parseInt(val) > max && Integer.parseInt(val) <= plugin.getPlayerCurseCount().get(evt.getPlayer().getName())) ? Integer.parseInt(val) : max;
                } catch (NumberFormatException nfe) {
                }
            }

            String commands = plugin.config.get(Integer.toString(max));

            // Same default-to-true handling as cancel-chat, so the first offence after setup is
            // logged.
            if (plugin.config.get("log-actions") == null) {
                plugin.config.put("log-actions", "true");
                plugin.getLogger().log(Level.INFO, ChatColor.DARK_GREEN + "User " + ChatColor.DARK_RED + evt.getPlayer().getName() + ChatColor.DARK_GREEN + " got kicked for cursing: " + ChatColor.DARK_RED + s);
                plugin.getLogger().log(Level.INFO, ChatColor.DARK_GREEN + "Actions taken: " + ChatColor.DARK_RED + commands);
                plugin.getLogger().log(Level.INFO, ChatColor.DARK_GREEN + "Current points for " + ChatColor.DARK_RED + evt.getPlayer().getName() + ChatColor.DARK_GREEN + " :" + ChatColor.DARK_RED + plugin.getPlayerCurseCount().get(evt.getPlayer().getName()));
            } else {
                if (plugin.config.get("log-actions").equalsIgnoreCase("true")) {
                    plugin.getLogger().log(Level.INFO, ChatColor.DARK_GREEN + "User " + ChatColor.DARK_RED + evt.getPlayer().getName() + ChatColor.DARK_GREEN + " got kicked for cursing: " + ChatColor.DARK_RED + s);
                    plugin.getLogger().log(Level.INFO, ChatColor.DARK_GREEN + "Actions taken: " + ChatColor.DARK_RED + commands);
                    plugin.getLogger().log(Level.INFO, ChatColor.DARK_GREEN + "Current points for " + ChatColor.DARK_RED + evt.getPlayer().getName() + ChatColor.DARK_GREEN + " :" + ChatColor.DARK_RED + plugin.getPlayerCurseCount().get(evt.getPlayer().getName()));
                } else {
                    //Don't log the action
                }
            }

            if (commands != null) {
                // Points are read after the addition above, so the placeholder shows the new
                // total.
                commands = commands.replaceAll("%name%", evt.getPlayer().getName()).replaceAll("%points%", Integer.toString(plugin.getPlayerCurseCount().get(evt.getPlayer().getName())));
                // Splits on ";" or " ;", so "kick Bob ;ban Bob" yields "kick Bob" and "ban Bob".
                String[] commandList = commands.split("(;| ;)");
                for (String command : commandList) {
                    // Runs as the console, so the commands do not depend on the cursing player's
                    // permissions.
                    plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), command);
                }
            }

            // The online check skips players whom the dispatched commands already disconnected.
            if ("true".equalsIgnoreCase(plugin.config.get("always-kick")) && evt.getPlayer().isOnline()) {
                evt.getPlayer().kickPlayer(plugin.config.get("def-kick-message"));
            }
        }
    }

    /*
     * Returns the curse found in the message, or null if there is none
     */
    public String cursed(String s) {
        // The whole scan holds cursesLock because entries without a matching type are rewritten in
        // place below.
        synchronized (CurseBan.cursesLock) {
            for (String curse : plugin.curses.keySet()) {
                // Entries without a matching type are migrated: literal-match "true" becomes
                // literal, anything else becomes default, and the result is stored so later scans
                // skip this step.
                String type = plugin.curses.get(curse).get("matching");
                if (type == null) {
                    if ("true".equalsIgnoreCase(plugin.curses.get(curse).get("literal-match"))) {
                        type = "literal";
                        plugin.curses.get(curse).put("matching", "literal");
                    } else {
                        type = "default";
                        plugin.curses.get(curse).put("matching", "default");
                    }
                }

                // Case-sensitive substring test, so a short curse also matches inside longer
                // words.
                if (type.equalsIgnoreCase("default")) {
                    if (s.contains(curse)) {
                        return curse;
                    }
                } else if (type.equalsIgnoreCase("default-ignorecase")) {
                    // Only the message is lowercased, so a key containing capitals can never match
                    // in this mode.
                    if (s.toLowerCase().contains(curse)) {
                        return curse;
                    }
                } else if (type.equalsIgnoreCase("literal")) {
                    // Words are split on single spaces only, so attached punctuation such as
                    // "word!" does not equal "word".
                    for (String sub : s.split(" ")) {
                        if (sub.equals(curse)) {
                            return curse;
                        }
                    }
                } else if (type.equalsIgnoreCase("literal-ignorecase")) {
                    for (String sub : s.split(" ")) {
                        if (sub.equalsIgnoreCase(curse)) {
                            return curse;
                        }
                    }
                } else if (type.equalsIgnoreCase("regex")) {
                    // The key is compiled on every check; a key that is not a valid pattern throws
                    // PatternSyntaxException out of the chat handler.
                    Pattern pattern = Pattern.compile(curse);
                    if (pattern.matcher(s).find()) {
                        return curse;
                    }
                } else if (type.equalsIgnoreCase("regex-all-lower")) {
                    Pattern pattern = Pattern.compile(curse);
                    if (pattern.matcher(s.toLowerCase()).find()) {
                        return curse;
                    }
                } else {
                    // An unknown type, for example one typed wrongly through /cb set matching, is
                    // logged on every scanned message and the scan moves on to the next curse.
                    CurseBan.getInstance().getLogger().warning("Missing or invalid parameter: matching, skipping filtered word " + curse);
                }
            }
        }
        // The scan follows HashMap order, so when several curses match, which one is returned is
        // not tied to the order they were added.
        return null;
    }
}
