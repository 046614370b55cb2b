package zenratia.client.net;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.simsilica.ethereal.TimeSource;

/**
 * The time at which body positions are shown: the connection's view of the server's clock.
 */
public class TimeState extends BaseAppState {

    private final TimeSource timeSource;

    public TimeState( TimeSource timeSource ) {
        this.timeSource = timeSource;
    }

    public TimeSource getTimeSource() {
        return timeSource;
    }

    /**
     * Not cached: each call returns what the time source reports at that moment.
     */
    public long getTime() {
        return timeSource.getTime();
    }

    @Override
    protected void initialize( Application app ) {
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }
}
