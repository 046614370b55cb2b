package zenratia.world;

/**
 *  The world time the session shows: the day count and the time of day as a fraction of
 *  the day (0 midnight, 0.25 six in the morning, 0.5 noon).  Kept current by the client's
 *  WorldTimeState from the time settings.
 */
public class WorldTime {

    /**
     * Volatile, so a time set on one thread is seen by readers on others.
     */
    private volatile double time;

    /**
     *  Sets the time in days since day 0 began.
     */
    public void setTime( double days ) {
        this.time = days;
    }

    public double getTime() {
        return time;
    }

    public long getDay() {
        // Floor, so -0.25 is day -1 at 18:00.
        return (long)Math.floor(time);
    }

    public double getTimeOfDay() {
        return time - Math.floor(time);
    }

    @Override
    public String toString() {
        // 0.5 of a day is 720 minutes, shown as 12:00.
        int minutes = (int)(getTimeOfDay() * 24 * 60);
        return String.format("Day %d, %02d:%02d", getDay(), minutes / 60, minutes % 60);
    }
}
