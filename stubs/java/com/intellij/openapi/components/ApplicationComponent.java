// Stand-in for the IDE's application component interface.
package com.intellij.openapi.components;

public interface ApplicationComponent {
    default void initComponent() {
    }
}
