/*
 * Filters chat messages from players who lack the ignore permission against the configured
 * filtered words. On a match, the chat may be cancelled and the word's point value is added to the
 * player's count. The command list for the highest numeric threshold not above that count is then
 * looked up, optionally logged, and run from the console on the main thread, with an optional
 * kick. Settings come from plugin.config and words from plugin.curses, and missing keys are
 * written back with defaults as they are met.
 */
package de.talritor.curseban.listeners;

import de.talritor.curseban.main.CurseBan;

import java.util.logging.Level;
import java.util.regex.Pattern;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class CBChatListener implements Listener {
    
    private CurseBan plugin;
    
    public CBChatListener(CurseBan plugin) {
        this.plugin = plugin;
    }
    
    @EventHandler(priority=EventPriority.HIGHEST)
    public void onPlayerChat(AsyncPlayerChatEvent evt) {
        // Do nothing for players with the ignore permission
        if(CurseBan.checkPerm(evt.getPlayer(), "cb.admin.ignore")) return;
        
        String cursedWord;
        // cursed returns the matched word itself, which is then used as the key into plugin.curses
        // to read its point value.
        if((cursedWord = cursed(evt.getMessage())) != null) {
            // Check if the config.yml specify if chat should be canceled. This also fixes the config if the option has not been specified
            if(plugin.config.get("cancel-chat") == null) { plugin.config.put("cancel-chat", "true"); evt.setCancelled(true); } else if(plugin.config.get("cancel-chat").equalsIgnoreCase("true")) { evt.setCancelled(true); }

            // The point value is stored as a string and parsed here, so a non-numeric value throws
            // NumberFormatException out of the handler.
            synchronized(CurseBan.cursesLock) { plugin.addCurseCount(evt.getPlayer().getName(), Integer.parseInt(plugin.curses.get(cursedWord).get("value"))); }
            
            // Get matching punishment
            int max = 0;
            // Every config key that parses as an integer is a point threshold, and the largest one
            // not above the player's count wins. Example: keys 5 and 10 with a count of 7 give max
            // 5; with a count of 3 max stays 0, and the commands under key "0" are used, or null
            // if there is none.
            for(String val : plugin.config.keySet()) {
                try {
                    // Keys that are not numbers, such as cancel-chat, throw here and are skipped
                    // by the catch.
                    max = Integer.parseInt(val) > max && Integer.parseInt(val) <= plugin.getPlayerCurseCount().get(evt.getPlayer().getName()) ? Integer.parseInt(val) : max;
                } catch(NumberFormatException nfe) { /* ignore exception */ }
            }
            
            String commands = plugin.config.get(Integer.toString(max));
            
            // Log violation
            if(plugin.config.get("log-actions") == null) {
                // A missing log-actions key is stored as true and the violation is still logged,
                // so logging defaults to on.
                plugin.config.put("log-actions", "true");

                plugin.getLogger().log(Level.INFO, String.format( "User %s got kicked for cursing: %s", evt.getPlayer().getName(), cursedWord ));
                plugin.getLogger().log(Level.INFO, String.format( "Context: %s", evt.getMessage() ));
                plugin.getLogger().log(Level.INFO, String.format( "Actions taken: %s", commands ));
                plugin.getLogger().log(Level.INFO, String.format( "Current points for %s: %s", evt.getPlayer().getName(), plugin.getPlayerCurseCount().get(evt.getPlayer().getName()) ));

            } else if(plugin.config.get("log-actions").equalsIgnoreCase("true")) {
                plugin.getLogger().log(Level.INFO, String.format( "User %s got kicked for cursing: %s", evt.getPlayer().getName(), cursedWord ));
                plugin.getLogger().log(Level.INFO, String.format( "Context: %s", evt.getMessage() ));
                plugin.getLogger().log(Level.INFO, String.format( "Actions taken: %s", commands ));
                plugin.getLogger().log(Level.INFO, String.format( "Current points for %s: %s", evt.getPlayer().getName(), plugin.getPlayerCurseCount().get(evt.getPlayer().getName()) ));
            }
            
            // Commands and kicks must run on the main thread, which this event may fire off, so
            // they are handed to the scheduler.
            final String actions = commands;
            plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
                @Override
                public void run() {
                    // The captured value is final, so it is copied into a local that the
                    // placeholder replacement can reassign.
                    String commands = actions;
                    if(commands != null) {
                        // Placeholders are filled in when the task runs, so %points% shows the
                        // count at that moment rather than when the message was sent.
                        commands = commands.replaceAll("%name%", evt.getPlayer().getName()).replaceAll("%points%", Integer.toString(plugin.getPlayerCurseCount().get(evt.getPlayer().getName())));
                
                        // Commands are separated by ";" or " ;", so "kick Bob ; say hi" splits
                        // into "kick Bob" and " say hi".
                        String[] commandList = commands.split("(;| ;)");
                        for(String command : commandList) {
                            plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), command);
                        }
                    }
            
                    // Kick the player if configured to always kick
                    if("true".equalsIgnoreCase(plugin.config.get("always-kick")) && evt.getPlayer().isOnline()) { 
                        // The kick happens only when always-kick is "true" in any case and the
                        // player is still online when the task runs.
                        evt.getPlayer().kickPlayer(plugin.config.get("def-kick-message"));
                    }
                }
            });
        } 
    }
    
    /**
     * Checks if a message contains a filtered word.
     *  
     * @param message Message to check
     * @return The word that matched if a match was found, null otherwise
     */
    public String cursed(String message) {
        // The lock is held for the whole scan because the loop may also write default matching
        // values into plugin.curses.
        synchronized(CurseBan.cursesLock) {
            for(String curse : plugin.curses.keySet()) {                
                String matchType = plugin.curses.get(curse).get("matching");

                // Words without a matching mode become literal when literal-match is true and
                // default otherwise. The choice is stored back, so later scans skip this step.
                if(matchType == null) {
                    if("true".equalsIgnoreCase(plugin.curses.get(curse).get("literal-match"))) { matchType = "literal"; plugin.curses.get(curse).put("matching", "literal"); }
                    else { matchType = "default"; plugin.curses.get(curse).put("matching", "default"); }
                }
                
                if(matchType.equalsIgnoreCase("default")) {
                    if(message.contains(curse)) return curse;
                    
                } else if(matchType.equalsIgnoreCase("default-ignorecase")) {
                    // Only the message is lowercased, so the filtered word must itself be lower
                    // case to match.
                    if(message.toLowerCase().contains(curse)) return curse;
                    
                } else if(matchType.equalsIgnoreCase("literal")) {
                    // Literal modes compare whole space-separated tokens, so "bad" matches "so
                    // bad" but not "bad!" or "badly".
                    for(String sub : message.split(" ")) if(sub.equals(curse)) return curse;
                    
                } else if(matchType.equalsIgnoreCase("literal-ignorecase")) {
                    for(String sub : message.split(" ")) if(sub.equalsIgnoreCase(curse)) return curse;
                    
                } else if(matchType.equalsIgnoreCase("regex")) {
                    // The filtered word is itself the pattern, compiled on each check, and find
                    // matches it anywhere in the message.
                    Pattern pattern = Pattern.compile(curse);
                    if(pattern.matcher(message).find()) return curse;
                    
                } else if(matchType.equalsIgnoreCase("regex-all-lower")) {
                    Pattern pattern = Pattern.compile(curse);
                    if(pattern.matcher(message.toLowerCase()).find()) return curse;
                    
                } else {
                    // An unknown mode only logs a warning, and the scan goes on to the next word.
                    CurseBan.getInstance().getLogger().warning("Missing or invalid parameter: matching, skipping filtered word " + curse);
                }
                
            }
            
            // Null means no word matched, which the chat handler treats as no violation.
            return null;
        }
    }
    
}
