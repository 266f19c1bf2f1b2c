// Stand-in for the IDE's process handler.
package com.intellij.execution.process;

public abstract class ProcessHandler {
}
