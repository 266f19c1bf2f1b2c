// Stand-in for the IDE's console view interface.
package com.intellij.execution.ui;

import com.intellij.openapi.Disposable;

import javax.swing.JComponent;

public interface ConsoleView extends Disposable {
    void print(String text, ConsoleViewContentType contentType);

    JComponent getComponent();
}
