// Stand-in for the IDE's tool window content.
package com.intellij.ui.content;

import com.intellij.openapi.Disposable;

import javax.swing.JComponent;

public interface Content {
    JComponent getComponent();

    String getDisplayName();

    void setDisplayName(String displayName);

    void setTabName(String tabName);

    void setDisposer(Disposable disposer);

    Disposable getDisposer();
}
