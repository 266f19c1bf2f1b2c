// Stand-in for the IDE's module manager: one module named after the project, file .idea/NAME.iml.
package com.intellij.openapi.module.impl;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ModuleManagerImpl {
    private static final Map<Project, ModuleManagerImpl> MANAGERS = new HashMap<>();

    private final Module[] modules;

    private ModuleManagerImpl(Project project) {
        File moduleFile = new File(project.getBasePath(), ".idea" + File.separator + project.getName() + ".iml");
        modules = new Module[] {new Module(project, project.getName(), new VirtualFile(moduleFile))};
    }

    public static synchronized ModuleManagerImpl getInstance(Project project) {
        // Managers stay cached for the whole process, unlike the IDE's manager, which is a project
        // service.
        return MANAGERS.computeIfAbsent(project, ModuleManagerImpl::new);
    }

    public Module[] getModules() {
        return modules.clone();
    }
}
