package de.talritor.curseban.util;

import de.talritor.curseban.main.CurseBan;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

/**
 * This class provides functions shared by all classes to send feedback to a command sender
 */
public class MsgTools {

    /**
     * Prefixes every console line and every broadcast; it is a non-final static, so reassigning it
     * changes all later messages.
     */
    public static String TAG = "[CurseBan] ";
    /**
     * Looked up by name, so this is the same Logger instance any other code obtains for
     * "Minecraft".
     */
    public static final Logger logger = Logger.getLogger("Minecraft");

    /**
     * Uses the Minecraft logger to print a message to the console
     * @see java.util.logging.Logger
     * @param msg the message to print
     */
    public static void log(Object msg) {
        // msg must not be null, since toString() is called on it directly.
        logger.log(Level.INFO, TAG + msg.toString());
    }

    /**
     * Uses the Minecraft logger to print a message with a specified level to console
     * @see java.util.logging.Logger
     * @param level the level of debugging as java.util.logging.Level
     * @param msg the message to print
     */
    public static void log(Level level, Object msg) {
        logger.log(level, TAG + msg.toString());
    }

    /**
     * Uses the Minecraft logger to print a message with a specified level to console
     * @see java.util.logging.Logger
     * @param level the level of debugging as java.util.logging.Level
     * @param msg the message to print
     * @param thrown the throwable to log along with the message
     */
    public static void log(Level level, Object msg, Throwable thrown) {
        logger.log(level, TAG + msg.toString(), thrown);
    }

    /**
     * Sends feedback to the specified sender
     *
     * @param sender the CommandSender to send feedback to
     * @param lines the messages that are to be sent to sender
     */
    public void send(CommandSender sender, String[] lines) {
        // Each array element becomes one separate message, in array order.
        for (String s : lines) sender.sendMessage(s);
    }

    /**
     * Broadcast to all players
     * 
     * @param input what to broadcast
     */
    public static void broadcast(String input) {
        CurseBan.server.broadcastMessage(ChatColor.GOLD + TAG + input);
    }

    /**
     * Broadcast to all players
     *
     * @param input what to broadcast
     */
    public static void broadcast(String[] input) {
        // Each element is broadcast on its own, so every line carries the gold colour and TAG.
        for (String line : input) broadcast(line);
    }
}
