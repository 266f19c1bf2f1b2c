// Stand-in for the IDE's icon loader: checks the resource and gives a blank 16x16 icon (the SVGs are placeholders).
package com.intellij.openapi.util;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class IconLoader {
    public static Icon getIcon(String path) {
        if (IconLoader.class.getResource(path) == null) {
            throw new IllegalArgumentException("Icon not found: " + path);
        }
        return new Icon() {
            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
            }

            @Override
            public int getIconWidth() {
                return 16;
            }

            @Override
            public int getIconHeight() {
                return 16;
            }

            @Override
            public String toString() {
                return path;
            }
        };
    }
}
