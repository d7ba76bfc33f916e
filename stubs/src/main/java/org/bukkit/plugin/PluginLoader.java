// Stand-in for Bukkit's plug-in loader: loads a plug-in from its jar or class folder by its
// plugin.yml, gives it its server, data folder plugins/<name>/ and description, enables and disables it.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginLoader {
    private final Server server;

    public PluginLoader(Server server) {
        this.server = server;
    }

    public JavaPlugin loadPlugin(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) {
            throw new IllegalArgumentException(file + " holds no plugin.yml");
        }
        PluginDescriptionFile description;
        try (InputStream in = yml.openStream()) {
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(server, this, description, new File(server.getRoot(), "plugins/" + description.getName()));
        return plugin;
    }

    public void enablePlugin(JavaPlugin plugin) {
        if (!plugin.isEnabled()) {
            plugin.setEnabled(true);
            // An exception from onEnable reaches the caller here, whereas Bukkit's loader catches
            // and logs it.
            plugin.onEnable();
        }
    }

    public void disablePlugin(JavaPlugin plugin) {
        if (plugin.isEnabled()) {
            plugin.setEnabled(false);
            plugin.onDisable();
            server.getPluginManager().unregisterEvents(plugin);
            server.getScheduler().cancelTasks(plugin);
        }
    }
}
