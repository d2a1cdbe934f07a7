// Stand-in for the messaging platform's tracer: prints to standard error every message at or below
// the level set by the system property "<name>.trace" (by default WARNING, INFO and CONFIG).
package com.neeve.trace;

import java.util.Locale;

public final class Tracer {
    public enum Level { WARNING, INFO, CONFIG, VERBOSE, DEBUG }

    private final String _name;
    private final Level _level;
    public final boolean verbose;
    public final boolean debug;

    private Tracer(final String name, final Level level) {
        _name = name;
        _level = level;
        verbose = level.compareTo(Level.VERBOSE) >= 0;
        debug = level.compareTo(Level.DEBUG) >= 0;
    }

    public static Tracer get(final String name) {
        final String level = System.getProperty(name + ".trace");
        return new Tracer(name, level == null ? Level.CONFIG : Level.valueOf(level.trim().toUpperCase(Locale.ROOT)));
    }

    public void log(final String message, final Level level) {
        if (level.compareTo(_level) <= 0) {
            System.err.println("[" + _name + "] " + level + ": " + message);
        }
    }
}
