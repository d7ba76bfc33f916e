// Stand-in for Bukkit's Command: the command a plug-in declares in its plugin.yml, handed to onCommand.
package org.bukkit.command;

public class Command {
}
