// Stand-in for the IDE's virtual file: a local file.
package com.intellij.openapi.vfs;

import java.io.File;
import java.io.IOException;

public class VirtualFile {
    private final File file;

    public VirtualFile(File file) {
        this.file = file.getAbsoluteFile();
    }

    public String getName() {
        return file.getName();
    }

    public String getPath() {
        // Uses the platform separator; the IDE's virtual file paths always use '/'.
        return file.getPath();
    }

    public String getCanonicalPath() {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getPath();
        }
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public VirtualFile getParent() {
        File parent = file.getParentFile();
        return parent == null ? null : new VirtualFile(parent);
    }

    public VirtualFile[] getChildren() {
        File[] files = file.listFiles();
        VirtualFile[] children = new VirtualFile[files == null ? 0 : files.length];
        for (int i = 0; i < children.length; i++) {
            children[i] = new VirtualFile(files[i]);
        }
        return children;
    }
}
