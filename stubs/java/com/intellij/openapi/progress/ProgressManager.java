// Stand-in for the IDE's progress manager: runs tasks on a background thread.
package com.intellij.openapi.progress;

import com.intellij.openapi.application.ApplicationManager;

public class ProgressManager {
    private static final ProgressManager INSTANCE = new ProgressManager();

    public static ProgressManager getInstance() {
        return INSTANCE;
    }

    /**
     * Runs task.run, then onSuccess or onThrowable, then onFinished, and saves the settings.
     */
    public void run(Task task) {
        // Callbacks run on this thread, not the event dispatch thread.
        Thread thread = new Thread(() -> {
            try {
                task.run(new ProgressIndicator() {
                });
                task.onSuccess();
            } catch (Throwable t) {
                task.onThrowable(t);
            } finally {
                task.onFinished();
                ApplicationManager.getApplication().saveSettings();
            }
        }, task.getTitle());
        thread.setDaemon(true);
        thread.start();
    }
}
