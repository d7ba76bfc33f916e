/*
 * Loads three maps at enable: player curse counts, curses (each with a point value and a
 * literal-match flag) and string settings. Each is read from YAML storage, with counts and legacy
 * curses falling back to object storage and settings to built-in defaults. It then registers the
 * chat and login listeners and may schedule a repeating cooldown that lowers every count. The /cb
 * commands edit these same maps, which are written back to YAML on disable or on /cb save. Curses
 * are guarded by cursesLock and counts by the plugin's own monitor, and onEnable must fill both
 * maps before either listener can use them.
 */
package de.talritor.curseban.main;

import de.talritor.curseban.listeners.CBChatListener;
import de.talritor.curseban.listeners.CBLoginListener;
import de.talritor.curseban.util.MsgTools;
import de.talritor.curseban.util.ObjectStorage;
import de.talritor.curseban.util.YamlStorage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.logging.Level;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * CurseBan plugin class.
 */
public class CurseBan extends JavaPlugin {
    
    /**
     * Assigned in onEnable and used there to reach the plugin manager and the scheduler.
     */
    public static Server server;
    /**
     * Set first thing in onEnable; until then getInstance returns null.
     */
    private static CurseBan instance;
    private CBChatListener chatListener;
    private CBLoginListener loginListener;
    /**
     * Only read from here, for counts and legacy curse data; all saving goes through ys.
     */
    private ObjectStorage os;
    private YamlStorage ys;
    public static final Object configLock = new Object();
    /**
     * Taken by the add, remove and set commands here and by the chat listener while it looks up
     * and scores a curse.
     */
    public static final Object cursesLock = new Object();
    public static final Object curseCountLock = new Object();
    /**
     * Keyed by the curse word without any leading '*'; each inner map holds "value" (an integer
     * kept as text) and "literal-match" ("true" or "false").
     */
    public HashMap<String, HashMap<String, String>> curses;
    /**
     * Player name to curse points, kept at zero or above by addCurseCount; guarded by the plugin
     * instance's monitor.
     */
    private HashMap<String, Integer> playerCurseCount;
    /**
     * Holds named settings plus numeric keys, each mapping a point threshold to ';'-separated
     * console commands in which %name% stands for the player.
     */
    public HashMap<String, String> config;
    /**
     * Legacy threshold per curse, read only so convertToYaml can build the new curse map.
     */
    public HashMap<String, Integer> curseValueOld;
    public ArrayList<String> cursesOld;
    /**
     * Shown in this order by sendHelp, for a bare /cb or any unrecognised subcommand.
     */
    private String[] help = new String[]{
        ChatColor.RED+"/cb pardon [player] "+ChatColor.GOLD  +"- Pardons player",
        ChatColor.RED+"/cb pardon-all "     +ChatColor.GOLD  +"- Pardons all players",
        ChatColor.RED+"/cb add [curse] <value> "   +ChatColor.GOLD  +"- Adds the specified curse to the list with the specified value, or value 5 if none was specified",
        ChatColor.RED+"/cb remove [curse] "+ChatColor.GOLD  +"- Removes the curse from the list",
        ChatColor.RED+"/cb set value [curse] [value] "+ChatColor.GOLD  +"- Sets the curse point value of the curse",
        ChatColor.RED+"/cb set literal [curse] [true/false] "+ChatColor.GOLD  +"- Enables or disables literal matching for this word",
        ChatColor.RED+"/cb set kick [message] "+ChatColor.GOLD  +"- Sets the default kick message",
        ChatColor.RED+"/cb set command [value] [command] "+ChatColor.GOLD  +"- Sets the command to be executed whenever a player reaches or passes value",
        ChatColor.RED+"/cb save "+ChatColor.GOLD  +"- Saves all files - use carefully",
        ChatColor.RED+"/cb list "           +ChatColor.GOLD  +"- Lists all curses currently in the list",
    };
    
