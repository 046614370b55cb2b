// Stand-in for the mworld library's World: the block world as leaves of block, fluid and light
// cells, with change notification.
package com.simsilica.mworld;

/**
 *  Access to the leaves of a block world.  Implementations may be local (generated) or
 *  fetch leaves from a server.  Methods may be called from worker threads.
 */
public interface World {
    public LeafData getLeaf( LeafId id );

    public FluidData getFluid( LeafId id );

    public LightData getLight( LeafId id );

    public void addLeafChangeListener( LeafChangeListener l );

    public void removeLeafChangeListener( LeafChangeListener l );
}
