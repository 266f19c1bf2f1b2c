// Stand-in for the IDE's execution environment.
package com.intellij.execution.runners;

import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RunConfiguration;

public class ExecutionEnvironment {
    private final RunConfiguration runProfile;

    /**
     * Keeps only the run profile; the IDE's class also keeps executor and runner.
     */
    public ExecutionEnvironment(Executor executor, ProgramRunner runner, RunConfiguration runProfile) {
        this.runProfile = runProfile;
    }

    public RunConfiguration getRunProfile() {
        return runProfile;
    }
}
