// Stand-in for the simsilica mod library's ModManager: loads mods (JSON descriptors naming
// Groovy scripts) and runs their scripts with the global bindings.
package com.simsilica.mod;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Holds the loaded mods and the bindings their scripts see.  All scripts share one
 *  binding, so what an API script defines (a closure, a logger) is seen by the mods run
 *  after it.  Mods loaded after initialize() run at once.
 */
public class ModManager {

    static Logger log = LoggerFactory.getLogger(ModManager.class);

    private final Map<String, Object> globals = new HashMap<>();
    private final GroovyShell shell = new GroovyShell(ModManager.class.getClassLoader(), new Binding(globals));
    private final List<ModPack> mods = new ArrayList<>();
    private boolean initialized;

    public ModPack loadFromResource( String path ) {
        URL url = ModManager.class.getResource(path);
        if( url == null ) {
            throw new IllegalArgumentException("Mod resource not found:" + path);
        }
        return add(new ModPack(this, url));
    }

    public FileModPack loadModPack( File file ) {
        return add(new FileModPack(this, file));
    }

    protected <T extends ModPack> T add( T mod ) {
        log.info("Loaded mod:" + mod);
        mods.add(mod);
        if( initialized ) {
            mod.run();
        }
        return mod;
    }

    public void setGlobalBinding( String name, Object value ) {
        globals.put(name, value);
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     *  Runs the scripts of every loaded mod, in load order.
     */
    public void initialize() {
        initialized = true;
        for( ModPack mod : mods ) {
            mod.run();
        }
    }

    /**
     *  Stops running mods: later loads and reloads only read their descriptors.
     */
    public void terminate() {
        initialized = false;
    }

    protected void runScript( URL script ) {
        log.info("Running mod script:" + script);
        String name = script.getPath().substring(script.getPath().lastIndexOf('/') + 1);
        try( Reader in = new InputStreamReader(script.openStream(), StandardCharsets.UTF_8) ) {
            shell.evaluate(in, name);
        } catch( java.io.IOException e ) {
            throw new RuntimeException("Error reading mod script:" + script, e);
        }
    }
}
