// Stand-in for the IDE's empty-text holder of components.
package com.intellij.util.ui;

import javax.swing.JComponent;

public class StatusText {
    private final JComponent owner;
    private String text = "";

    public StatusText(JComponent owner) {
        this.owner = owner;
    }

    public String getText() {
        return text;
    }

    public StatusText setText(String text) {
        this.text = text;
        owner.repaint();
        return this;
    }
}
