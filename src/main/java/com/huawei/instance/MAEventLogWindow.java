/*
 * Pairs a tool window with the console view shown in it. SingleInstance caches one per project and
 * shows its window each time it is fetched.
 */
package com.huawei.instance;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.wm.ToolWindow;

public class MAEventLogWindow {

    private ToolWindow window;
    private ConsoleView view;

    public MAEventLogWindow(ToolWindow window, ConsoleView view) {
        this.window = window;
        this.view = view;
    }

    public ToolWindow getWindow() {
        return window;
    }

    public void setWindow(ToolWindow window) {
        this.window = window;
    }

    public ConsoleView getView() {
        return view;
    }

    public void setView(ConsoleView view) {
        this.view = view;
    }
}
