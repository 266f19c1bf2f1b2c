// Stand-in for the IDE's run configuration base class.
package com.intellij.execution.configurations;

import com.intellij.openapi.project.Project;

public abstract class RunConfigurationBase implements RunConfiguration {
    private final Project project;
    private final String name;

    /**
     * Drops the factory, which the IDE's class keeps for getFactory.
     */
    protected RunConfigurationBase(Project project, ConfigurationFactory factory, String name) {
        this.project = project;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Project getProject() {
        return project;
    }
}
