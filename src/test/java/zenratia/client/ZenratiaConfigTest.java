/*
 * Checks that ZenratiaConfig reads a properties file and returns each startup setting converted to
 * the type of the default passed in. When the key is absent, or the whole file is, the default
 * itself comes back.
 */
package zenratia.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZenratiaConfigTest {

    @Test
    void startupSettingTakesTheDefaultsType( @TempDir Path dir ) throws Exception {
        File file = dir.resolve("zenratia.properties").toFile();
        Files.writeString(file.toPath(), "DisableAudio=true\nSoundState.musicVolume=20\n");
        ZenratiaConfig config = new ZenratiaConfig(file);
        assertEquals(Boolean.TRUE, config.getStartupSetting("DisableAudio", Boolean.FALSE));
        // The text "20" comes back as Double 20 because the default 50d is a Double.
        assertEquals(Double.valueOf(20), config.getStartupSetting("SoundState.musicVolume", 50d));
        assertEquals(Double.valueOf(75), config.getStartupSetting("SoundState.ambientVolume", 75d));
        // No file named "none" exists in the temporary directory, so only defaults are returned.
        assertEquals(Boolean.FALSE, new ZenratiaConfig(new File(dir.toFile(), "none"))
                                        .getStartupSetting("DisableAudio", Boolean.FALSE));
    }
}
