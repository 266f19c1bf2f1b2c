// Stand-in for the IDE's module.
package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class Module {
    private final Project project;
    private final String name;
    private final VirtualFile moduleFile;

    public Module(Project project, String name, VirtualFile moduleFile) {
        this.project = project;
        this.name = name;
        this.moduleFile = moduleFile;
    }

    public Project getProject() {
        return project;
    }

    public String getName() {
        return name;
    }

    public VirtualFile getModuleFile() {
        return moduleFile;
    }
}
