// Stand-in for the IDE's content factory.
package com.intellij.ui.content;

import com.intellij.ui.content.impl.ContentImpl;

import javax.swing.JComponent;

public class ContentFactory {
    private static final ContentFactory INSTANCE = new ContentFactory();

    public Content createContent(JComponent component, String displayName, boolean isLockable) {
        return new ContentImpl(component, displayName, isLockable);
    }

    public static class SERVICE {
        public static ContentFactory getInstance() {
            return INSTANCE;
        }
    }
}
