// Stand-in for the mblock library's MaskUtils: a block cell packs the block type and the bits
// of its visible sides in one int.
package com.simsilica.mblock;

/**
 *  Block cell packing: bits 0-15 the block type id, bits 16-21 the visible-side mask.
 *  Side bits, in order: +x, -x, +y, -y, +z, -z (see DIRS).
 */
public class MaskUtils {
    public static final int TYPE_MASK = 0xffff;
    public static final int SIDE_SHIFT = 16;
    public static final int ALL_SIDES = 0x3f;

    /** The unit direction of each side bit. */
    public static final int[][] DIRS = {
        {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}
    };

    public static int getType( int value ) {
        return value & TYPE_MASK;
    }

    public static int getSideMask( int value ) {
        return (value >>> SIDE_SHIFT) & ALL_SIDES;
    }

    /**
     *  Returns value with its side mask replaced by mask.
     */
    public static int setSideMask( int value, int mask ) {
        return (value & ~(ALL_SIDES << SIDE_SHIFT)) | ((mask & ALL_SIDES) << SIDE_SHIFT);
    }
}
