// Stand-in for the IDE's text field with a browse button.
package com.intellij.openapi.ui;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.ui.components.JBTextField;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

public class TextFieldWithBrowseButton extends JPanel {
    private final JBTextField textField = new JBTextField();
    private final JButton button = new JButton("...");

    public TextFieldWithBrowseButton() {
        super(new BorderLayout());
        add(textField, BorderLayout.CENTER);
        add(button, BorderLayout.EAST);
    }

    public JTextField getTextField() {
        return textField;
    }

    public String getText() {
        return textField.getText();
    }

    public void setText(String text) {
        textField.setText(text);
    }

    public void setEditable(boolean editable) {
        textField.setEditable(editable);
    }

    /**
     * The button opens a chooser at the field's path (else the project folder) and puts the chosen path in the field.
     */
    public void addBrowseFolderListener(String title, String description, Project project,
            FileChooserDescriptor descriptor) {
        // The description is never shown, and a plain Swing chooser opens instead of the IDE's
        // file chooser dialog; with an empty field and no project, the chooser starts in its
        // default folder.
        button.addActionListener(e -> {
            String start = getText().isEmpty() && project != null ? project.getBasePath() : getText();
            JFileChooser chooser = new JFileChooser(start.isEmpty() ? null : start);
            chooser.setDialogTitle(title);
            chooser.setFileSelectionMode(descriptor.isChooseFolders()
                    ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
            if (descriptor.getExtension() != null) {
                chooser.setFileFilter(new FileNameExtensionFilter(descriptor.getExtension(), descriptor.getExtension()));
            }
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                setText(chooser.getSelectedFile().getPath());
            }
        });
    }
}