    public void onEnable() {
        instance = this;
        
        // An IOException or ClassNotFoundException anywhere in this block logs and disables the
        // plugin, leaving every field not yet assigned at null.
        try {
            this.os = new ObjectStorage(this);
            this.ys = new YamlStorage(this);
            
            // A null load means the data is absent: YAML is tried first, then object storage, then
            // an empty map.
            if ((this.playerCurseCount = (HashMap<String, Integer>) this.ys.load("Player Curse Count")) == null)
                if ((this.playerCurseCount = (HashMap<String, Integer>) this.os.load("Player Curse Count")) == null)
                    this.playerCurseCount = new HashMap<String, Integer>();
                
            // Legacy curses are converted only when both the threshold map and the curse list
            // load; if either is missing the curse map stays empty.
            if ((this.curses = (HashMap<String, HashMap<String, String>>) this.ys.load("Curses")) == null) {
                this.curses = new HashMap<String, HashMap<String, String>>();
                if ((this.curseValueOld = (HashMap<String, Integer>) this.os.load("Curse Ban Threshold")) != null)
                    if ((this.cursesOld = (ArrayList<String>) this.os.load("Curses")) != null)
                        convertToYaml();
            }
                
            
            
            // Defaults are used only when no config loads at all; a loaded config is taken as it
            // is.
            if ((this.config = (HashMap<String, String>) this.ys.load("config")) == null) {
                this.config = new HashMap<String, String>();

                this.config.put("always-kick", "true");
                this.config.put("def-kick-message", "Cursing (This happens automatically, don't be hatin')");
                this.config.put("cooldown-enabled", "true");
                this.config.put("cooldown-stepsize", "10");
                this.config.put("cooldown-time-min", "10");
                // With these two thresholds the chat listener picks the largest numeric key not
                // above the player's count: at 105 points both 0 and 100 qualify, so "ban %name%"
                // runs; at 40 only 0 qualifies, so the kick runs.
                this.config.put("0", "kick %name% Cursing (This happens automatically, don't be hatin')");
                this.config.put("100", "ban %name%");
            }

            // Writes the static field through the instance, so it holds this plugin's server.
            this.server = this.getServer();
            this.chatListener = new CBChatListener(this);
            this.loginListener = new CBLoginListener(this);

            PluginManager pm = this.server.getPluginManager();
            pm.registerEvent(Event.Type.PLAYER_CHAT, this.chatListener, Event.Priority.High, this);
            pm.registerEvent(Event.Type.PLAYER_LOGIN, this.loginListener, Event.Priority.Low, this);

            // These settings are read once here, so the schedule keeps its interval until the
            // plugin is enabled again.
            if (this.config.get("cooldown-enabled").equalsIgnoreCase("true")) {

                // With the default of 10 minutes this gives 12000 ticks, used as both the first
                // delay and the period.
                int cooldownTime = Integer.parseInt(this.config.get("cooldown-time-min"));

                // Minutes to ticks (20 ticks per second)
                server.getScheduler().scheduleAsyncRepeatingTask(this,
                        new Runnable() {
                            // Runs off the main thread, so it iterates under the plugin's lock,
                            // which addCurseCount and those who add names hold too.
                            public void run() {
                                synchronized (CurseBan.this) {
                                    for (String s : getPlayerCurseCount().keySet()) {
                                        // The step size is re-read on every run; with a step of
                                        // 10, a player at 25 points drops to 15, then 5, then 0,
                                        // because addCurseCount clamps the -5.
                                        addCurseCount(s, 0 - Integer.parseInt(config.get("cooldown-stepsize")));
                                    }
                                }
                            }
                        },
                        cooldownTime*1200,
                        cooldownTime*1200
                );
            }

            MsgTools.log(this.getDescription().getVersion() + " enabled - be a good kid now");
        } catch (IOException ex) {
            MsgTools.log(Level.SEVERE, "IOException while loading objects, please contact the plugin developer", ex);
            // If the failure came before the config load, config stays null, which onDisable
            // checks for.
            this.getPluginLoader().disablePlugin(this);
        } catch (ClassNotFoundException ex) {
            MsgTools.log(Level.SEVERE, "ClassNotFoundException while loading objects, please contact the plugin developer", ex);
            this.getPluginLoader().disablePlugin(this);
        }
    }

    public void onDisable() {
        // Persists counts, curses and config when the plugin is disabled, unless loading them
        // failed: the config, read last, is then still null.
        if (this.config != null)
            this.saveFiles();
        MsgTools.log(this.getDescription().getVersion() + " disabled");
    }

