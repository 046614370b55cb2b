package zenratia.sim;

import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.trans.PositionTransition3d;

import java.util.ArrayList;
import java.util.List;

/**
 *  A recorded path: position and rotation frames at the times they were added.
 *  Times are kept relative to the first frame, so playback starts at time 0.
 */
public class PathBuffer {

    private final List<PositionTransition3d> frames = new ArrayList<>();
    private long startTime;

    /**
     * Frames chain to the one added before them, so add them in time order.
     */
    public void addFrame( long time, Vec3d pos, Quatd rot ) {
        if( frames.isEmpty() ) {
            startTime = time;
        }
        // Positions are cloned so the caller may reuse its vectors. Frames added at 1000 and 1500
        // are kept at 0 and 500.
        PositionTransition3d frame = new PositionTransition3d(time - startTime, pos.clone(), rot.clone(), true);
        if( !frames.isEmpty() ) {
            frame.setPreviousTransition(frames.get(frames.size() - 1));
        }
        frames.add(frame);
    }

    /**
     *  Returns the transitions from each frame to the next, in time order.  A
     *  single recorded frame is returned as it is (it holds only its own time).
     */
    public List<PositionTransition3d> getFrames() {
        if( frames.size() <= 1 ) {
            return new ArrayList<>(frames);
        }
        // The first frame has no previous frame to move from, so only the later ones are
        // transitions.
        return new ArrayList<>(frames.subList(1, frames.size()));
    }

    /**
     *  Returns the time from the first frame to the last.
     */
    public long getDuration() {
        return frames.isEmpty() ? 0 : frames.get(frames.size() - 1).getEndTime();
    }
}
