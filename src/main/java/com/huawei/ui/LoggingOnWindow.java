/*
 * Opens the training log tool window for a task: it gets or registers the window, replaces all its
 * tabs with one log form for the job's first log name, links that form to the task and starts
 * printing. The work is posted to the Swing event thread, and any exception is printed there
 * rather than propagated.
 */
package com.huawei.ui;

import com.huawei.service.GeneralService;
import com.huawei.task.ViewTask;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;
import com.intellij.ui.content.impl.ContentImpl;

import java.awt.EventQueue;

public class LoggingOnWindow
{
    public static void createFirstViews(Project project, ViewTask task)
    {
        EventQueue.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    logging(project, task);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    private static void logging(Project project, ViewTask task)
    {
        ToolWindowManager toolWindowManager = ToolWindowManager.getInstance(project);
        ToolWindow trainingLogWindow = toolWindowManager.getToolWindow(GeneralService.TRAINING_LOG_WINDOW_NAME);
        if (null == trainingLogWindow)
        {
            trainingLogWindow = toolWindowManager.registerToolWindow(GeneralService.TRAINING_LOG_WINDOW_NAME
                    , false
                    , ToolWindowAnchor.BOTTOM
                    , true);
        }
        trainingLogWindow.show(()->{});

        ContentManager contentManager = trainingLogWindow.getContentManager();
        // Earlier tabs are removed and disposed, so each call starts from a single fresh log tab.
        contentManager.removeAllContents(true);

        // get(0) throws on an empty log-name list; run catches and prints that exception.
        TestLogForm logForm = new TestLogForm(project, new ConsoleViewImpl(project, true), task, task.getJob().getLogName().get(0));
        contentManager.addContent(createContent(logForm, task.getJob().getLogName().get(0), ""));

        task.addLogForm(logForm);

        logForm.print();
    }

    public static Content createContent(TestLogForm logForm, String title, String description)
    {
        Content ret = new ContentImpl(logForm.getContent(), description, true);
        ret.setTabName(title);
        ret.setDisplayName(title);
        // The console view is the tab's disposer, so closing the tab disposes the console; the
        // title is also the display name that TestLogForm matches tabs by.
        ret.setDisposer(logForm.getView());
        return ret;
    }
}
