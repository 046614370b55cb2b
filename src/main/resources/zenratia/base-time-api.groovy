// The time API: the world time the session shows (day and time of day).
currentWorldTime = { -> worldTime.worldTime }
