// Stand-in for the mblock library's BlockType: a kind of block, with the material of each side.
package com.simsilica.mblock;

/**
 *  A block type: its id (the cell value), name and one material name per side, in
 *  MaskUtils side order (+x, -x, +y, -y, +z, -z).  Every block type is a solid unit cube.
 */
public class BlockType {
    private final int id;
    private final String name;
    private final String[] materials;

    public BlockType( int id, String name, String[] materials ) {
        this.id = id;
        this.name = name;
        this.materials = materials;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMaterial( int side ) {
        return materials[side];
    }

    @Override
    public String toString() {
        return "BlockType[" + id + ", " + name + "]";
    }
}
