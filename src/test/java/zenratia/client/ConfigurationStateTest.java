/*
 * Checks that a GameInfo stored under a key is read back by a second ConfigurationState on the
 * same file, and that an unset key gives null.
 */
package zenratia.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationStateTest {

    @Test
    void lastGameIsStoredAndReadBack( @TempDir Path dir ) {
        File file = dir.resolve("zenratia-config.properties").toFile();
        ConfigurationState config = new ConfigurationState(file);
        assertNull(config.getGameInfo("lastGame"));
        config.setGameInfo("lastGame", new GameInfo(new File("worlds", "Test World")));
        GameInfo info = new ConfigurationState(file).getGameInfo("lastGame");
        assertEquals(new File("worlds", "Test World"), info.worldDir);
    }
}
