// Stand-in for the IDE's console view interface.
package com.intellij.execution.ui;

import javax.swing.JComponent;

public interface ConsoleView {
    void print(String text, ConsoleViewContentType contentType);

    JComponent getComponent();
}
