package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The client's remembered configuration, such as the "lastGame" played, kept in
 *  zenratia-config.properties in the working directory.
 */
public class ConfigurationState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ConfigurationState.class);

    private final File file;
    private final Properties props = new Properties();

    public ConfigurationState() {
        // A relative path, so the file is resolved against the working directory.
        this(new File("zenratia-config.properties"));
    }

    ConfigurationState( File file ) {
        this.file = file;
        // Without the file, props stays empty and every getGameInfo() returns null.
        if( file.exists() ) {
            try( Reader in = new FileReader(file) ) {
                props.load(in);
            } catch( IOException e ) {
                // An unreadable file fails construction instead of starting with empty settings.
                throw new RuntimeException("Error reading:" + file, e);
            }
        }
    }

    /**
     *  Returns the game info stored under key, or null where none is stored.
     */
    public GameInfo getGameInfo( String key ) {
        // The key "lastGame" is stored as the property "lastGame.worldDir".
        String dir = props.getProperty(key + ".worldDir");
        return dir == null ? null : new GameInfo(new File(dir));
    }

    /**
     *  Stores the game info under key (null removes it) and writes the file.
     */
    public void setGameInfo( String key, GameInfo info ) {
        if( info == null ) {
            props.remove(key + ".worldDir");
        } else {
            props.setProperty(key + ".worldDir", info.worldDir.getPath());
        }
        // The whole property set is rewritten on every change, including removals.
        try( Writer out = new FileWriter(file) ) {
            props.store(out, "Zenratia client configuration");
        } catch( IOException e ) {
            throw new RuntimeException("Error writing:" + file, e);
        }
        // Logs "null" when the entry was removed.
        log.info("Stored " + key + ":" + info);
    }

    @Override
    protected void initialize( Application app ) {
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }
}