    /**
     * Only the "cb" label is handled; console senders skip every permission check because isPlayer
     * is false for them.
     */
    public boolean onCommand(CommandSender sender, Command cmd, String cmdLabel, String[] args) {
        boolean isPlayer = sender instanceof Player;

        if (cmdLabel.equalsIgnoreCase("cb")) {

            // A bare /cb shows the help.
            if (args.length <= 0) {
                this.sendHelp(sender);
                return true;

            } else if (args[0].equalsIgnoreCase("pardon-all")) {
                if (isPlayer && !CurseBan.checkPerm((Player) sender, "cb.admin.pardon.all")) {
                    this.sendDisallowed((Player) sender);
                    return true;
                } else {
                    // Only names already in the map are reset; the login listener is what adds
                    // names.
                    for (String s : this.playerCurseCount.keySet())
                        this.playerCurseCount.put(s, 0);
                    
                    sender.sendMessage(ChatColor.GOLD + MsgTools.TAG + "Pardoned all players");
                    return true;
                }
            } else if (args[0].equalsIgnoreCase("pardon") && args.length > 1) {
                if (isPlayer && !CurseBan.checkPerm((Player) sender, "cb.admin.pardon.single")) {
                    this.sendDisallowed((Player) sender);
                    return true;
                } else {
                    synchronized (this) {
                        // The name is used as typed and becomes a new entry if unseen, so
                        // pardoning an unknown player records them at zero.
                        this.playerCurseCount.put(args[1], 0);
                    }
                    sender.sendMessage(ChatColor.GOLD + MsgTools.TAG + "Pardoned "+args[1]);
                    return true;
                }
            } else if (args[0].equalsIgnoreCase("add") && args.length > 1) {
                if (isPlayer && !CurseBan.checkPerm((Player) sender, "cb.admin.add")) {
                    this.sendDisallowed((Player) sender);
                    return true;
                } else {
                    synchronized (CurseBan.cursesLock) {
                        // The duplicate check drops any leading '*', as the stored key does.
                        if (!this.curses.keySet().contains(args[1].startsWith("*") ? args[1].substring(1) : args[1])) {
                            
                            // The value is parsed only to validate it and is stored as the
                            // original text; "/cb add *word 7" stores key "word" with value "7"
                            // and literal-match "true".
                            if (args.length > 2) {
                                try {
                                    int i = Integer.parseInt(args[2]);
                                    
                                    HashMap<String, String> map = new HashMap<String, String>();
                                    map.put("value", args[2]);
                                    
                                    if (args[1].startsWith("*")) {
                                        map.put("literal-match", "true");
                                        this.curses.put(args[1].substring(1), map);
                                    } else {
                                        map.put("literal-match", "false");
                                        this.curses.put(args[1], map);
                                    }
                                    
                                    sender.sendMessage(ChatColor.GOLD + MsgTools.TAG + "Added " + args[1] + " to the kick list with threshold " + i);
                                } catch (NumberFormatException nfe) {
                                    sender.sendMessage(ChatColor.RED + MsgTools.TAG + args[2] + " is not a valid number");
                                }
                            } else {
                                // Without a value the curse is worth 5 points.
                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("value", "5");
                                
                                if (args[1].startsWith("*")) {
                                    map.put("literal-match", "true");
                                    this.curses.put(args[1].substring(1), map);
                                } else {
                                    map.put("literal-match", "false");
                                    this.curses.put(args[1], map);
                                }

                                sender.sendMessage(ChatColor.GOLD + MsgTools.TAG + "Added " + args[1] + " to the kick list with threshold 5");
                            }
                        } else {
                            sender.sendMessage(ChatColor.RED +MsgTools.TAG + args[1] + " is already in the list");
                        }
                    }
                    return true;
                }
            } else if (args[0].equalsIgnoreCase("remove") && args.length > 1) {
                if (isPlayer && !CurseBan.checkPerm((Player) sender, "cb.admin.remove")) {
                    this.sendDisallowed((Player) sender);
                    return true;
                } else {
                    synchronized (CurseBan.cursesLock) {
                        // The name must match the stored key exactly, so a literal curse added as
                        // "*word" is removed as "word".
                        if (this.curses.keySet().contains(args[1])) {
                            this.curses.remove(args[1]);
                            sender.sendMessage(ChatColor.GOLD + MsgTools.TAG + "Removed " + args[1] + " from the kick list");
                        } else {
                            sender.sendMessage(ChatColor.RED + MsgTools.TAG + args[1] + " is not in the list");
                        }
                    }
                    return true;
                }
            } else if (args[0].equalsIgnoreCase("set") && (args.length > 3 || args.length > 2 && args[1].equalsIgnoreCase("kick"))) {
                // Reached with at least four arguments, or three for set kick, so handleSetCommand
                // can read args[3] for the others.
                return this.handleSetCommand(sender, isPlayer, args);
            } else if (args[0].equalsIgnoreCase("list")) {
                if (isPlayer && !CurseBan.checkPerm((Player) sender, "cb.list")) {
                    this.sendDisallowed((Player) sender);
                    return true;
                } else {
                    // Prints the raw key set, so literal curses show without their '*'.
                    sender.sendMessage(this.curses.keySet().toString());
                    return true;
                }
            } else if (args[0].equalsIgnoreCase("save")) {
                if (isPlayer && !CurseBan.checkPerm((Player) sender, "cb.admin.save")) {
                    this.sendDisallowed((Player) sender);
                    return true;
                } else {
                    // Writes all three maps to YAML at once, overwriting what was stored.
                    this.saveFiles();
                    return true;
                }
            }

            this.sendHelp(sender);
            return true;
        }
        // Returning false for other labels leaves them to other handlers.
        return false;
    }

