// Stand-in for the IDE's logger: writes to standard error.
package com.intellij.openapi.diagnostic;

public class Logger {
    private final String name;

    private Logger(String name) {
        this.name = name;
    }

    public static Logger getInstance(Class<?> cl) {
        // The category is the bare class name; the IDE's logger prefixes it with "#".
        return new Logger(cl.getName());
    }

    public void info(String message) {
        System.err.println("INFO " + name + " - " + message);
    }

    public void warn(String message) {
        System.err.println("WARN " + name + " - " + message);
    }
}
