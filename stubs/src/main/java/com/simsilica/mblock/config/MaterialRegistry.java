// Stand-in for the mblock library's MaterialRegistry: makes the block materials from a material
// set file (materials.mset, a plain text list written for this stand-in).
package com.simsilica.mblock.config;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 *  Reads block materials, one a line: {@code name red green blue [alpha]} (0..1), '#' starts
 *  a comment.  Each is a lit material of that colour, times the vertex colours (the light
 *  that GeometryFactory puts in them), lit by the scene's sun and ambient light and fogged when
 *  the world view turns fog on; alpha below 1 gives an alpha blended, two-sided one.
 */
public class MaterialRegistry {

    public static Map<String, Material> loadCompiledMaterials( AssetManager assets, InputStream in ) throws IOException {
        Map<String, Material> result = new LinkedHashMap<>();
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for( String line; (line = r.readLine()) != null; ) {
            line = line.replaceAll("#.*", "").trim();
            if( line.isEmpty() ) {
                continue;
            }
            String[] f = line.split("\\s+");
            float alpha = f.length > 4 ? Float.parseFloat(f[4]) : 1;
            ColorRGBA color = new ColorRGBA(Float.parseFloat(f[1]), Float.parseFloat(f[2]),
                                            Float.parseFloat(f[3]), alpha);
            Material mat = new Material(assets, "Common/MatDefs/Light/Lighting.j3md");
            mat.setName(f[0]);
            mat.setBoolean("UseMaterialColors", true);
            mat.setColor("Diffuse", color);
            mat.setColor("Ambient", color);
            mat.setBoolean("UseVertexColor", true);
            mat.setBoolean("UseFog", false);
            if( alpha < 1 ) {
                mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
                mat.getAdditionalRenderState().setFaceCullMode(RenderState.FaceCullMode.Off);
            }
            result.put(f[0], mat);
        }
        return result;
    }
}
