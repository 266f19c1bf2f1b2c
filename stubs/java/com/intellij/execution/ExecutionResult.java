// Stand-in for the IDE's execution result: the console to show.
package com.intellij.execution;

import com.intellij.execution.ui.ConsoleView;

public interface ExecutionResult {
    ConsoleView getExecutionConsole();
}
