// Stand-in for the mworld library's leaf transfer message: carries leaf requests, leaf data (in
// deflated parts) and leaf change notices between a client's World and the server's.
package com.simsilica.mworld.net;

import com.jme3.network.AbstractMessage;
import com.jme3.network.serializing.Serializable;

/**
 * One leaf message: a request (no data), one part of a leaf's deflated cells (parts == 0: the
 * world has no such leaf), or a change notice.
 */
@Serializable
public class LeafMessage extends AbstractMessage {
    public static final byte LEAF = 0;
    public static final byte FLUID = 1;
    public static final byte LIGHT = 2;
    public static final byte CHANGED = 3;

    private long leafId;
    private byte kind;
    private boolean request;
    private short part;
    private short parts;
    private byte[] data;

    public LeafMessage() {
    }

    public LeafMessage( long leafId, byte kind, boolean request, int part, int parts, byte[] data ) {
        this.leafId = leafId;
        this.kind = kind;
        this.request = request;
        this.part = (short)part;
        this.parts = (short)parts;
        this.data = data;
    }

    public long getLeafId() {
        return leafId;
    }

    public byte getKind() {
        return kind;
    }

    public boolean isRequest() {
        return request;
    }

    public int getPart() {
        return part;
    }

    public int getParts() {
        return parts;
    }

    public byte[] getData() {
        return data;
    }
}
