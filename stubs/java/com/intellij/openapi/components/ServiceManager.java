// Stand-in for the IDE's service lookup.
package com.intellij.openapi.components;

import com.intellij.openapi.application.ApplicationManager;

public class ServiceManager {
    public static <T> T getService(Class<T> serviceClass) {
        return ApplicationManager.getApplication().getService(serviceClass);
    }
}
