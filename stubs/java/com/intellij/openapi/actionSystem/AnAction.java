// Stand-in for the IDE's action base class.
package com.intellij.openapi.actionSystem;

public abstract class AnAction {
    private final Presentation templatePresentation = new Presentation();

    public void update(AnActionEvent e) {
    }

    public abstract void actionPerformed(AnActionEvent e);

    public final Presentation getTemplatePresentation() {
        return templatePresentation;
    }
}
