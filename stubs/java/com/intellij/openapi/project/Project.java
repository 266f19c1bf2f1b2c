// Stand-in for the IDE's project: a folder.
package com.intellij.openapi.project;

public class Project {
    private final String name;
    private final String basePath;

    Project(String name, String basePath) {
        this.name = name;
        this.basePath = basePath;
    }

    public String getName() {
        return name;
    }

    public String getBasePath() {
        return basePath;
    }
}
