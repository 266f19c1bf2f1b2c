// Stand-in for the IDE's data context: values by data id.
package com.intellij.openapi.actionSystem;

public interface DataContext {
    Object getData(String dataId);
}
