package zenratia.net;

import com.jme3.network.AbstractMessage;
import com.jme3.network.serializing.Serializable;
import com.simsilica.es.EntityId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

/**
 * The positions of the moving bodies at one server time (System.nanoTime() on the server), sent
 * unreliably many times a second.
 */
@Serializable
public class BodyFrameMessage extends AbstractMessage {
    private long time;
    private long[] ids;
    /**
     * Seven doubles per body, body i starting at i * 7: body 2 uses values[14] to values[20].
     */
    private double[] values; // x, y, z, qx, qy, qz, qw per body

    /**
     * super(false) marks the message unreliable. This constructor is for deserializing.
     */
    public BodyFrameMessage() {
        super(false);
    }

    public BodyFrameMessage( long time, int size ) {
        super(false);
        this.time = time;
        this.ids = new long[size];
        this.values = new double[size * 7];
    }

    /**
     * i must be below the size given at construction, because the arrays never grow.
     */
    public void set( int i, EntityId id, Vec3d pos, Quatd rot ) {
        ids[i] = id.getId();
        // The order here must match getPosition and getRotation.
        double[] v = {pos.x, pos.y, pos.z, rot.x, rot.y, rot.z, rot.w};
        System.arraycopy(v, 0, values, i * 7, 7);
    }

    public long getTime() {
        return time;
    }

    public int size() {
        return ids.length;
    }

    public EntityId getId( int i ) {
        return new EntityId(ids[i]);
    }

    public Vec3d getPosition( int i ) {
        return new Vec3d(values[i * 7], values[i * 7 + 1], values[i * 7 + 2]);
    }

    public Quatd getRotation( int i ) {
        return new Quatd(values[i * 7 + 3], values[i * 7 + 4], values[i * 7 + 5], values[i * 7 + 6]);
    }
}
