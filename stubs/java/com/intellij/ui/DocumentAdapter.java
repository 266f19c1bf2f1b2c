// Stand-in for the IDE's document listener adapter.
package com.intellij.ui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public abstract class DocumentAdapter implements DocumentListener {
    @Override
    public final void insertUpdate(DocumentEvent e) {
        textChanged(e);
    }

    @Override
    public final void removeUpdate(DocumentEvent e) {
        textChanged(e);
    }

    @Override
    public final void changedUpdate(DocumentEvent e) {
        textChanged(e);
    }

    protected abstract void textChanged(DocumentEvent e);
}
