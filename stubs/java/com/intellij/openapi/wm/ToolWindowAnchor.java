// Stand-in for the IDE's tool window anchors.
package com.intellij.openapi.wm;

public enum ToolWindowAnchor {
    LEFT, BOTTOM
}
