// Stand-in for the IDE's run configuration.
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;

public interface RunConfiguration {
    String getName();

    Project getProject();

    SettingsEditor<? extends RunConfiguration> getConfigurationEditor();

    RunProfileState getState(Executor executor, ExecutionEnvironment environment) throws ExecutionException;
}
