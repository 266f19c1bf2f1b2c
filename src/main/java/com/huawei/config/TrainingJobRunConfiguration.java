/*
 * Run configuration for a training job. The platform asks it for a settings editor, and when a run
 * starts it asks for a run profile state, which this class builds from the project and the
 * training job model it holds.
 */
package com.huawei.config;

import com.huawei.instance.train.TrainingJobConfiguration;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunConfigurationBase;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TrainingJobRunConfiguration extends RunConfigurationBase {
    private TrainingJobConfiguration trainingJobConfigurationModel;

    protected TrainingJobRunConfiguration(@NotNull Project project, TrainingJobConfigurationFactory factory, String name) {
        super(project, factory, name);
    }

    @Override
    public @NotNull SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
        // A new editor is built on every call and is bound to this configuration's project.
        return new TrainingJobConfigurationEditor(getProject());
    }

    @Override
    public @Nullable RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment environment) throws ExecutionException {
        // Whatever the model field holds at call time is passed by reference into the new state.
        return new TrainingJobRunProfileState(environment, getProject(), trainingJobConfigurationModel);
    }
}
