/*
 * Sets up the event log tool window for a project: the constructor gets or registers the window,
 * shows it only when it was just registered, and replaces its tabs with a single console tab. The
 * getters expose that window and console; the setters only swap the stored references and do not
 * change what the window shows.
 */
package com.huawei.ui;

import com.huawei.service.GeneralService;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;
import com.intellij.ui.content.impl.ContentImpl;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class MALoggingWindow
{
    private Project project;
    private ToolWindow window;
    private ConsoleView view;

    public MALoggingWindow(Project fProject)
    {
        project = fProject;
        ToolWindowManager toolWindowManager = ToolWindowManager.getInstance(project);
        window = toolWindowManager.getToolWindow(GeneralService.EVENT_LOG_WINDOW_NAME);
        if (null == window)
        {
            window = toolWindowManager.registerToolWindow(GeneralService.EVENT_LOG_WINDOW_NAME,
                    false, ToolWindowAnchor.BOTTOM);
            window.show(()->{});
        }
        view = new ConsoleViewImpl(project, true);
        ContentManager contentManager = window.getContentManager();
        // Existing tabs are removed and disposed, so each new instance leaves exactly one console
        // tab.
        contentManager.removeAllContents(true);
        contentManager.addContent(createContent(view, GeneralService.VIEW_NAME, ""));
    }

    private static Content createContent(ConsoleView view, String title, String description)
    {
        Content ret = new ContentImpl(createConsolePanel(view), description, true);
        ret.setTabName(title);
        ret.setDisplayName(title);
        // Disposing the tab disposes the console view with it.
        ret.setDisposer(view);
        return ret;
    }

    private static JComponent createConsolePanel(ConsoleView view)
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        // The center slot of BorderLayout makes the console fill the whole panel.
        panel.add(view.getComponent(), BorderLayout.CENTER);
        return panel;
    }

    public Project getProject()
    {
        return project;
    }

    public void setProject(Project project)
    {
        this.project = project;
    }

    public ToolWindow getWindow()
    {
        return window;
    }

    public void setWindow(ToolWindow window)
    {
        this.window = window;
    }

    public ConsoleView getView()
    {
        return view;
    }

    public void setView(ConsoleView view)
    {
        this.view = view;
    }

}
