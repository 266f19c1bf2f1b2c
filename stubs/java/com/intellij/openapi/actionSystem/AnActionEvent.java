// Stand-in for the IDE's action event: data context, place and presentation.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

import java.awt.event.InputEvent;

public class AnActionEvent {
    private final DataContext dataContext;
    private final Presentation presentation;

    /**
     * Drops the input event, place, manager and modifiers, which the IDE's event keeps.
     */
    public AnActionEvent(InputEvent inputEvent, DataContext dataContext, String place, Presentation presentation,
            ActionManager actionManager, int modifiers) {
        this.dataContext = dataContext;
        this.presentation = presentation;
    }

    public Project getProject() {
        return (Project) dataContext.getData("project");
    }

    public <T> T getData(DataKey<T> key) {
        return key.getData(dataContext);
    }

    public Presentation getPresentation() {
        return presentation;
    }
}
