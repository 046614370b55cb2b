// Stand-in for the mworld library's ViewMask: which cells around the view center the near
// world view has rendered, also as a texture array for debugging.
package com.simsilica.mworld.view;

import com.jme3.texture.Image;
import com.jme3.texture.Texture;
import com.jme3.texture.TextureArray;
import com.jme3.util.BufferUtils;
import com.simsilica.mathd.Grid;
import com.simsilica.mathd.Vec3i;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 *  A mask of (2r+1) cells on each axis around the center cell.  setRendered() takes a cell
 *  offset from the center (-r..r).  getMaskTextures() is one layer per y, x by z pixels,
 *  white where rendered and black elsewhere.
 */
public class ViewMask {

    private final Grid grid;
    private final Vec3i radius;
    private final Vec3i size;
    private final boolean[] rendered;
    private final Vec3i centerWorld = new Vec3i();
    private TextureArray textures;

    public ViewMask( Grid grid, Vec3i radius ) {
        this.grid = grid;
        this.radius = radius.clone();
        this.size = new Vec3i(radius.x * 2 + 1, radius.y * 2 + 1, radius.z * 2 + 1);
        this.rendered = new boolean[size.x * size.y * size.z];
    }

    public Vec3i getSize() {
        return size;
    }

    public void setCenterWorld( Vec3i centerWorld ) {
        this.centerWorld.set(centerWorld);
    }

    public void setRendered( Vec3i cellOffset, boolean flag ) {
        int x = cellOffset.x + radius.x;
        int y = cellOffset.y + radius.y;
        int z = cellOffset.z + radius.z;
        int index = (y * size.z + z) * size.x + x;
        if( rendered[index] == flag ) {
            return;
        }
        rendered[index] = flag;
        if( textures != null ) {
            Image image = textures.getImage();
            byte value = flag ? (byte)0xff : 0;
            ByteBuffer layer = image.getData(y);
            int pos = (z * size.x + x) * 4;
            for( int i = 0; i < 4; i++ ) {
                layer.put(pos + i, i == 3 ? (byte)0xff : value);
            }
            image.setUpdateNeeded();
        }
    }

    public TextureArray getMaskTextures() {
        if( textures == null ) {
            List<Image> layers = new ArrayList<>();
            for( int y = 0; y < size.y; y++ ) {
                ByteBuffer data = BufferUtils.createByteBuffer(size.x * size.z * 4);
                for( int z = 0; z < size.z; z++ ) {
                    for( int x = 0; x < size.x; x++ ) {
                        byte value = rendered[(y * size.z + z) * size.x + x] ? (byte)0xff : 0;
                        data.put(value).put(value).put(value).put((byte)0xff);
                    }
                }
                data.flip();
                layers.add(new Image(Image.Format.RGBA8, size.x, size.z, data, null,
                                     com.jme3.texture.image.ColorSpace.Linear));
            }
            textures = new TextureArray(layers);
            textures.setMagFilter(Texture.MagFilter.Nearest);
            textures.setMinFilter(Texture.MinFilter.NearestNoMipMaps);
        }
        return textures;
    }
}
