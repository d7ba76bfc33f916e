/*
 * Saves and restores single objects with Java serialization, one file named ident + ".data" per
 * identifier in the plugin's data folder. The constructor creates that folder so that write can
 * create files in it. write replaces earlier content and logs failures. load returns null for an
 * identifier that was never written and passes read errors to the caller.
 */
package de.talritor.curseban.util;

import de.talritor.curseban.main.CurseBan;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.logging.Level;

/**
 * Stores serialized object data on the disk, one file per identifier in the plugin's data folder.
 */

public class ObjectStorage {
    
    /**
     * Plugin whose data folder is the root of every file path built below.
     */
    CurseBan instance;
    ObjectOutputStream oos;
    ObjectInputStream ois;
    
    public ObjectStorage(CurseBan cb) {
        instance = cb;
        // The result is not checked, so a failure only shows up later as an IOException in write.
        cb.getDataFolder().mkdirs();
    }
    
    public void write(Object o, String ident) {
        try {
            // For the identifier "bans", the path is <dataFolder>/bans.data.
            File f = new File(this.instance.getDataFolder() + "/" + ident + ".data");
            
            if (!f.exists()) {
                f.createNewFile();
            }
            
            // FileOutputStream truncates an existing file, so each write replaces the object
            // previously saved under that identifier.
            oos = new ObjectOutputStream(new FileOutputStream(f));
            
            oos.writeObject(o);
            oos.flush();
            oos.close();
            
            oos = null;
        } catch (IOException ioe) {
            // The error is logged and not thrown, so callers cannot tell a failed save from a
            // successful one.
            MsgTools.log(Level.SEVERE, "Unexpected IOError while trying to save object " + o + ", the object might not have been saved", ioe);
        }
    }
    
    /**
     * Returns null if no data file exists for the given identifier.
     */
    public Object load(String ident) throws IOException, ClassNotFoundException {
        try {
            File f = new File(this.instance.getDataFolder() + "/" + ident + ".data");
            
            if (!f.exists()) {
                return null;
            }
            
            ois = new ObjectInputStream(new FileInputStream(f));
            
            // Reads only the first object, which matches write storing exactly one object per
            // file.
            Object o = ois.readObject();
            ois.close();
            
            ois = null;
            return o;
        } catch (IOException ioe) {
            new IOException("Unexpected IOError while trying to load object from source: " + ident);
            throw ioe;
        } catch (ClassNotFoundException nfe) {
            new ClassNotFoundException("Unexpected ClassNotFoundException while trying to load object from source: " + ident);
            throw nfe;
        }
    }
}
