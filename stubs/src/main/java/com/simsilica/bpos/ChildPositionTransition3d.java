// Stand-in for the bpos library's ChildPositionTransition3d: one body frame that may be relative to
// a parent body, written from its callers.
package com.simsilica.bpos;

import com.simsilica.es.EntityId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.trans.PositionTransition3d;

/**
 * A position frame at a time, interpolated from the previous frame, with the parent body (null:
 * none) its position is relative to.
 */
public class ChildPositionTransition3d extends PositionTransition3d {
    private EntityId parentId;

    public ChildPositionTransition3d( long time, EntityId parentId, Vec3d pos, Quatd rot, boolean visible ) {
        super(time, pos, rot, visible);
        this.parentId = parentId;
    }

    public EntityId getParentId( long time, boolean clamp ) {
        return parentId;
    }
}
