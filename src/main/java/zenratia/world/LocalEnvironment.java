package zenratia.world;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.LightUtils;
import com.simsilica.mworld.LeafChangeEvent;
import com.simsilica.mworld.LeafChangeListener;
import com.simsilica.mworld.LeafId;
import com.simsilica.mworld.LightData;
import com.simsilica.mworld.World;

/**
 *  What the world is like at one position: how far below direct sun the light there is.
 *  It reads the light again when the position moves to another cell or its leaf changes.
 */
public class LocalEnvironment {
    private final World world;
    private final LeafObserver observer = new LeafObserver();
    /**
     * The y of Integer.MIN_VALUE never equals a real position's cell, so the first setPosition
     * always marks the light to be read.
     */
    private final Vec3i cell = new Vec3i(0, Integer.MIN_VALUE, 0);
    private volatile LeafId leafId;
    private volatile boolean dirty;
    /**
     * Stays -1 until an update finds light data.
     */
    private int sun = -1;

    public LocalEnvironment( World world ) {
        this.world = world;
        world.addLeafChangeListener(observer);
    }

    public void setPosition( Vec3d pos ) {
        Vec3i c = new Vec3i((int)Math.floor(pos.x), (int)Math.floor(pos.y), (int)Math.floor(pos.z));
        if( !c.equals(cell) ) {
            cell.set(c);
            leafId = LeafId.fromWorld(c.x, c.y, c.z);
            dirty = true;
        }
    }

    /**
     *  Reads the light if needed; returns true when getSun() changed.  Without light data
     *  for the position nothing changes and it is read again next time.
     */
    public boolean update() {
        if( !dirty || leafId == null ) {
            return false;
        }
        // Cleared before the read, so a leaf change that comes in while the light is read sets it
        // again and is not lost.
        dirty = false;
        // One copy, so getLight and getWorld below work on the same leaf even if setPosition
        // replaces leafId meanwhile.
        LeafId id = leafId;
        LightData light = world.getLight(id);
        if( light == null ) {
            dirty = true;
            return false;
        }
        Vec3i o = id.getWorld(null);
        // Cell minus leaf origin is the index inside the leaf; a sun level of 12 gives 3.
        int value = 15 - LightUtils.sun(light.getCell(cell.x - o.x, cell.y - o.y, cell.z - o.z));
        if( value == sun ) {
            return false;
        }
        sun = value;
        return true;
    }

    /**
     *  Returns how many levels below direct sun the light at the position is: 0 in open sun,
     *  up to 15 in full dark (-1 before the first update).
     */
    public int getSun() {
        return sun;
    }

    public void release() {
        // The listener added in the constructor stays registered with the world until this is
        // called.
        world.removeLeafChangeListener(observer);
    }

    private class LeafObserver implements LeafChangeListener {
        @Override
        public void leafChanged( LeafChangeEvent event ) {
            if( event.getLeafId().equals(leafId) ) {
                dirty = true;
            }
        }
    }
}
