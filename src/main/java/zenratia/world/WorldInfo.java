/*
 * Holds a world's name, seed and directory, fixed at construction, and moves them to and from a
 * properties file inside that directory. read() builds an instance from the file and write()
 * stores one; both go through UTF-8 character streams, so a name written by write() is read back
 * unchanged by read().
 */
package zenratia.world;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/**
 *  A world's name, seed and directory.  The directory holds them in the properties file
 *  INFO_FILE (keys "name" and "seed").
 */
public class WorldInfo {
    public static final String INFO_FILE = "world.properties";

    private final String name;
    private final long seed;
    private final File directory;

    public WorldInfo( String name, long seed, File directory ) {
        this.name = name;
        this.seed = seed;
        this.directory = directory;
    }

    public String getName() {
        return name;
    }

    public long getSeed() {
        return seed;
    }

    public File getDirectory() {
        return directory;
    }

    /**
     *  Reads the info file of a world directory.
     */
    static WorldInfo read( File directory ) throws IOException {
        Properties props = new Properties();
        // Reading through a UTF-8 Reader means Properties.load works on characters rather than
        // ISO-8859-1 bytes, which matches the Writer used in write().
        try( Reader in = Files.newBufferedReader(new File(directory, INFO_FILE).toPath(), StandardCharsets.UTF_8) ) {
            props.load(in);
        }
        String name = props.getProperty("name");
        String seed = props.getProperty("seed");
        // A missing key fails the whole read, and WorldLibrary.getWorlds() then logs the directory
        // and skips it.
        if( name == null || seed == null ) {
            throw new IOException("No name or seed in:" + new File(directory, INFO_FILE));
        }
        try {
            // The seed is trimmed because Properties keeps trailing spaces, so "42 " still parses
            // as 42; a value past the long range, such as twenty nines, throws
            // NumberFormatException and is rethrown as IOException.
            return new WorldInfo(name, Long.parseLong(seed.trim()), directory);
        } catch( NumberFormatException e ) {
            throw new IOException("Bad seed in:" + new File(directory, INFO_FILE), e);
        }
    }

    /**
     *  Creates the directory if needed and writes the info file into it.
     */
    void write() throws IOException {
        // createDirectories also succeeds when the directory already exists, and the writer below
        // replaces any existing info file.
        Files.createDirectories(directory.toPath());
        Properties props = new Properties();
        props.setProperty("name", name);
        // The seed is stored as plain decimal, negatives included, which is the form
        // Long.parseLong in read() expects.
        props.setProperty("seed", String.valueOf(seed));
        try( Writer out = Files.newBufferedWriter(new File(directory, INFO_FILE).toPath(), StandardCharsets.UTF_8) ) {
            props.store(out, "World");
        }
    }

    @Override
    public String toString() {
        return "WorldInfo[name=" + name + ", seed=" + seed + ", directory=" + directory + "]";
    }
}
