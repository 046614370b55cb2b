package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.material.Material;
import com.jme3.material.RenderState;

import java.util.function.Supplier;

/**
 *  The material factories that the terrain view states take: each call of a factory makes
 *  a new material for one batch of far terrain, trees or points.
 */
public class TerrainMaterials {

    public static Supplier<Material> terrainMaterial( Application app ) {
        // Each call makes a new material, so no two batches share parameters.
        return () -> {
            Material mat = new Material(app.getAssetManager(), "Common/MatDefs/Light/Lighting.j3md");
            // Lighting names this parameter UseVertexColor, while Unshaded names it VertexColor. A
            // name the definition lacks throws.
            mat.setBoolean("UseVertexColor", true);
            return mat;
        };
    }

    public static Supplier<Material> farTerrainMaterial( Application app ) {
        // Far terrain gets the same lit, vertex-coloured material as near terrain.
        return terrainMaterial(app);
    }

    public static Supplier<Material> treeBillboardMaterial( Application app ) {
        return () -> {
            Material mat = new Material(app.getAssetManager(), "Common/MatDefs/Misc/Unshaded.j3md");
            // Pixels with alpha below 0.5 are dropped, giving cut-out edges. Culling is off so a
            // billboard shows from both sides.
            mat.setFloat("AlphaDiscardThreshold", 0.5f);
            mat.getAdditionalRenderState().setFaceCullMode(RenderState.FaceCullMode.Off);
            return mat;
        };
    }

    public static Supplier<Material> pointCloudMaterial( Application app ) {
        return () -> {
            Material mat = new Material(app.getAssetManager(), "Common/MatDefs/Misc/Unshaded.j3md");
            mat.setBoolean("VertexColor", true);
            return mat;
        };
    }
}
