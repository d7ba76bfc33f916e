package de.talritor.curseban.util;

import de.talritor.curseban.main.CurseBan;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.logging.Level;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Uses SnakeYAML to store objects as a YAML structure
 *
 */
public class YamlStorage {

    private static Yaml yaml = new Yaml();
    private CurseBan cb;

    /**
     * Creates a new YamlStorage instance
     */
    public YamlStorage(CurseBan instance) {

        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        yaml = new Yaml(options);

        cb = instance;
        cb.getDataFolder().mkdirs();
    }

    /**
     * Saves an object to the specific YAML file
     * @param o Object to save
     * @param filename Name of the file to store the object in
     */
    public void save(Object o, String filename) {

        try {
            // The filename maps to "<dataFolder>/<filename>.yml".
            File f = new File(cb.getDataFolder() + "/" + filename + ".yml");
            if (!f.exists()) f.createNewFile();
            // Truncates any existing file, and the writer uses the platform default charset.
            OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(f));
            yaml.dump(o, writer);
            writer.close();
        } catch (IOException ioe) {
            MsgTools.log(Level.SEVERE, "Unexpected IOError while trying to save object " + o + ", the object might not have been saved", ioe);
        }
    }

    /**
     * Loads an object from the specified file
     * @param filename Name of the file that the object to load is stored in
     * @return the stored object, or null if the file does not exist
     */
    public Object load(String filename) {

        File f = new File(cb.getDataFolder() + "/" + filename + ".yml");
        // A missing file returns null, matching ObjectStorage.load.
        if (!f.exists()) return null;

        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(f))) {
            // SnakeYAML parse errors are unchecked and reach the caller. Only a file vanishing
            // after the exists check, or failing to close, is swallowed and returns null.
            return yaml.load(reader);
        } catch (IOException ioe) {
        }
        return null;
    }
}
