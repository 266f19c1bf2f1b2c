// Stand-in for the IDE's console view: a read-only text pane, errors in red.
package com.intellij.execution.impl;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.project.Project;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class ConsoleViewImpl implements ConsoleView {
    private final JTextPane textPane = new JTextPane();
    private final JScrollPane scrollPane = new JScrollPane(textPane);
    private volatile boolean disposed;

    /**
     * Ignores project and viewer, so the pane is always read-only, while the IDE's console with
     * viewer false accepts typed input.
     */
    public ConsoleViewImpl(Project project, boolean viewer) {
        textPane.setEditable(false);
        textPane.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        ((DefaultCaret) textPane.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
    }

    @Override
    public void print(String text, ConsoleViewContentType contentType) {
        if (disposed) {
            return;
        }
        SimpleAttributeSet attributes = new SimpleAttributeSet();
        if (contentType == ConsoleViewContentType.ERROR_OUTPUT) {
            StyleConstants.setForeground(attributes, Color.RED);
        }
        Document document = textPane.getDocument();
        try {
            document.insertString(document.getLength(), text, attributes);
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public JComponent getComponent() {
        return scrollPane;
    }

    // A disposed console shows nothing more.
    @Override
    public void dispose() {
        disposed = true;
    }
}
