// Stand-in for the IDE's tool window manager: tool windows as tabs of a project's left and bottom panes.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

public class ToolWindowManager {
    private static final Map<Project, ToolWindowManager> MANAGERS = new HashMap<>();

    private final Map<String, ToolWindow> toolWindows = new HashMap<>();
    private final JTabbedPane leftPane = new JTabbedPane();
    private final JTabbedPane bottomPane = new JTabbedPane();

    public static synchronized ToolWindowManager getInstance(Project project) {
        return MANAGERS.computeIfAbsent(project, p -> new ToolWindowManager());
    }

    public ToolWindow registerToolWindow(String id, boolean canCloseContent, ToolWindowAnchor anchor) {
        return registerToolWindow(id, canCloseContent, anchor, false);
    }

    /**
     * Registering an id again returns the tool window already registered under it.
     */
    public synchronized ToolWindow registerToolWindow(String id, boolean canCloseContent, ToolWindowAnchor anchor,
            boolean canWorkInDumbMode) {
        // IntelliJ throws IllegalArgumentException for an id already registered; canCloseContent
        // and canWorkInDumbMode are ignored here.
        return toolWindows.computeIfAbsent(id,
                key -> new ToolWindow(anchor == ToolWindowAnchor.LEFT ? leftPane : bottomPane, key));
    }

    public synchronized ToolWindow getToolWindow(String id) {
        return toolWindows.get(id);
    }

    /**
     * The left pane beside an empty editor area over the bottom pane, for the host's frame.
     */
    public JComponent getComponent() {
        JSplitPane right = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JPanel(), bottomPane);
        right.setResizeWeight(0.4);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPane, right);
        split.setResizeWeight(0.3);
        return split;
    }
}
