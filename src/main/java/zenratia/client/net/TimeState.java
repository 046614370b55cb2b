package zenratia.client.net;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.simsilica.ethereal.TimeSource;

/**
 * The time at which body positions are shown: the server's time a little in the past, so that
 * frames on both sides of it have arrived and can be interpolated.
 */
public class TimeState extends BaseAppState {

    /** How far behind the server's clock the view runs, in nanoseconds. */
    public static final long DELAY = 100_000_000L;

    private final TimeSource remote;
    private final TimeSource delayed;

    public TimeState( TimeSource remote ) {
        this.remote = remote;
        this.delayed = () -> this.remote.getTime() - DELAY;
    }

    public TimeSource getTimeSource() {
        return delayed;
    }

    public long getTime() {
        return delayed.getTime();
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
