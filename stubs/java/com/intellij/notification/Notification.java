// Stand-in for the IDE's notification.
package com.intellij.notification;

public class Notification {
    private final String title;
    private final String content;
    private final NotificationType type;

    /**
     * Drops groupId, which the IDE's notification keeps.
     */
    public Notification(String groupId, String title, String content, NotificationType type) {
        this.title = title;
        this.content = content;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public NotificationType getType() {
        return type;
    }
}
