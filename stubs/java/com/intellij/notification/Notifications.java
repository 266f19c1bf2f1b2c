// Stand-in for the IDE's notification bus: standard output and the frame's status line.
package com.intellij.notification;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public interface Notifications {
    class Bus {
        /**
         * The status line that the host puts at the bottom of its frame.
         */
        public static final JLabel STATUS_LINE = new JLabel(" ");

        public static void notify(Notification notification) {
            String text = notification.getType() + " " + notification.getTitle() + ": " + notification.getContent();
            System.out.println(text);
            SwingUtilities.invokeLater(() -> STATUS_LINE.setText(text));
        }
    }
}
