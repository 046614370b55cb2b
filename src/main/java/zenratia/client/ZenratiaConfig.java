package zenratia.client;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Startup settings read from zenratia.properties in the working directory. A missing file or
 *  key gives the caller's default.
 */
public class ZenratiaConfig {

    static Logger log = LoggerFactory.getLogger(ZenratiaConfig.class);

    /**
     * Created on first use; getInstance() is synchronized so only one is made.
     */
    private static ZenratiaConfig instance;

    private final Properties props = new Properties();

    ZenratiaConfig( File file ) {
        if( file.exists() ) {
            try( Reader in = new FileReader(file) ) {
                props.load(in);
            } catch( IOException e ) {
                throw new RuntimeException("Error reading:" + file, e);
            }
        }
        log.info("Startup settings from " + file + ":" + props);
    }

    public static synchronized ZenratiaConfig getInstance() {
        if( instance == null ) {
            instance = new ZenratiaConfig(new File("zenratia.properties"));
        }
        return instance;
    }

    /**
     *  Returns the named setting converted to the default's type (Boolean, Integer, Long,
     *  Float, Double or String), or the default when the setting is not there.
     */
    @SuppressWarnings("unchecked")
    public <T> T getStartupSetting( String name, T defaultValue ) {
        String s = props.getProperty(name);
        if( s == null ) {
            return defaultValue;
        }
        // Trimmed so trailing spaces in the file do not break number parsing.
        s = s.trim();
        Object result;
        if( defaultValue instanceof Boolean ) {
            // Anything other than "true", in any case, reads as false.
            result = Boolean.valueOf(s);
        } else if( defaultValue instanceof Integer ) {
            // A malformed number throws NumberFormatException instead of falling back to the
            // default.
            result = Integer.valueOf(s);
        } else if( defaultValue instanceof Long ) {
            result = Long.valueOf(s);
        } else if( defaultValue instanceof Float ) {
            result = Float.valueOf(s);
        } else if( defaultValue instanceof Double ) {
            result = Double.valueOf(s);
        } else {
            // Any other default type, and a null default, get the raw string. The cast is
            // unchecked, so the caller receives a String.
            result = s;
        }
        return (T)result;
    }
}
