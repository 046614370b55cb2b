// Included for every mod: a logger the mod scripts can use.
log = org.slf4j.LoggerFactory.getLogger("zenratia.mods")
