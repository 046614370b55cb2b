// Stand-in for the mblock library's ColliderlessMesh: a display-only mesh made from block cells
// (no physics Collider is made from it).
package com.simsilica.mblock.geom;

import com.jme3.scene.Mesh;

/**
 *  A mesh that GeometryFactory builds for models.  It has no physics collider of its own;
 *  ModelViewState recognises it to rewrite its vertex (light) colours.
 */
public class ColliderlessMesh extends Mesh {
}
