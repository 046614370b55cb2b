// Stand-in for the mphys extension's Mass component. Written from its callers.
package com.simsilica.ext.mphys;

import com.simsilica.es.EntityComponent;

/**
 * The mass of an object (0: static).
 */
public class Mass implements EntityComponent {
    private double mass;

    protected Mass() {
    }

    public Mass( double mass ) {
        this.mass = mass;
    }

    public double getMass() {
        return mass;
    }

    @Override
    public String toString() {
        return "Mass[" + mass + "]";
    }
}
