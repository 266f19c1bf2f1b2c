// Stand-in for the IDE's progress indicator (the plug-in reads nothing from it).
package com.intellij.openapi.progress;

public interface ProgressIndicator {
}
