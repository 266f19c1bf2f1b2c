// Stand-in for the IDE's file chooser descriptor: files or folders, optional extension.
package com.intellij.openapi.fileChooser;

public class FileChooserDescriptor {
    private final boolean chooseFolders;
    private final String extension;

    public FileChooserDescriptor(boolean chooseFolders, String extension) {
        this.chooseFolders = chooseFolders;
        this.extension = extension;
    }

    public boolean isChooseFolders() {
        return chooseFolders;
    }

    public String getExtension() {
        return extension;
    }
}
