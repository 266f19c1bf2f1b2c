// Stand-in for the IDE's program runner.
package com.intellij.execution.runners;

public interface ProgramRunner {
}
