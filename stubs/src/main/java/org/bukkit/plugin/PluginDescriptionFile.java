// Stand-in for Bukkit's PluginDescriptionFile: the name, version, main class and commands of plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final Set<String> commands = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

    public PluginDescriptionFile(InputStream in) {
        Map<String, Object> yml = new Yaml().load(in);
        // A missing key gives the text null here; Bukkit rejects a plugin.yml lacking name,
        // version or main.
        name = String.valueOf(yml.get("name"));
        version = String.valueOf(yml.get("version"));
        main = String.valueOf(yml.get("main"));
        if (yml.get("commands") instanceof Map) {
            commands.addAll(((Map<String, Object>) yml.get("commands")).keySet());
        }
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public Set<String> getCommands() {
        return commands;
    }
}
