// Stand-in for the IDE's project manager: opens a folder as a project with one module.
package com.intellij.openapi.project;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProjectManager {
    private static final ProjectManager INSTANCE = new ProjectManager();

    private final List<Project> openProjects = new CopyOnWriteArrayList<>();

    public static ProjectManager getInstance() {
        return INSTANCE;
    }

    public Project[] getOpenProjects() {
        return openProjects.toArray(new Project[0]);
    }

    /**
     * Opens the folder; its module file .idea/NAME.iml is created if missing.
     */
    public Project loadAndOpenProject(String path) throws IOException {
        File folder = new File(path).getCanonicalFile();
        File moduleFile = new File(folder, ".idea" + File.separator + folder.getName() + ".iml");
        if (!moduleFile.isFile()) {
            moduleFile.getParentFile().mkdirs();
            Files.write(moduleFile.toPath(), "<module version=\"4\"/>\n".getBytes(StandardCharsets.UTF_8));
        }
        Project project = new Project(folder.getName(), folder.getPath());
        openProjects.add(project);
        return project;
    }
}