    /**
     * Grants on the exact node, then on a wildcard at each parent prefix, then on "*": for
     * "cb.admin.pardon.all" it tries that node, "cb.*", "cb.admin.*", "cb.admin.pardon.*" and
     * finally "*".
     */
    public static boolean checkPerm(Player p, String node) {
        String[] nodes = node.split("\\.");

        if (p.hasPermission(node))
            return true;

        node = "";

        // Stops one short of the last segment, since the full node was already checked without a
        // wildcard.
        for (int i = 0; i < nodes.length-1; i++) {
            node += nodes[i] + ".";

            if (p.hasPermission(node + "*"))
                return true;
        }

        if (p.hasPermission("*"))
            return true;
        
        return false;
    }

    private void sendHelp(CommandSender sender) {
        for (String s : this.help)
            sender.sendMessage(s);
    }

    private void sendDisallowed(Player player) {
        String[] no = new String[]{ "Nope",
                                    "I'm sorry, Dave, but I can't let you do that",
                                    "You are a bad boy",
                                    "I'm under ur bed, stealing ur permissions",
                                    "Nu-uh",
                                    "Leave me alone!",
                                    "GTFO!"};
        
        // Picks one refusal line at random for each denied command.
        int i = new Random().nextInt(no.length);
        
        player.sendMessage(ChatColor.RED +MsgTools.TAG + no[i]);
    }

