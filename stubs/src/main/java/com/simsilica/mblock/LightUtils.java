// Stand-in for the mblock library's LightUtils: a light cell packs red, green, blue and sun
// levels (0..15 each) in one int.
package com.simsilica.mblock;

/**
 *  Light cell packing: red bits 0-3, green 4-7, blue 8-11, sun 12-15.  Red, green and blue
 *  are the colour of the light reaching the cell (sky light is white); sun is how much
 *  sky light reaches it, 15 being direct sun.
 */
public class LightUtils {
    public static final int DIRECT_SUN = pack(15, 15, 15, 15);

    public static int pack( int red, int green, int blue, int sun ) {
        return (red & 0xf) | (green & 0xf) << 4 | (blue & 0xf) << 8 | (sun & 0xf) << 12;
    }

    public static int red( int light ) {
        return light & 0xf;
    }

    public static int green( int light ) {
        return (light >> 4) & 0xf;
    }

    public static int blue( int light ) {
        return (light >> 8) & 0xf;
    }

    public static int sun( int light ) {
        return (light >> 12) & 0xf;
    }
}
