// Stand-in for the mworld library's LeafChangeListener: observes leaf changes of a World.
package com.simsilica.mworld;

/**
 *  Notified, possibly from another thread, when a leaf of a World changes.
 */
public interface LeafChangeListener {
    public void leafChanged( LeafChangeEvent event );
}
