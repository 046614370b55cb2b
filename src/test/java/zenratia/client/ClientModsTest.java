/*
 * Writes a mod descriptor, its script and a non-mod file into a temporary directory, and points
 * ClientModManagerState there. It then loads the base descriptors from resources and the mod
 * files, binds globals and initializes. The test checks three things: the script ran once, an
 * unchanged file is not rerun, and a rewritten file is.
 */
package zenratia.client;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

import com.simsilica.mod.ModManager;

import zenratia.sim.time.WorldTimeSettingsSystem;

/**
 *  Client mods: the base descriptors run with their bindings, and a client-mods file's
 *  script runs with the global bindings and runs again after its file changes.
 */
public class ClientModsTest {

    @Test
    public void modScriptRunsAndRerunsOnChange( @TempDir Path dir ) throws Exception {
        Files.writeString(dir.resolve("test.mod.json"), "{\"name\":\"test\", \"scripts\":[\"test.groovy\"]}");
        File script = dir.resolve("test.groovy").toFile();
        Files.writeString(script.toPath(), "seen.add(currentWorldTime() + ':' + timeSettings.dayLength)");
        // A .json file without the .mod.json suffix; seen holding a single entry shows
        // loadModFiles did not run it as a mod.
        Files.writeString(dir.resolve("ignored.json"), "not a mod");

        ClientModManagerState state = new ClientModManagerState();
        // modRoot is private and has no setter here, so reflection redirects it to the temporary
        // directory before loadModFiles reads it.
        Field root = ClientModManagerState.class.getDeclaredField("modRoot");
        root.setAccessible(true);
        root.set(state, dir.toFile());
        ModManager mods = state.getModManager();
        for( String r : new String[] {"/zenratia/base-includes.json", "/zenratia/base-apis.json",
                                      "/zenratia/base-time-api.json", "/client-mods/standard-environment.json"} ) {
            mods.loadFromResource(r);
        }
        state.loadModFiles();

        List<String> seen = new ArrayList<>();
        WorldTimeSettingsSystem settings = new WorldTimeSettingsSystem();
        // The bindings are set before initialize(), the call that runs the script and looks them
        // up.
        mods.setGlobalBinding("seen", seen);
        mods.setGlobalBinding("timeSettings", settings);
        mods.setGlobalBinding("worldTime", new Object() {
            public String getWorldTime() { return "now"; }
        });
        mods.initialize();
        // "1200.0" is the dayLength of a new WorldTimeSettingsSystem, and "now" comes back from
        // the bound worldTime object.
        assertEquals(List.of("now:1200.0"), seen);

        state.checkMods();
        assertEquals(1, seen.size());

        Files.writeString(script.toPath(), "seen.add('changed')");
        // The modified time is pushed two seconds ahead so checkMods sees a change even when the
        // rewrite lands within the same timestamp tick.
        script.setLastModified(script.lastModified() + 2000);
        state.checkMods();
        assertEquals(List.of("now:1200.0", "changed"), seen);
    }
}
