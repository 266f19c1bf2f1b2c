// Stand-in for the IDE's console output kinds.
package com.intellij.execution.ui;

/**
 * Only two of the IDE's output kinds exist here.
 */
public final class ConsoleViewContentType {
    public static final ConsoleViewContentType NORMAL_OUTPUT = new ConsoleViewContentType("NORMAL_OUTPUT");
    public static final ConsoleViewContentType ERROR_OUTPUT = new ConsoleViewContentType("ERROR_OUTPUT");

    private final String name;

    private ConsoleViewContentType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
