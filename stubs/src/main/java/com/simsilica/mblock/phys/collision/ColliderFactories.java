// Stand-in for the mblock library's ColliderFactories: makes the collider of each block type.
package com.simsilica.mblock.phys.collision;

import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.phys.Collider;

/**
 *  Creates the colliders of block types.  Every block type of this stand-in is a solid unit
 *  cube; the constructor's flag is kept for the callers and changes nothing here.
 */
public class ColliderFactories {

    public ColliderFactories( boolean allTypes ) {
    }

    /**
     *  Returns the colliders indexed like types: null where a type is null (air).
     */
    public Collider[] createColliders( BlockType[] types ) {
        Collider[] result = new Collider[types.length];
        for( int i = 0; i < types.length; i++ ) {
            if( types[i] != null ) {
                result[i] = new Collider(types[i]);
            }
        }
        return result;
    }
}
