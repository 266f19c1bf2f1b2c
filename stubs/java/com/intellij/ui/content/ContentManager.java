// Stand-in for the IDE's content manager: contents as inner tabs of a tool window.
package com.intellij.ui.content;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

public class ContentManager {
    private final List<Content> contents = new ArrayList<>();
    private final JTabbedPane tabs = new JTabbedPane();

    public JComponent getComponent() {
        return tabs;
    }

    public synchronized void addContent(Content content) {
        contents.add(content);
        tabs.addTab(content.getDisplayName(), content.getComponent());
    }

    public synchronized boolean removeAllContents(boolean dispose) {
        for (Content content : contents) {
            if (dispose && content.getDisposer() != null) {
                content.getDisposer().dispose();
            }
        }
        contents.clear();
        tabs.removeAll();
        // Always true here; the IDE's manager reports whether every content was removed.
        return true;
    }

    public synchronized Content[] getContents() {
        return contents.toArray(new Content[0]);
    }

    public void setSelectedContent(Content content) {
        tabs.setSelectedComponent(content.getComponent());
    }

    public ContentFactory getFactory() {
        return ContentFactory.SERVICE.getInstance();
    }
}
