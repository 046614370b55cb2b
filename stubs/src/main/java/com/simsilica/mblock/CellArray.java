// Stand-in for the mblock library's CellArray: CellData backed by one int array.
package com.simsilica.mblock;

/**
 *  CellData stored in an int array, x fastest, then z, then y.
 */
public class CellArray implements CellData {
    private final int sizeX;
    private final int sizeY;
    private final int sizeZ;
    private final int[] array;

    public CellArray( int x, int y, int z ) {
        this(x, y, z, new int[x * y * z]);
    }

    public CellArray( int x, int y, int z, int[] array ) {
        if( array.length != x * y * z ) {
            throw new IllegalArgumentException("Array length " + array.length + " does not match "
                                               + x + "x" + y + "x" + z);
        }
        this.sizeX = x;
        this.sizeY = y;
        this.sizeZ = z;
        this.array = array;
    }

    public int[] getArray() {
        return array;
    }

    /**
     *  True when every cell is 0.
     */
    public boolean isEmpty() {
        for( int v : array ) {
            if( v != 0 ) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int getSizeX() {
        return sizeX;
    }

    @Override
    public int getSizeY() {
        return sizeY;
    }

    @Override
    public int getSizeZ() {
        return sizeZ;
    }

    @Override
    public int getCell( int x, int y, int z ) {
        return array[index(x, y, z)];
    }

    @Override
    public void setCell( int x, int y, int z, int value ) {
        array[index(x, y, z)] = value;
    }

    private int index( int x, int y, int z ) {
        if( x < 0 || y < 0 || z < 0 || x >= sizeX || y >= sizeY || z >= sizeZ ) {
            throw new IndexOutOfBoundsException("Cell " + x + ", " + y + ", " + z + " outside "
                                                + sizeX + "x" + sizeY + "x" + sizeZ);
        }
        return (y * sizeZ + z) * sizeX + x;
    }
}
