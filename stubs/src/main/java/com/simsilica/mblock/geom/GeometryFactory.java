// Stand-in for the mblock library's GeometryFactory: turns block and fluid cells into meshes of
// their visible faces, one geometry per material, lit by vertex colours.
package com.simsilica.mblock.geom;

import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.VertexBuffer;
import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.CellData;
import com.simsilica.mblock.LightUtils;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mworld.FluidData;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Builds block geometry.  A block cell draws the sides its MaskUtils side mask marks, each
 *  with its BlockType's material for that side.  The vertex colour of a face is the light
 *  (LightUtils: red, green, blue, sun as 0..1) of the cell in front of it, shaded by the
 *  face's direction; with smooth lighting each corner averages the four cells in front of it.
 *  The light CellData may reach past the block cells by the same border on every side (as
 *  LightNeighborhood does); reads past that are clamped.
 */
public class GeometryFactory {
    static Logger log = LoggerFactory.getLogger(GeometryFactory.class);

    /** Corners of each side's quad (unit cube, counter-clockwise from outside), MaskUtils order. */
    private static final int[][][] CORNERS = {
        {{1,0,1}, {1,0,0}, {1,1,0}, {1,1,1}},
        {{0,0,0}, {0,0,1}, {0,1,1}, {0,1,0}},
        {{0,1,1}, {1,1,1}, {1,1,0}, {0,1,0}},
        {{0,0,0}, {1,0,0}, {1,0,1}, {0,0,1}},
        {{0,0,1}, {1,0,1}, {1,1,1}, {0,1,1}},
        {{1,0,0}, {0,0,0}, {0,1,0}, {1,1,0}}
    };
    /** Brightness of each side so that shapes show under even light. */
    private static final float[] SHADE = {0.8f, 0.8f, 1f, 0.5f, 0.65f, 0.65f};

    private final boolean models;
    private final Map<String, Material> materials;

    /**
     *  @param models when true the meshes are ColliderlessMesh (model geometry whose light
     *                colours ModelViewState rewrites), else plain meshes.
     */
    public GeometryFactory( boolean models, Map<String, Material> materials ) {
        this.models = models;
        this.materials = materials;
    }

    /**
     *  Adds to parent one geometry per material holding the visible block faces of cells.
     *  Returns parent.
     */
    public Node generateBlocks( Node parent, CellData cells, CellData light, boolean smooth ) {
        Map<String, Part> parts = new LinkedHashMap<>();
        Lighting lighting = new Lighting(cells, light, smooth);
        for( int y = 0; y < cells.getSizeY(); y++ ) {
            for( int z = 0; z < cells.getSizeZ(); z++ ) {
                for( int x = 0; x < cells.getSizeX(); x++ ) {
                    int value = cells.getCell(x, y, z);
                    int sides = MaskUtils.getSideMask(value);
                    BlockType type = BlockTypeIndex.get(MaskUtils.getType(value));
                    if( type == null || sides == 0 ) {
                        continue;
                    }
                    for( int s = 0; s < 6; s++ ) {
                        if( (sides & (1 << s)) != 0 ) {
                            parts.computeIfAbsent(type.getMaterial(s), k -> new Part()).addQuad(x, y, z, s, lighting);
                        }
                    }
                }
            }
        }
        attach(parent, parts);
        return parent;
    }

    /**
     *  Adds to parent the water faces of the fluid cells: each side of a fluid cell whose
     *  neighbor in the same cells is neither fluid nor a block (faces on the cells' border are
     *  left out, the neighbor there being unknown).  Returns parent.
     */
    public Node generateFluid( Node parent, CellData fluid, CellData blocks, CellData light, boolean smooth ) {
        Map<String, Part> parts = new LinkedHashMap<>();
        Lighting lighting = new Lighting(fluid, light, smooth);
        for( int y = 0; y < fluid.getSizeY(); y++ ) {
            for( int z = 0; z < fluid.getSizeZ(); z++ ) {
                for( int x = 0; x < fluid.getSizeX(); x++ ) {
                    if( fluid.getCell(x, y, z) != FluidData.WATER ) {
                        continue;
                    }
                    for( int s = 0; s < 6; s++ ) {
                        int[] d = MaskUtils.DIRS[s];
                        int nx = x + d[0], ny = y + d[1], nz = z + d[2];
                        if( nx < 0 || ny < 0 || nz < 0 || nx >= fluid.getSizeX()
                            || ny >= fluid.getSizeY() || nz >= fluid.getSizeZ() ) {
                            continue;
                        }
                        if( fluid.getCell(nx, ny, nz) != 0
                            || BlockTypeIndex.get(MaskUtils.getType(blocks.getCell(nx, ny, nz))) != null ) {
                            continue;
                        }
                        parts.computeIfAbsent("water", k -> new Part()).addQuad(x, y, z, s, lighting);
                    }
                }
            }
        }
        attach(parent, parts);
        return parent;
    }

