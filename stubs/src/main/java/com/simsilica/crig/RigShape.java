// Stand-in for the crig library's RigShape: the shape of a rigged (animated) character, shown
// from its own model asset instead of block cells.
package com.simsilica.crig;

import com.simsilica.mblock.phys.MBlockShape;

/**
 *  A shape that has no block cells: ModelViewState loads its model from the
 *  asset named after the shape ("name.j3o").
 */
public class RigShape extends MBlockShape {

    public RigShape() {
        super();
    }
}
