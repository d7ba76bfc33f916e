// Stand-in for Bukkit's CommandSender: whoever can be told something (the console or a player).
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
}
