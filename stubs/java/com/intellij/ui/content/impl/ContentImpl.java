// Stand-in for the IDE's tool window content implementation.
package com.intellij.ui.content.impl;

import com.intellij.openapi.Disposable;
import com.intellij.ui.content.Content;

import javax.swing.JComponent;

public class ContentImpl implements Content {
    private final JComponent component;
    private String displayName;
    private Disposable disposer;

    public ContentImpl(JComponent component, String displayName, boolean isPinnable) {
        this.component = component;
        this.displayName = displayName;
    }

    @Override
    public JComponent getComponent() {
        return component;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * The tab name is dropped; the IDE's content keeps it for its tab.
     */
    @Override
    public void setTabName(String tabName) {
    }

    @Override
    public void setDisposer(Disposable disposer) {
        this.disposer = disposer;
    }

    @Override
    public Disposable getDisposer() {
        return disposer;
    }
}
