// Stand-in for Bukkit's JavaPlugin: what a plug-in gets from the stand-in server that loads it.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLoader;

public abstract class JavaPlugin {
    private Server server;
    private PluginLoader loader;
    private PluginDescriptionFile description;
    private File dataFolder;
    private boolean enabled;

    public final void init(Server server, PluginLoader loader, PluginDescriptionFile description, File dataFolder) {
        this.server = server;
        this.loader = loader;
        this.description = description;
        this.dataFolder = dataFolder;
    }

    public Server getServer() {
        return server;
    }

    public PluginLoader getPluginLoader() {
        return loader;
    }

    public PluginDescriptionFile getDescription() {
        return description;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        // Unlike Bukkit's PluginLogger, this adds no plug-in name prefix to messages.
        return Logger.getLogger(description.getName());
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets only the flag, whereas Bukkit's setEnabled itself calls onEnable or onDisable.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }
}
