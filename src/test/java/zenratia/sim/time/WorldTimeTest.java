/*
 * Checks that WorldTimeSettingsSystem moves a WorldTime's time of day forward from the start value
 * by game time over day length, carrying whole days into the day count.
 */
package zenratia.sim.time;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

import zenratia.world.WorldTime;

/**
 *  World time advances the time of day with game time, a day per day length.
 */
public class WorldTimeTest {

    @Test
    public void gameTimeAdvancesTimeOfDay() {
        WorldTimeSettingsSystem settings = new WorldTimeSettingsSystem();
        settings.setDayLength(100);
        settings.setStartTimeOfDay(0.25);
        WorldTime time = new WorldTime();

        settings.updateWorldTime(time, 0);
        assertEquals(0.25, time.getTimeOfDay(), 1e-9);
        // 25,000,000,000 moves time by a quarter of this 100-long day, so the time argument counts
        // billionths of the day-length unit: 0.25 plus 0.25 is 0.5.
        settings.updateWorldTime(time, 25_000_000_000L);
        assertEquals(0.5, time.getTimeOfDay(), 1e-9);
        assertEquals("Day 0, 12:00", time.toString());
        // Adds 0.8 of a day to 0.25, which gives 1.05: day 1, and 0.05 into it.
        settings.updateWorldTime(time, 80_000_000_000L);
        assertEquals(1, time.getDay());
        assertEquals(0.05, time.getTimeOfDay(), 1e-9);
    }
}