    /**
     * The caller guarantees at least four arguments, or three for kick.
     */
    private boolean handleSetCommand(CommandSender sender, boolean isPlayer, String[] args) {
        // The new value must parse as an integer but is stored as the given text, matching how add
        // stores it.
        if (args[1].equalsIgnoreCase("value")) {
            if (isPlayer && !CurseBan.checkPerm((Player) sender, "cb.admin.set.value")) {
                this.sendDisallowed((Player) sender);
                return true;
            } else {
                synchronized (CurseBan.cursesLock) {
                    if (this.curses.containsKey(args[2])) {
                        try {
                            int i = Integer.parseInt(args[3]);
                            
                            this.curses.get(args[2]).put("value", args[3]);
                            sender.sendMessage(ChatColor.GOLD + MsgTools.TAG + "Succesfully set value to " + i);
                        } catch (NumberFormatException nfe) {
                            sender.sendMessage(ChatColor.RED +MsgTools.TAG + args[3] + " is not a valid number");
                        }
                    } else {
                        sender.sendMessage(ChatColor.RED + MsgTools.TAG + args[2] + " is not in the list");
                    }
                }

                return true;
            }
        } else if (args[1].equalsIgnoreCase("literal")) {
            if (isPlayer && !CurseBan.checkPerm((Player) sender, "cb.admin.set.literal")) {
                this.sendDisallowed((Player) sender);
                return true;
            } else {
                synchronized (CurseBan.cursesLock) {
                    if (!this.curses.containsKey(args[2])) {
                        sender.sendMessage(ChatColor.RED +MsgTools.TAG + args[2] + " is not in the list");
                        return true;
                    }
                }
                
                // Accepted in any case and stored as typed; the chat listener compares with
                // equalsIgnoreCase, so "TRUE" works as well.
                if (args[3].equalsIgnoreCase("true") || args[3].equalsIgnoreCase("false")) {
                    synchronized (CurseBan.cursesLock) {
                        this.curses.get(args[2]).put("literal-match", args[3]);
                    }
                    sender.sendMessage(ChatColor.GOLD + MsgTools.TAG + args[2] + " literal matching set to " + args[3]);
                    return true;
                } else {
                    sender.sendMessage(ChatColor.RED +MsgTools.TAG + "Invalid argument: " + args[3] + " (Must be \"true\" or \"false\")");
                    return true;
                }
            }
        
        } if (args[1].equalsIgnoreCase("kick")) {
            if (isPlayer && !CurseBan.checkPerm((Player) sender, "cb.admin.set.kick")) {
                this.sendDisallowed((Player) sender);
                return true;
            } else {
                StringBuilder b = new StringBuilder();

                for (int i = 2; i < args.length; i++)
                    b.append(args[i]).append(" ");

                this.config.put("def-kick-message", b.toString());
                sender.sendMessage(ChatColor.GOLD + MsgTools.TAG + "Succesfully updated default kick message to " + b.toString());

                return true;
            }
        } else if (args[1].equalsIgnoreCase("command")) {
            if (args.length < 4) {
                sender.sendMessage(ChatColor.RED + MsgTools.TAG + "Not enough parameters: /cb set command <value> <command>");

                return true;
            } else {
                if (isPlayer && !CurseBan.checkPerm((Player) sender, "cb.admin.set.command")) {
                    this.sendDisallowed((Player) sender);
                    return true;
                } else {
                    try {
                        // The threshold must parse because the chat listener skips config keys
                        // that are not integers.
                        Integer.parseInt(args[2]);
                    } catch (NumberFormatException nfe) {
                        sender.sendMessage(ChatColor.RED + MsgTools.TAG + args[2] + " is not an integer");
                        return true;
                    }

                    StringBuilder b = new StringBuilder();

                    for (int i = 3; i < args.length; i++) {
                        b.append(args[i]).append(" ");
                    }

                    // Stored with a trailing space; "/cb set command 50 kick %name% Too much" maps
                    // key "50" to that command, which runs once a player's count reaches 50 and no
                    // larger threshold applies.
                    this.config.put(args[2], b.toString());
                    sender.sendMessage(ChatColor.GOLD + MsgTools.TAG + "Successfully set command " + b.toString() + " for curse point value " + args[2]);

                    return true;
                }
            }
        }

        // Any unmatched set subcommand falls through to the help.
        this.sendHelp(sender);
        return true;
    }
    
    /**
     * Each legacy curse gets its old threshold as value and literal matching off; every listed
     * curse needs an entry in curseValueOld.
     */
    public void convertToYaml() {
        for (String curse : this.cursesOld) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("value", this.curseValueOld.get(curse).toString());
            map.put("literal-match", "false");
            this.curses.put(curse, map);
        }
    }

    /**
     * Returns the live map, not a copy. Callers that iterate it or add names hold this lock
     * themselves.
     */
    public synchronized HashMap<String, Integer> getPlayerCurseCount() {
        return this.playerCurseCount;
    }

    /**
     * Shares the plugin monitor with getPlayerCurseCount, the login listener and the cooldown
     * task; the name must already be in the map, which the login listener ensures.
     */
    public synchronized void addCurseCount(String playername, int add) {
        this.playerCurseCount.put(playername, this.playerCurseCount.get(playername)+add);
        
        // Clamps at zero: a count of 3 plus -10 gives -7, which is stored as 0.
        if (this.playerCurseCount.get(playername) < 0)
            this.playerCurseCount.put(playername, 0);
    }

    public static synchronized CurseBan getInstance() {
        return instance;
    }

    /**
     * Uses the same three names onEnable loads from YAML, so converted legacy curses are saved
     * under "Curses" from then on.
     */
    public void saveFiles() {
        this.ys.save(this.playerCurseCount, "Player Curse Count");
        this.ys.save(this.curses, "Curses");
        this.ys.save(this.config, "config");
    }
    
}
