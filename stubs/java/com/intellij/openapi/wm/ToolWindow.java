// Stand-in for the IDE's tool window: one tab of the frame's left or bottom pane.
package com.intellij.openapi.wm;

import com.intellij.ui.content.ContentManager;

import javax.swing.JTabbedPane;

public class ToolWindow {
    private final JTabbedPane pane;
    private final ContentManager contentManager = new ContentManager();

    ToolWindow(JTabbedPane pane, String id) {
        this.pane = pane;
        pane.addTab(id, contentManager.getComponent());
    }

    public ContentManager getContentManager() {
        return contentManager;
    }

    public void show(Runnable runnable) {
        pane.setSelectedComponent(contentManager.getComponent());
        if (runnable != null) {
            runnable.run();
        }
    }
}
