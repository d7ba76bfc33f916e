package de.talritor.curseban.listeners;

import de.talritor.curseban.main.CurseBan;

import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerListener;

/**
 * Listens for chat events and kicks players who cursed.
 */
public class CBChatListener extends PlayerListener {

    private CurseBan plugin;

    public CBChatListener(CurseBan plugin) {
        this.plugin = plugin;
    }

    /**
     * Players holding cb.admin.ignore, directly or through a parent wildcard, are skipped before
     * any matching happens.
     */
    public void onPlayerChat(PlayerChatEvent evt) {
        if (CurseBan.checkPerm(evt.getPlayer(), "cb.admin.ignore"))
            return;

        String s;
        if ((s = cursed(evt.getMessage())) != null) {
            
            // A missing "cancel-chat" setting is stored as "true" on first use, so by default a
            // cursing message is cancelled.
            if (plugin.config.get("cancel-chat")==null) {
                plugin.config.put("cancel-chat", "true");
                evt.setCancelled(true);
            } else if (plugin.config.get("cancel-chat").equalsIgnoreCase("true")) {
                evt.setCancelled(true);
            }
            
            if ("true".equalsIgnoreCase(plugin.config.get("always-kick")))
                evt.getPlayer().kickPlayer(plugin.config.get("def-kick-message"));

            synchronized (CurseBan.cursesLock) {
                // Adds the curse's "value" to the sender's count. The add and set commands only
                // store values that parse as integers.
                plugin.addCurseCount(evt.getPlayer().getName(), Integer.parseInt(plugin.curses.get(s).get("value")));
            }

            int max = 0;

            // Keeps the highest numeric config key that does not exceed the player's count. Text
            // keys such as "always-kick" throw and are skipped. With keys 0 and 100, a count of 40
            // gives 0 and a count of 120 gives 100.
            for (String val : plugin.config.keySet()) {
                try {
                    max = (Integer.parseInt(val) > max && Integer.parseInt(val) <= plugin.getPlayerCurseCount().get(evt.getPlayer().getName())) ? Integer.parseInt(val) : max;
                } catch (NumberFormatException nfe) {
                }
            }

            // max stays 0 when no key fits, so the "0" entry is the fallback.
            String commands = plugin.config.get(Integer.toString(max));

            if (commands != null) {
                commands = commands.replaceAll("%name%", evt.getPlayer().getName());
                // %name% is replaced before splitting. Commands are separated by ';' with an
                // optional space before it.
                String[] commandList = commands.split("(;| ;)");

                for (String command : commandList) {
                    plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), command);
                }
            }
        }
    }

    /**
     * Checks if a String contains a word that is defined to be a curse.
     * <p>
     * Curses with literal matching enabled (prefix them with an asterisk '*' when adding) only match
     * a whole word of the String; all others match anywhere in it.
     * @param s The String to be checked
     * @return The word that was cursed so that it can be looked up and action can be taken - e.g. values
     */
    public String cursed(String s) {
        synchronized (CurseBan.cursesLock) {
            
            // Returns the first match in HashMap iteration order, which is unspecified when
            // several curses match.
            for (String curse : plugin.curses.keySet()) {
                if ("true".equalsIgnoreCase(plugin.curses.get(curse).get("literal-match"))) {
                    // Literal curses match whole space-separated words, ignoring case. All other
                    // curses match any substring, case-sensitively.
                    for (String sub : s.split(" "))
                        if (sub.equalsIgnoreCase(curse))
                            return curse;
                    continue;
                }

                if (s.contains(curse))
                    return curse;
                
            }
            return null;
        }
    }
    
}
