// The general mod API: look up a game system (or registered object) by its type.
system = { Class type -> gameSystems.get(type) }
