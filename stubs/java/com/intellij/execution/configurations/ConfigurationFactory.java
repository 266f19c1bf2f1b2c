// Stand-in for the IDE's run configuration factory.
package com.intellij.execution.configurations;

import com.intellij.openapi.project.Project;

public abstract class ConfigurationFactory {
    private final ConfigurationType type;

    protected ConfigurationFactory(ConfigurationType type) {
        this.type = type;
    }

    public abstract RunConfiguration createTemplateConfiguration(Project project);

    public String getName() {
        return type.getDisplayName();
    }
}
