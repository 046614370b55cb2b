/*
 * Draws the outline of an axis-aligned box as a scene node. The constructor builds one unshaded
 * material and one geometry on a WireBox mesh; setArea resizes that mesh and recentres the
 * geometry, and setColor recolours the material.
 */
package zenratia.client.view;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.debug.WireBox;
import com.simsilica.mathd.Vec3i;

/**
 *  Outlines the box from min to max (in the node's own coordinates) with lines.
 */
public class AreaField extends Node {

    private final WireBox box = new WireBox(0.5f, 0.5f, 0.5f);
    private final Geometry geom;
    private final Material material;

    public AreaField( AssetManager assets, Vec3i min, Vec3i max ) {
        super("areaField");
        this.material = new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md");
        material.setColor("Color", ColorRGBA.White);
        this.geom = new Geometry("areaOutline", box);
        geom.setMaterial(material);
        attachChild(geom);
        setArea(min, max);
    }

    public void setColor( ColorRGBA color ) {
        material.setColor("Color", color);
    }

    public void setArea( Vec3i min, Vec3i max ) {
        // WireBox takes half extents about its centre, so min (0,0,0) and max (1,1,1) give 0.5
        // each, and the next line moves the geometry to (0.5, 0.5, 0.5).
        box.updatePositions((max.x - min.x) * 0.5f, (max.y - min.y) * 0.5f, (max.z - min.z) * 0.5f);
        geom.updateModelBound();
        geom.setLocalTranslation((min.x + max.x) * 0.5f, (min.y + max.y) * 0.5f, (min.z + max.z) * 0.5f);
    }
}
