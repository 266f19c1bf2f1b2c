// Stand-in for the IDE's module lookup by file.
package com.intellij.openapi.module;

import com.intellij.openapi.module.impl.ModuleManagerImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;

public class ModuleUtil {
    public static Module findModuleForFile(VirtualFile file, Project project) {
        String path = file.getCanonicalPath();
        // Any path under the base folder maps to the one module; the IDE consults module content
        // roots.
        if (path.equals(project.getBasePath()) || path.startsWith(project.getBasePath() + File.separator)) {
            return ModuleManagerImpl.getInstance(project).getModules()[0];
        }
        return null;
    }
}
