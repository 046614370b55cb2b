// Stand-in for the mblock library's Collider: the collision shape of one block type.
package com.simsilica.mblock.phys;

import com.simsilica.mblock.BlockType;

/**
 *  The collision shape of a block type.  Every block type of this stand-in is a solid unit
 *  cube, so a collider only says that its type is solid.
 */
public class Collider {
    private final BlockType type;

    public Collider( BlockType type ) {
        this.type = type;
    }

    public BlockType getType() {
        return type;
    }
}
