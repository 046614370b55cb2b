package zenratia.client;

import com.simsilica.ethereal.TimeSource;
import com.simsilica.sim.GameSystemManager;

/**
 *  The client's GameSystemManager: its step time comes from the given time source
 *  (nanoseconds) instead of the local clock.
 */
public class ClientGameSystemManager extends GameSystemManager {

    private final TimeSource timeSource;

    public ClientGameSystemManager( TimeSource timeSource ) {
        this.timeSource = timeSource;
    }

    @Override
    protected void updateTime() {
        // The step time follows the remote clock, so the client's systems step in the source's
        // time rather than local time.
        getStepTime().update(timeSource.getTime());
    }
}
