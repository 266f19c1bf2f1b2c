// Stand-in for the IDE's progress task classes.
package com.intellij.openapi.progress;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

public abstract class Task {
    protected Project myProject;

    private final String title;

    protected Task(Project project, String title) {
        this.myProject = project;
        this.title = title;
    }

    public Project getProject() {
        return myProject;
    }

    public String getTitle() {
        return title;
    }

    public abstract void run(ProgressIndicator indicator);

    public void onSuccess() {
    }

    public void onThrowable(Throwable error) {
        Logger.getInstance(Task.class).warn(title + " failed: " + error);
        error.printStackTrace();
    }

    public void onFinished() {
    }

    public abstract static class Backgroundable extends Task {
        /**
         * canBeCancelled and backgroundOption are ignored here; the IDE uses both for its progress
         * display.
         */
        public Backgroundable(Project project, String title, boolean canBeCancelled,
                PerformInBackgroundOption backgroundOption) {
            super(project, title);
        }
    }
}
