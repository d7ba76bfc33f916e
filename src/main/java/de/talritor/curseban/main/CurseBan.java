/*
 * Plugin entry point that holds three maps: per-player point totals, the curse table keyed by word
 * or pattern, and a string config that also maps numeric thresholds to commands. It wires the chat
 * and login listeners to these maps. onEnable prefers YAML files, falls back to serialized objects
 * for totals, converts old serialized curse lists, seeds default config and starts a repeating
 * cooldown that drains points. onCommand handles the /cb subcommands, checks permissions for
 * players, and changes the same maps the listener reads, under cursesLock or the instance lock.
 * saveFiles writes all three maps back on disable or when asked.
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
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class CurseBan extends JavaPlugin {

    /**
     * Set in onEnable before the listeners are registered and the scheduler is used.
     */
    public static Server server;
    /**
     * Assigned first in onEnable so getInstance already works when the listener logs an invalid
     * matching type.
     */
    private static CurseBan instance;
    private CBChatListener chatListener;
    private CBLoginListener loginListener;
    private ObjectStorage os;
    private YamlStorage ys;

    public static final Object configLock = new Object();
    /**
     * Guards curses; both the command handlers and CBChatListener synchronize on it.
     */
    public static final Object cursesLock = new Object();
    public static final Object curseCountLock = new Object();
    /**
     * Keys are the word or pattern without its command prefix; each inner map holds "value" as a
     * numeric string, "matching", and for converted entries "literal-match".
     */
    public HashMap<String, HashMap<String, String>> curses;
    /**
     * Player name to points; addCurseCount keeps each total at zero or above.
     */
    private HashMap<String, Integer> playerCurseCount;
    /**
     * Named settings plus numeric-string keys whose values are semicolon-separated command lists;
     * the listener tells them apart by trying to parse each key.
     */
    public HashMap<String, String> config;
    /**
     * Old serialized data, read only so that convertToYaml can build curses from it.
     */
    public HashMap<String, Integer> curseValueOld;
    public ArrayList<String> cursesOld;
    private String[] help = {
        ChatColor.RED + "/cb pardon [player] " + ChatColor.GOLD + "- Pardons player",
        ChatColor.RED + "/cb pardon-all " + ChatColor.GOLD + "- Pardons all players",
        ChatColor.RED + "/cb add [curse] <value> " + ChatColor.GOLD + "- Adds the specified curse to the list with the specified value, or value 5 if none was specified",
        ChatColor.RED + "/cb remove [curse] " + ChatColor.GOLD + "- Removes the curse from the list",
        ChatColor.RED + "/cb set value [curse] [value] " + ChatColor.GOLD + "- Sets the curse point value of the curse",
        ChatColor.RED + "/cb set matching [curse] [type] " + ChatColor.GOLD + "- Sets how this word is matched: default, default-ignorecase, literal, literal-ignorecase, regex or regex-all-lower",
        ChatColor.RED + "/cb set kick [message] " + ChatColor.GOLD + "- Sets the default kick message",
        ChatColor.RED + "/cb set command [value] [command] " + ChatColor.GOLD + "- Sets the command to be executed whenever a player reaches or passes value",
        ChatColor.RED + "/cb save " + ChatColor.GOLD + "- Saves all files - use carefully",
        ChatColor.RED + "/cb list " + ChatColor.GOLD + "- Lists all curses currently in the list"
    };

    @Override
    public void onEnable() {
        instance = this;
        try {
            os = new ObjectStorage(this);
            ys = new YamlStorage(this);

            // Short-circuit evaluation means the serialized file is read only when the YAML load
            // returns null; a fresh map is used only when both return null.
            if ((playerCurseCount = (HashMap<String, Integer>) ys.load("Player Curse Count")) == null && (playerCurseCount = (HashMap<String, Integer>) os.load("Player Curse Count")) == null) {
                playerCurseCount = new HashMap<String, Integer>();
            }
            // curses must be assigned the empty map before convertToYaml runs, since the
            // conversion fills it; conversion needs both old files to load.
            if ((curses = (HashMap<String, HashMap<String, String>>) ys.load("Curses")) == null) {
                curses = new HashMap<String, HashMap<String, String>>();
                if ((curseValueOld = (HashMap<String, Integer>) os.load("Curse Ban Threshold")) != null && (cursesOld = (ArrayList<String>) os.load("Curses")) != null) {
                    convertToYaml();
                }
            }

            // Defaults are seeded only when no config file exists at all; keys missing from a
            // loaded file are not added here.
            if ((config = (HashMap<String, String>) ys.load("config")) == null) {
                config = new HashMap<String, String>();

                config.put("always-kick", "true");
                config.put("def-kick-message", "Cursing (This happens automatically, don't be hatin')");
                config.put("cooldown-enabled", "true");
                config.put("cooldown-stepsize", "10");
                config.put("cooldown-time-min", "10");

                // Threshold 0 applies to every offender, since totals are never below 0; 100 or
                // more points selects the ban entry instead.
                config.put("0", "kick %name% Cursing (This happens automatically, don't be hatin')");
                config.put("100", "ban %name%");
            }

            server = getServer();

            // Created after all three maps are loaded, because the listeners read these plugin
            // fields.
            chatListener = new CBChatListener(this);
            loginListener = new CBLoginListener(this);

            PluginManager pm = server.getPluginManager();

            pm.registerEvents(chatListener, this);
            pm.registerEvents(loginListener, this);


            // 1200 ticks is one minute at Bukkit's 20 ticks per second, so a value of 10 gives a
            // first run and a period of 12000 ticks.
            if (config.get("cooldown-enabled").equalsIgnoreCase("true")) {
                int cooldownTime = Integer.parseInt(config.get("cooldown-time-min"));
                server.getScheduler().scheduleAsyncRepeatingTask(this, new Runnable() {
                    @Override
                    public void run() {
                        // Holds the plugin's lock while iterating, as those who add names do.
                        synchronized (CurseBan.this) {
                            for (String s : getPlayerCurseCount().keySet()) {
                                int points = getPlayerCurseCount().get(s);
                                if (points == 0) {
                                    continue;
                                }
                                // Step size is re-read on every pass. With a step of 10, a total
                                // of 25 goes to 15, then 5, then 0; a total at or below the step
                                // is cut by exactly its own value, and addCurseCount re-enters the
                                // same instance lock.
                                if (points <= Integer.parseInt(config.get("cooldown-stepsize"))) {
                                    addCurseCount(s, -points);
                                    continue;
                                }
                                addCurseCount(s, -Integer.parseInt(config.get("cooldown-stepsize")));
                            }
                        }
                    }
                }, cooldownTime * 1200, cooldownTime * 1200);
            }

            MsgTools.log(getDescription().getVersion() + " enabled - be a good kid now");

        } catch (IOException ex) {
            MsgTools.log(Level.SEVERE, "IOException while loading objects, please contact the plugin developer", ex);
            getPluginLoader().disablePlugin(this);
        } catch (ClassNotFoundException ex) {
            MsgTools.log(Level.SEVERE, "ClassNotFoundException while loading objects, please contact the plugin developer", ex);
            getPluginLoader().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        // The config is read last, so it is still null after a failed load; saving then would
        // overwrite the files with what was never read.
        if (config != null) {
            saveFiles();
        }
        MsgTools.log(getDescription().getVersion() + " disabled");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String cmdLabel, String[] args) {
        // Only players are permission-checked, so the console can run every subcommand.
        boolean isPlayer = sender instanceof Player;

        if (cmdLabel.equalsIgnoreCase("cb")) {
            if (args.length > 0) {
                if (args[0].equalsIgnoreCase("pardon-all")) {
                    if (isPlayer && !checkPerm((Player) sender, "cb.admin.pardon.all")) {
                        sendDisallowed((Player) sender);
                        return true;
                    }
                    // Pardon-all sets each known name to 0 instead of removing it, so the entries
                    // stay in the map.
                    for (String s : playerCurseCount.keySet()) {
                        playerCurseCount.put(s, 0);
                    }

                    sender.sendMessage(ChatColor.GOLD + MsgTools.TAG + "Pardoned all players");
                    return true;
                } else if (args[0].equalsIgnoreCase("pardon") && args.length > 1) {
                    if (isPlayer && !checkPerm((Player) sender, "cb.admin.pardon.single")) {
                        sendDisallowed((Player) sender);
                        return true;
                    }
                    synchronized (this) {
                        // Stores 0 even for a name never seen before, which creates its entry;
                        // this uses the same instance lock as addCurseCount.
                        playerCurseCount.put(args[1], 0);
                    }
                    sender.sendMessage(ChatColor.GOLD + MsgTools.TAG + "Pardoned " + args[1]);
                    return true;
                } else if (args[0].equalsIgnoreCase("add") && args.length > 1) {
                    if (isPlayer && !checkPerm((Player) sender, "cb.admin.add")) {
                        sendDisallowed((Player) sender);
                        return true;
                    }
                    synchronized (CurseBan.cursesLock) {  //Disallow threads to manipulate configuration while any other thread is writing to it
                        // Checked without the match prefix, as the key is stored.
                        if (!curses.keySet().contains(args[1].replaceFirst("(?i)^(li|l|ra|r|i):", ""))) {
                            // The third argument, when given, is the point value; without it the
                            // value defaults to 5.
                            if (args.length > 2) {
                                try {
                                    // Parsing only validates the number; the stored value is the
                                    // argument as typed.
                                    int i = Integer.parseInt(args[2]);
                                    HashMap<String, String> map = new HashMap<String, String>();
                                    map.put("value", args[2]);

                                    // Prefixes are compared in lower case and cut by length, so
                                    // "R:b.d" is stored as key "b.d" with regex matching; "li:" is
                                    // not caught by the "l:" test because its second character
                                    // differs.
                                    if (args[1].toLowerCase().startsWith("l:")) {
                                        map.put("matching", "literal");
                                        curses.put(args[1].substring(2), map);
                                    } else if (args[1].toLowerCase().startsWith("li:")) {
                                        map.put("matching", "literal-ignorecase");
                                        curses.put(args[1].substring(3), map);
                                    } else if (args[1].toLowerCase().startsWith("r:")) {
                                        map.put("matching", "regex");
                                        curses.put(args[1].substring(2), map);
                                    } else if (args[1].toLowerCase().startsWith("ra:")) {
                                        map.put("matching", "regex-all-lower");
                                        curses.put(args[1].substring(3), map);
                                    } else if (args[1].toLowerCase().startsWith("i:")) {
                                        map.put("matching", "default-ignorecase");
                                        curses.put(args[1].substring(2), map);
                                    } else {
                                        map.put("matching", "default");
                                        curses.put(args[1], map);
                                    }

                                    // The reply shows the argument with its prefix, not the stored
                                    // key.
                                    sender.sendMessage(ChatColor.GOLD + MsgTools.TAG + "Added " + args[1] + " to the kick list with threshold " + i);
                                } catch (NumberFormatException nfe) {
                                    sender.sendMessage(ChatColor.RED + MsgTools.TAG + args[2] + " is not a valid number");
                                }
                            } else {
                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("value", "5");


                                if (args[1].toLowerCase().startsWith("l:")) {
                                    map.put("matching", "literal");
                                    curses.put(args[1].substring(2), map);
                                } else if (args[1].toLowerCase().startsWith("li:")) {
                                    map.put("matching", "literal-ignorecase");
                                    curses.put(args[1].substring(3), map);
                                } else if (args[1].toLowerCase().startsWith("r:")) {
                                    map.put("matching", "regex");
                                    curses.put(args[1].substring(2), map);
                                } else if (args[1].toLowerCase().startsWith("ra:")) {
                                    map.put("matching", "regex-all-lower");
                                    curses.put(args[1].substring(3), map);
                                } else if (args[1].toLowerCase().startsWith("i:")) {
                                    map.put("matching", "default-ignorecase");
                                    curses.put(args[1].substring(2), map);
                                } else {
                                    map.put("matching", "default");
                                    curses.put(args[1], map);
                                }

                                sender.sendMessage(ChatColor.GOLD + MsgTools.TAG + "Added " + args[1] + " to the kick list with threshold 5");
                            }
                        } else {
                            sender.sendMessage(ChatColor.RED + MsgTools.TAG + args[1] + " is already in the list");
                        }
                    }
                    return true;
                } else if (args[0].equalsIgnoreCase("remove") && args.length > 1) {
                    if (isPlayer && !checkPerm((Player) sender, "cb.admin.remove")) {
                        sendDisallowed((Player) sender);
                        return true;
                    }
                    synchronized (CurseBan.cursesLock) {
                        // Removal needs the key exactly as stored, without any match prefix.
                        if (curses.keySet().contains(args[1])) {
                            curses.remove(args[1]);
                            sender.sendMessage(ChatColor.GOLD + MsgTools.TAG + "Removed " + args[1] + " from the kick list");
                        } else {
                            sender.sendMessage(ChatColor.RED + MsgTools.TAG + args[1] + " is not in the list");
                        }
                    }
                    return true;
                } else if (args[0].equalsIgnoreCase("set") && (args.length > 3 || args.length > 2 && args[1].equalsIgnoreCase("kick"))) {
                    return handleSetCommand(sender, isPlayer, args);
                } else if (args[0].equalsIgnoreCase("list")) {
                    if (isPlayer && !checkPerm((Player) sender, "cb.list")) {
                        sendDisallowed((Player) sender);
                        return true;
                    }
                    // Lists only the keys, without values or matching types.
                    sender.sendMessage(curses.keySet().toString());
                    return true;
                } else if (args[0].equalsIgnoreCase("save")) {
                    if (isPlayer && !checkPerm((Player) sender, "cb.admin.save")) {
                        sendDisallowed((Player) sender);
                        return true;
                    }
                    saveFiles();
                    return true;
                }
            }
            // Any unknown subcommand, or a known one with too few arguments, falls through to the
            // help text.
            sendHelp(sender);
            return true;
        }
        // Returning false for other labels lets Bukkit handle the command as unknown.
        return false;
    }

    /*
     * Checks the node itself, then the wildcard of each parent node, then the global wildcard
     */
    public static boolean checkPerm(Player p, String node) {
        // For "cb.admin.pardon.all" the checks are the node itself, then "cb.*", "cb.admin.*",
        // "cb.admin.pardon.*", and finally "*"; the loop stops before the last segment.
        String[] nodes = node.split("\\.");

        if (p.hasPermission(node)) {
            return true;
        }

        node = "";
        for (int i = 0; i < nodes.length - 1; ++i) {
            node += nodes[i] + ".";
            if (p.hasPermission(node + "*")) {
                return true;
            }
        }
        if (p.hasPermission("*")) {
            return true;
        }
        return false;
    }

    /*
     * Sends help to player
     */
    private void sendHelp(CommandSender sender) {
        for (String s : help) {
            sender.sendMessage(s);
        }
    }

    /*
     * Tells the player, with a random message, that they lack the permission
     */
    private void sendDisallowed(Player player) {
        String[] no = {
            "Nope", "I'm sorry, Dave, but I can't let you do that", "You are a bad boy",
            "I'm under ur bed, stealing ur permissions", "Nu-uh", "Leave me alone!", "GTFO!"
        };
        int i = new Random().nextInt(no.length);
        player.sendMessage(ChatColor.RED + MsgTools.TAG + no[i]);
    }

    /**
     * Callers have already ensured args has at least four entries, or three when args[1] is kick.
     */
    private boolean handleSetCommand(CommandSender sender, boolean isPlayer, String[] args) {
        if (args[1].equalsIgnoreCase("value")) {
            if (isPlayer && !checkPerm((Player) sender, "cb.admin.set.value")) {
                sendDisallowed((Player) sender);
                return true;
            }
            synchronized (cursesLock) {
                if (curses.containsKey(args[2])) {
                    try {
                        int i = Integer.parseInt(args[3]);
                        HashMap<String, String> map = new HashMap<String, String>(curses.get(args[2]));    //We don't mutate the existing map while it may be accessed,
                        map.put("value", args[3]);
                        curses.put(args[2], map);                                    //e.g. setting the curse's point value to 20 while the listener fetches it. In very rare cases, this may just mess up the data
                        sender.sendMessage(ChatColor.GOLD + MsgTools.TAG + "Succesfully set value to " + i);
                    } catch (NumberFormatException nfe) {
                        sender.sendMessage(ChatColor.RED + MsgTools.TAG + args[3] + " is not a valid number");
                    }
                } else {
                    sender.sendMessage(ChatColor.RED + MsgTools.TAG + args[2] + " is not in the list");
                }
            }
            return true;
        } else if (args[1].equalsIgnoreCase("matching")) {
            if (isPlayer && !checkPerm((Player) sender, "cb.admin.set.matching")) {
                sendDisallowed((Player) sender);
                return true;
            }
            synchronized (cursesLock) {
                if (!curses.containsKey(args[2])) {
                    sender.sendMessage(ChatColor.RED + MsgTools.TAG + args[2] + " is not in the list");
                    return true;
                }
            }
            synchronized (cursesLock) {
                // The type is stored as typed, without checking it; unlike set value, the inner
                // map is changed in place. cursed logs and skips types it does not recognise.
                curses.get(args[2]).put("matching", args[3]);
                sender.sendMessage(ChatColor.GOLD + MsgTools.TAG + args[2] + " matching type set to " + args[3]);
            }
            return true;
        }
        if (args[1].equalsIgnoreCase("kick")) {
            if (isPlayer && !checkPerm((Player) sender, "cb.admin.set.kick")) {
                sendDisallowed((Player) sender);
                return true;
            }
            // Joins every word after "kick" with a trailing space, so "/cb set kick Go away"
            // stores "Go away ".
            StringBuilder b = new StringBuilder();
            for (int i = 2; i < args.length; ++i) {
                b.append(args[i]).append(" ");
            }
            config.put("def-kick-message", b.toString());
            sender.sendMessage(ChatColor.GOLD + MsgTools.TAG + "Succesfully updated default kick message to " + b.toString());
        } else if (args[1].equalsIgnoreCase("command")) {
            if (args.length < 4) {
                sender.sendMessage(ChatColor.RED + MsgTools.TAG + "Not enough parameters: /cb set command <value> <command>");
                return true;
            }
            if (isPlayer && !checkPerm((Player) sender, "cb.admin.set.command")) {
                sendDisallowed((Player) sender);
                return true;
            }
            try {
                // Parsed only to reject non-numbers; the key is stored as the text typed.
                Integer.parseInt(args[2]);
            } catch (NumberFormatException nfe) {
                sender.sendMessage(ChatColor.RED + MsgTools.TAG + args[2] + " is not an integer");
                return true;
            }
            StringBuilder b = new StringBuilder();
            for (int i = 3; i < args.length; ++i) {
                b.append(args[i]).append(" ");
            }
            // Replaces any command list already stored for this threshold.
            config.put(args[2], b.toString());
            sender.sendMessage(ChatColor.GOLD + MsgTools.TAG + "Successfully set command " + b.toString() + " for curse point value " + args[2]);
        } else {
            sendHelp(sender);
        }
        return true;
    }

    /**
     * Copies each old curse's point value and marks it not literal, so it is matched by default.
     */
    public void convertToYaml() {
        // Needs curses, cursesOld and curseValueOld all loaded. literal-match "false" makes cursed
        // later give each converted entry default matching.
        for (String curse : cursesOld) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("value", curseValueOld.get(curse).toString());
            map.put("literal-match", "false");
            curses.put(curse, map);
        }
    }

    /**
     * Synchronizes on the plugin instance but returns the live map, so callers that iterate it or
     * add names hold that lock themselves.
     */
    public synchronized HashMap<String, Integer> getPlayerCurseCount() {
        return this.playerCurseCount;
    }

    /**
     * Results below zero are clamped, so 3 plus -10 stores 0; the name must already have an entry,
     * because its current total is unboxed.
     */
    public synchronized void addCurseCount(String playername, int add) {
        playerCurseCount.put(playername, playerCurseCount.get(playername) + add);

        if (playerCurseCount.get(playername) < 0) {
            playerCurseCount.put(playername, 0);
        }
    }

    public static synchronized CurseBan getInstance() {
        return instance;
    }

    /**
     * Saves under the same names onEnable loads from YAML, so the old serialized files are neither
     * read nor replaced here.
     */
    public void saveFiles() {
        ys.save(playerCurseCount, "Player Curse Count");
        ys.save(curses, "Curses");
        ys.save(config, "config");
    }
}
