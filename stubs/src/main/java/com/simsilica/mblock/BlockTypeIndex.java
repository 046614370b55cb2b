// Stand-in for the mblock library's BlockTypeIndex: the registry of block types, read from the
// /blocktypes.txt resource.
package com.simsilica.mblock;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 *  All block types, indexed by id.  /blocktypes.txt holds one type a line:
 *  {@code id name material [top-material [bottom-material]]}; '#' starts a comment.
 *  The single material covers every side unless top/bottom ones are given.
 *  Id 0 is air and has no type.
 */
public class BlockTypeIndex {
    private static final BlockType[] types = load("/blocktypes.txt");

    /**
     *  Returns the types indexed by id; ids with no type (0 = air) hold null.
     */
    public static BlockType[] getTypes() {
        return types;
    }

    public static BlockType get( int id ) {
        return id > 0 && id < types.length ? types[id] : null;
    }

    private static BlockType[] load( String resource ) {
        List<BlockType> list = new ArrayList<>();
        int max = 0;
        try( InputStream in = BlockTypeIndex.class.getResourceAsStream(resource) ) {
            if( in == null ) {
                throw new IllegalStateException("Resource not found:" + resource);
            }
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for( String line; (line = r.readLine()) != null; ) {
                line = line.replaceAll("#.*", "").trim();
                if( line.isEmpty() ) {
                    continue;
                }
                String[] f = line.split("\\s+");
                String side = f[2];
                String top = f.length > 3 ? f[3] : side;
                String bottom = f.length > 4 ? f[4] : side;
                int id = Integer.parseInt(f[0]);
                list.add(new BlockType(id, f[1], new String[] {side, side, top, bottom, side, side}));
                max = Math.max(max, id);
            }
        } catch( IOException e ) {
            throw new UncheckedIOException("Error reading " + resource, e);
        }
        BlockType[] result = new BlockType[max + 1];
        for( BlockType t : list ) {
            result[t.getId()] = t;
        }
        return result;
    }
}