    private void attach( Node parent, Map<String, Part> parts ) {
        for( Map.Entry<String, Part> e : parts.entrySet() ) {
            Material mat = materials.get(e.getKey());
            if( mat == null ) {
                log.warn("No material named:" + e.getKey());
                continue;
            }
            Geometry geom = new Geometry(e.getKey(), e.getValue().toMesh(models ? new ColliderlessMesh() : new Mesh()));
            geom.setMaterial(mat);
            if( mat.getAdditionalRenderState().getBlendMode() != RenderState.BlendMode.Off ) {
                geom.setQueueBucket(RenderQueue.Bucket.Transparent);
            }
            parent.attachChild(geom);
        }
    }

    /**
     *  Reads the light in front of faces.
     */
    private static class Lighting {
        final CellData light;
        final boolean smooth;
        final int[] min = new int[3];
        final int[] max = new int[3];

        Lighting( CellData cells, CellData light, boolean smooth ) {
            this.light = light;
            this.smooth = smooth;
            int[] sizes = {cells.getSizeX(), cells.getSizeY(), cells.getSizeZ()};
            int[] lightSizes = {light.getSizeX(), light.getSizeY(), light.getSizeZ()};
            for( int i = 0; i < 3; i++ ) {
                int border = Math.max(0, (lightSizes[i] - sizes[i]) / 2);
                min[i] = -border;
                max[i] = sizes[i] - 1 + border;
            }
        }

        int get( int x, int y, int z ) {
            return light.getCell(clamp(x, 0), clamp(y, 1), clamp(z, 2));
        }

        int clamp( int v, int axis ) {
            return Math.max(min[axis], Math.min(max[axis], v));
        }

        /**
         *  Puts the red, green, blue, sun (0..1) of the given corner of side s of cell x, y, z
         *  into rgbs.
         */
        void corner( int x, int y, int z, int s, int[] corner, float[] rgbs ) {
            int[] d = MaskUtils.DIRS[s];
            int fx = x + d[0], fy = y + d[1], fz = z + d[2];
            Arrays.fill(rgbs, 0);
            int count = 0;
            int axis = s >> 1;
            // The two in-plane axes step toward this corner when smoothing
            int ua = (axis + 1) % 3, va = (axis + 2) % 3;
            int[] du = new int[3];
            int[] dv = new int[3];
            du[ua] = corner[ua] == 1 ? 1 : -1;
            dv[va] = corner[va] == 1 ? 1 : -1;
            for( int i = 0; i < (smooth ? 4 : 1); i++ ) {
                int ox = ((i & 1) != 0 ? du[0] : 0) + ((i & 2) != 0 ? dv[0] : 0);
                int oy = ((i & 1) != 0 ? du[1] : 0) + ((i & 2) != 0 ? dv[1] : 0);
                int oz = ((i & 1) != 0 ? du[2] : 0) + ((i & 2) != 0 ? dv[2] : 0);
                int l = get(fx + ox, fy + oy, fz + oz);
                rgbs[0] += LightUtils.red(l);
                rgbs[1] += LightUtils.green(l);
                rgbs[2] += LightUtils.blue(l);
                rgbs[3] += LightUtils.sun(l);
                count++;
            }
            for( int i = 0; i < 4; i++ ) {
                rgbs[i] /= count * 15f;
            }
        }
    }

    /**
     *  The quads of one material.
     */
    private static class Part {
        float[] pos = new float[12 * 64];
        float[] normal = new float[12 * 64];
        float[] color = new float[16 * 64];
        int quads;
        final float[] rgbs = new float[4];

        void addQuad( int x, int y, int z, int side, Lighting lighting ) {
            if( (quads + 1) * 12 > pos.length ) {
                pos = Arrays.copyOf(pos, pos.length * 2);
                normal = Arrays.copyOf(normal, normal.length * 2);
                color = Arrays.copyOf(color, color.length * 2);
            }
            float shade = SHADE[side];
            for( int k = 0; k < 4; k++ ) {
                int[] c = CORNERS[side][k];
                int p = quads * 12 + k * 3;
                pos[p] = x + c[0];
                pos[p + 1] = y + c[1];
                pos[p + 2] = z + c[2];
                for( int i = 0; i < 3; i++ ) {
                    normal[p + i] = MaskUtils.DIRS[side][i];
                }
                lighting.corner(x, y, z, side, c, rgbs);
                int q = quads * 16 + k * 4;
                color[q] = rgbs[0] * shade;
                color[q + 1] = rgbs[1] * shade;
                color[q + 2] = rgbs[2] * shade;
                color[q + 3] = rgbs[3];
            }
            quads++;
        }

        Mesh toMesh( Mesh mesh ) {
            int[] index = new int[quads * 6];
            for( int i = 0; i < quads; i++ ) {
                int v = i * 4;
                System.arraycopy(new int[] {v, v + 1, v + 2, v, v + 2, v + 3}, 0, index, i * 6, 6);
            }
            mesh.setBuffer(VertexBuffer.Type.Position, 3, Arrays.copyOf(pos, quads * 12));
            mesh.setBuffer(VertexBuffer.Type.Normal, 3, Arrays.copyOf(normal, quads * 12));
            mesh.setBuffer(VertexBuffer.Type.Color, 4, Arrays.copyOf(color, quads * 16));
            mesh.setBuffer(VertexBuffer.Type.Index, 3, index);
            mesh.updateBound();
            return mesh;
        }
    }
}
