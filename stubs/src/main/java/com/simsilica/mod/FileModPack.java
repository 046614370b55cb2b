// Stand-in for the simsilica mod library's FileModPack: a mod loaded from a descriptor file,
// rerun when the descriptor or one of its scripts changes on disk.
package com.simsilica.mod;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

/**
 *  A mod whose descriptor is a file; its scripts are files relative to it.  hasChanged()
 *  compares the files' modification times with those seen at the last (re)load.
 */
public class FileModPack extends ModPack {

    private final File file;
    private long stamp;

    public FileModPack( ModManager manager, File file ) {
        super(manager, toUrl(file));
        this.file = file;
        this.stamp = lastChange();
    }

    private static URL toUrl( File file ) {
        try {
            return file.toURI().toURL();
        } catch( MalformedURLException e ) {
            throw new IllegalArgumentException("Bad mod file:" + file, e);
        }
    }

    public File getFile() {
        return file;
    }

    /**
     *  The sum of the descriptor's and scripts' modification times: it changes when any of
     *  them is touched.
     */
    protected long lastChange() {
        long result = file.lastModified();
        for( URL script : getScripts() ) {
            try {
                result += new File(script.toURI()).lastModified();
            } catch( URISyntaxException | IllegalArgumentException e ) {
                // Not a file: it cannot change on disk
            }
        }
        return result;
    }

    public boolean hasChanged() {
        return lastChange() != stamp;
    }

    /**
     *  Reads the descriptor again and reruns the mod's scripts.
     */
    public void reload() {
        load();
        stamp = lastChange();
        run();
    }
}
