// Stand-in for the mphys extension's ShapeInfo component: the named shape of an object and its
// scale, the name kept in the entity data's string index. Written from its callers.
package com.simsilica.ext.mphys;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.StringIndex;

/**
 * The shape (by name id) and scale of an object.
 */
public class ShapeInfo implements EntityComponent {
    private int shapeNameId;
    private double scale;

    protected ShapeInfo() {
    }

    public ShapeInfo( int shapeNameId, double scale ) {
        this.shapeNameId = shapeNameId;
        this.scale = scale;
    }

    /**
     * Looks the name up first, so that clients (which may not add strings) can make infos for
     * names the server knows.
     */
    public static ShapeInfo create( String shapeName, double scale, EntityData ed ) {
        StringIndex strings = ed.getStrings();
        int id = strings.getStringId(shapeName, false);
        if( id < 0 ) {
            id = strings.getStringId(shapeName, true);
        }
        return new ShapeInfo(id, scale);
    }

    public int getShapeNameId() {
        return shapeNameId;
    }

    public String getShapeName( EntityData ed ) {
        return ed.getStrings().getString(shapeNameId);
    }

    public double getScale() {
        return scale;
    }

    @Override
    public boolean equals( Object o ) {
        if( !(o instanceof ShapeInfo) ) {
            return false;
        }
        ShapeInfo other = (ShapeInfo)o;
        return shapeNameId == other.shapeNameId && scale == other.scale;
    }

    @Override
    public int hashCode() {
        return shapeNameId * 31 + Double.hashCode(scale);
    }

    @Override
    public String toString() {
        return "ShapeInfo[shapeNameId=" + shapeNameId + ", scale=" + scale + "]";
    }
}
