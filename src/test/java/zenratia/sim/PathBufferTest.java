/*
 * Records three timed poses in a PathBuffer and checks that it yields one transition for each
 * consecutive pair, timed from the first frame. Frames at 5000 and 6000 become 0 to 1000, and 6000
 * to 8000 becomes 1000 to 3000, with positions interpolated linearly in between.
 */
package zenratia.sim;

import static org.junit.jupiter.api.Assertions.*;

import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.trans.PositionTransition3d;

import java.util.List;

import org.junit.jupiter.api.Test;

class PathBufferTest {

    @Test
    void framesPlayBackTheRecordedPositions() {
        PathBuffer path = new PathBuffer();
        Vec3d pos = new Vec3d(1, 2, 3);
        Quatd turn = new Quatd().fromAngles(0, Math.PI / 2, 0);
        path.addFrame(5000, pos, new Quatd());
        pos.set(11, 2, 3);  // the buffer keeps its own copy
        path.addFrame(6000, pos, turn);
        path.addFrame(8000, new Vec3d(11, 2, 23), turn);

        // From the first frame's 5000 to the last frame's 8000.
        assertEquals(3000, path.getDuration());
        List<PositionTransition3d> frames = path.getFrames();
        assertEquals(2, frames.size());
        // Times start at the first frame, as AvatarState's playback counts them
        assertTrue(frames.get(0).containsTime(0));
        assertEquals(new Vec3d(1, 2, 3), frames.get(0).getPosition(0, true));
        // 500 of 1000 is halfway, so x goes halfway from 1 to 11, which is 6.
        assertEquals(new Vec3d(6, 2, 3), frames.get(0).getPosition(500, true));
        // 2000 is halfway through 1000 to 3000, so z goes halfway from 3 to 23, which is 13.
        assertEquals(new Vec3d(11, 2, 13), frames.get(1).getPosition(2000, true));
        assertEquals(turn, frames.get(1).getRotation(2500, true));
        // 3001 lies past the end of the last frame, at 3000.
        assertFalse(frames.get(1).containsTime(3001));
    }
}
