/*
 * Run profile state that TrainingJobRunConfiguration.getState creates, keeping the project and
 * training job model it was given. execute prints a start banner to standard output and returns
 * null as the execution result. startProcess reads the run profile from the local environment
 * field and casts it to TrainingJobRunConfiguration before it returns null.
 */
package com.huawei.config;

import com.huawei.instance.train.TrainingJobConfiguration;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.CommandLineState;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TrainingJobRunProfileState extends CommandLineState {
    private TrainingJobConfiguration trainingJobConfigurationModel;
    private Project project;
    private ExecutionEnvironment environment;

    public TrainingJobRunProfileState(@NotNull ExecutionEnvironment environment, @NotNull Project project, TrainingJobConfiguration trainingJobConfigurationModel) {
        super(environment);
        this.trainingJobConfigurationModel = trainingJobConfigurationModel;
        this.project = project;
    }

    @Nullable
    @Override
    public ExecutionResult execute(Executor executor, @NotNull ProgramRunner runner) throws ExecutionException {
        System.out.println("-----------start a training job-------------");
        return null;
    }

    @NotNull
    @Override
    protected ProcessHandler startProcess() throws ExecutionException {
        // The cast requires the run profile to be a TrainingJobRunConfiguration, and any other
        // profile type raises ClassCastException.
        TrainingJobRunConfiguration runConfiguration = (TrainingJobRunConfiguration) environment.getRunProfile();
        return null;
    }
}
