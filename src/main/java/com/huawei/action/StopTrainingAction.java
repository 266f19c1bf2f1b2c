/*
 * Stop button for the current project's training task, looked up per project through
 * SingleInstance. It is enabled only while that task exists and is neither stopped nor finished.
 * The actual stop is done by TrainingService.stopTask on a pooled thread.
 */
package com.huawei.action;

import com.huawei.instance.SingleInstance;
import com.huawei.service.TrainingService;
import com.huawei.task.ViewTask;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.IconLoader;

import org.jetbrains.annotations.NotNull;

/**
 * 停止按钮的样式
 *
 */
public class StopTrainingAction extends AnAction {
    @Override
    public void update(@NotNull final AnActionEvent e) {
        final ViewTask task = SingleInstance.getInstance().getTask(e.getProject());
        // Uses the same "active task" test as TrainingAction, so this button is disabled exactly
        // when that one shows the run icon.
        if (task == null || task.isStop() || task.isFinish()) {
            e.getPresentation().setEnabled(false);
        } else {
            e.getPresentation().setEnabled(true);
            e.getPresentation().setIcon(IconLoader.getIcon("/icons/suspend.svg"));
        }
    }

    @Override
    public void actionPerformed(final AnActionEvent e) {
        // executeOnPooledThread keeps the stop call off the event dispatch thread, and
        // runReadAction lets it read project state from that background thread.
        ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
            @Override
            public void run() {
                ApplicationManager.getApplication().runReadAction(new Runnable() {
                    public void run() {
                        TrainingService.stopTask(e.getProject());
                    }
                });
            }
        });
    }
}
