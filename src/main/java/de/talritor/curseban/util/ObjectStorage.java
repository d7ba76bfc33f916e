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
 * This class implements an object save and load utility for all object storage classes.
 *
 */
public class ObjectStorage {

    CurseBan instance;

    ObjectOutputStream oos;
    ObjectInputStream ois;

    /**
     * Creates a new instance linked to the specified CurseBan instance
     * @param instance the plugin whose data folder is used for storage
     */
    public ObjectStorage(CurseBan instance) {

        this.instance = instance;
        // The return value is ignored, so an existing folder is not an error.
        instance.getDataFolder().mkdirs();
    }

    /**
     * Saves the object to a given source
     * @param o The object to save
     * @param ident The identifier used for the object's source (for example: file name)
     */
    public void write(Object o, String ident) {

        try {
            // The ident maps to "<dataFolder>/<ident>.data", for example "bans" becomes
            // "bans.data".
            File f = new File(instance.getDataFolder() + "/" + ident + ".data");
            if (!f.exists()) f.createNewFile();

            // FileOutputStream truncates an existing file, so each write replaces the whole
            // previous object.
            oos = new ObjectOutputStream(new FileOutputStream(f));
            // The object and everything it references must be Serializable, or the IOException
            // below is logged and nothing usable is saved.
            oos.writeObject(o);

            oos.flush();
            oos.close();

            oos = null;
        } catch (IOException ioe) {
            // Failures are only logged, so callers get no signal that the save did not happen.
            MsgTools.log(Level.SEVERE, "Unexpected IOError while trying to save object " + o + ", the object might not have been saved", ioe);
        }
    }

    /**
     * Loads an object from a given source
     * @param ident The identifier used for the object's source (for example: file name)
     * @return Either the object loaded, or null if the source does not exist
     */
    public Object load(String ident) throws IOException, ClassNotFoundException {

        try {
            File f = new File(instance.getDataFolder() + "/" + ident + ".data");
            // A missing file returns null instead of throwing, so callers must handle null.
            if (!f.exists()) return null;

            ois = new ObjectInputStream(new FileInputStream(f));

            Object object = ois.readObject();

            ois.close();
            ois = null;

            return object;
        } catch (IOException ioe) {
            IOException ex = new IOException("Unexpected IOError while trying to load object from source: " + ident);
            // The cause is attached as suppressed, not as the cause, so getCause() is null and
            // getSuppressed() holds it.
            ex.addSuppressed(ioe);
            throw ex;
        } catch (ClassNotFoundException nfe) {
            ClassNotFoundException ex = new ClassNotFoundException("Unexpected ClassNotFoundException while trying to load object from source: " + ident);
            ex.addSuppressed(nfe);
            throw ex;
        }
    }
}
