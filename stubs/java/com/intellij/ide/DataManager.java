// Stand-in for the IDE's data manager: a context whose project is the open project.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

public class DataManager {
    private static final DataManager INSTANCE = new DataManager();

    public static DataManager getInstance() {
        return INSTANCE;
    }

    public DataContext getDataContext() {
        // Any id but "project" gives null here, unlike the IDE, which takes data from the focused
        // component.
        return dataId -> {
            Project[] projects = ProjectManager.getInstance().getOpenProjects();
            return "project".equals(dataId) && projects.length > 0 ? projects[projects.length - 1] : null;
        };
    }
}
