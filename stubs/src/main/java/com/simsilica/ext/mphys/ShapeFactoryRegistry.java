// Stand-in for the mphys extension library's ShapeFactoryRegistry: makes the physical shape
// of an object from its ShapeInfo component (used by the client's model view).
package com.simsilica.ext.mphys;

/**
 *  Creates the shape of type T that a ShapeInfo names, for an object of the given mass.
 */
public interface ShapeFactoryRegistry<T> {

    public T createShape( ShapeInfo shapeInfo, Mass mass );
}
