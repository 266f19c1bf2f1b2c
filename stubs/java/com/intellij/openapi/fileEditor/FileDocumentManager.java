// Stand-in for the IDE's document manager (no editors here, so nothing to save).
package com.intellij.openapi.fileEditor;

public class FileDocumentManager {
    private static final FileDocumentManager INSTANCE = new FileDocumentManager();

    public static FileDocumentManager getInstance() {
        return INSTANCE;
    }

    public void saveAllDocuments() {
    }
}
