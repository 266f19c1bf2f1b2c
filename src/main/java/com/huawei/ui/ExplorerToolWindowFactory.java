/*
 * Builds the explorer panel for a project when the platform creates the tool window, adds it as
 * one untitled tab, and registers the explorer in SingleInstance under that project so other code
 * can reach it.
 */
package com.huawei.ui;

import com.huawei.instance.SingleInstance;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;

import org.jetbrains.annotations.NotNull;

public class ExplorerToolWindowFactory implements ToolWindowFactory {


    @Override
    public void createToolWindowContent(@NotNull Project project, @NotNull ToolWindow toolWindow) {
        ExplorerToolWindow explorerToolWindow = new ExplorerToolWindow(toolWindow, project);
        ContentFactory contentFactory = ContentFactory.SERVICE.getInstance();
        Content content = contentFactory.createContent(explorerToolWindow.getContent(), "", false);
        toolWindow.getContentManager().addContent(content);
        SingleInstance.getInstance().setExplorerWindow(project, explorerToolWindow);
    }
}
