// Stand-in for the bpos library's LargeObject component: a flag for objects placed by the large
// object grid. Written from its callers.
package com.simsilica.bpos;

import com.simsilica.es.EntityComponent;

/**
 * Marks an object as large: it is found by its LargeGridCell rather than its spawn bin.
 */
public class LargeObject implements EntityComponent {
    public LargeObject() {
    }

    @Override
    public String toString() {
        return "LargeObject[]";
    }
}
