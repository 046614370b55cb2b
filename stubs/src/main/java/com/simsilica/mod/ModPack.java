// Stand-in for the simsilica mod library's mod pack: one mod descriptor (JSON) and the
// Groovy scripts it names.
package com.simsilica.mod;

import groovy.json.JsonSlurper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 *  A mod: a JSON descriptor like {"name": "x", "scripts": ["x.groovy"]} whose scripts are
 *  named relative to the descriptor.
 */
public class ModPack {

    protected final ModManager manager;
    protected final URL descriptor;
    private String name;
    private List<URL> scripts;

    public ModPack( ModManager manager, URL descriptor ) {
        this.manager = manager;
        this.descriptor = descriptor;
        load();
    }

    /**
     *  (Re)reads the descriptor.
     */
    protected void load() {
        Map<?, ?> json = (Map<?, ?>)new JsonSlurper().parse(descriptor);
        this.name = String.valueOf(json.get("name"));
        List<URL> list = new ArrayList<>();
        Object names = json.get("scripts");
        if( names != null ) {
            for( Object s : (List<?>)names ) {
                try {
                    list.add(new URL(descriptor, String.valueOf(s)));
                } catch( MalformedURLException e ) {
                    throw new IllegalArgumentException("Bad script name:" + s + " in:" + descriptor, e);
                }
            }
        }
        this.scripts = list;
    }

    public String getName() {
        return name;
    }

    public List<URL> getScripts() {
        return scripts;
    }

    /**
     *  Runs the scripts while the manager is initialized.
     */
    protected void run() {
        if( !manager.isInitialized() ) {
            return;
        }
        for( URL script : scripts ) {
            manager.runScript(script);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + ", " + descriptor + "]";
    }
}
