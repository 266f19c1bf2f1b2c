// Stand-in for the IDE's executor (the plain "Run" one).
package com.intellij.execution;

public class Executor {
}
