package zenratia.sim.time;

import com.simsilica.sim.AbstractGameSystem;

import zenratia.world.WorldTime;

/**
 *  The settings that turn game time into world time: how many real seconds a day lasts
 *  and the time of day at game time 0.  Mods set them through the "timeSettings" binding.
 */
public class WorldTimeSettingsSystem extends AbstractGameSystem {

    /**
     * 20 * 60 = 1200 real seconds, a 20 minute day.
     */
    private volatile double dayLength = 20 * 60;
    private volatile double startTimeOfDay = 0.25;

    /**
     *  Real seconds per world day.
     */
    public void setDayLength( double dayLength ) {
        this.dayLength = dayLength;
    }

    public double getDayLength() {
        return dayLength;
    }

    /**
     *  The time of day (0..1) at game time 0.
     */
    public void setStartTimeOfDay( double startTimeOfDay ) {
        this.startTimeOfDay = startTimeOfDay;
    }

    public double getStartTimeOfDay() {
        return startTimeOfDay;
    }

    /**
     *  Sets worldTime from the game time in nanoseconds.
     */
    public void updateWorldTime( WorldTime worldTime, long gameTime ) {
        // Not wrapped to 0..1: after 1800 s of game time with the defaults it is 0.25 + 1.5 =
        // 1.75.
        worldTime.setTime(startTimeOfDay + gameTime / 1e9 / dayLength);
    }

    /**
     *  How strong the sun is at a time of day: 0 from dusk to dawn, rising to 1 at noon.
     */
    public double getDaylight( double timeOfDay ) {
        double height = Math.sin((timeOfDay - 0.25) * Math.PI * 2);
        // The sine is 0 at 0.25 and 0.75 and peaks at 0.5. Daylight is 0.2 at those two times and
        // full once the sine reaches 0.4.
        return Math.max(0, Math.min(1, height * 2 + 0.2));
    }

    @Override
    protected void initialize() {
    }

    @Override
    protected void terminate() {
    }
}
