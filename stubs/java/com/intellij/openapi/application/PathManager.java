// Stand-in for the IDE's path manager: the config folder from idea.config.path.
package com.intellij.openapi.application;

import java.io.File;

public class PathManager {
    public static String getConfigPath() {
        return System.getProperty("idea.config.path",
                System.getProperty("user.home") + File.separator + ".standin" + File.separator + "config");
    }

    public static String getOptionsPath() {
        return getConfigPath() + File.separator + "options";
    }
}
