// Stand-in for the IDE's background option of tasks.
package com.intellij.openapi.progress;

public interface PerformInBackgroundOption {
    PerformInBackgroundOption ALWAYS_BACKGROUND = new PerformInBackgroundOption() {
    };
}
