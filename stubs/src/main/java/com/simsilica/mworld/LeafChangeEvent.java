// Stand-in for the mworld library's LeafChangeEvent: tells listeners that a leaf's data changed.
package com.simsilica.mworld;

/**
 *  Sent to a World's LeafChangeListeners when the data of a leaf has changed.
 */
public class LeafChangeEvent {
    private final LeafId leafId;

    public LeafChangeEvent( LeafId leafId ) {
        this.leafId = leafId;
    }

    public LeafId getLeafId() {
        return leafId;
    }

    @Override
    public String toString() {
        return "LeafChangeEvent[" + leafId + "]";
    }
}
