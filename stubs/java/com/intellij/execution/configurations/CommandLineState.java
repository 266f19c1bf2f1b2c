// Stand-in for the IDE's command line run state.
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;

public abstract class CommandLineState implements RunProfileState {
    /**
     * Drops the environment, which the IDE's class keeps.
     */
    protected CommandLineState(ExecutionEnvironment environment) {
    }

    protected abstract ProcessHandler startProcess() throws ExecutionException;
}
