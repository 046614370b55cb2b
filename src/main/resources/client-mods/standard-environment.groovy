// The client's standard environment: how long a world day lasts and the time of day at
// game time 0.
timeSettings.dayLength = 20 * 60      // real seconds per world day
timeSettings.startTimeOfDay = 0.3     // morning
log.info("Standard environment: day length " + timeSettings.dayLength + " seconds")
