/*
 * Shows one log of a task's job in a console. Each form pairs a console view with a LogContent
 * naming the log and a LoggerTask that fills the console when print runs it through the progress
 * manager. A combo box lists every log name of the job; choosing another switches to that log's
 * tab in the training log window, or builds a new form and tab for it, registers the form with the
 * task and starts printing. isFinish and getLastStatus report the LoggerTask's state.
 */
package com.huawei.ui;

import com.huawei.instance.LogContent;
import com.huawei.service.GeneralService;
import com.huawei.task.LoggerTask;
import com.huawei.task.ViewTask;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.lang.StringUtils;

public class TestLogForm {
    private static Logger logger = Logger.getInstance(TestLogForm.class);
    private JComboBox logNameComboBox;
    private JPanel viewPanel;
    private JPanel rootPanel;
    private JPanel comboPanel;

    private Project project;
    private ConsoleView view;
    private LogContent logContent;
    private ViewTask task;
    private LoggerTask loggerTask;

    public TestLogForm(Project project, ConsoleView view, ViewTask task, String logName) {
        // setupUI must run first so viewPanel and the combo box exist; the combo is filled before
        // init adds its listener, so the initial addItem and selection calls trigger no switch.
        setupUI();
        logContent = new LogContent(logName);
        this.view = view;
        this.task = task;
        this.project = project;
        this.loggerTask = new LoggerTask(project, view, task, logContent);

        viewPanel.setLayout(new BorderLayout());
        viewPanel.add(view.getComponent(), BorderLayout.CENTER);

        setComboBox();
        init();
    }

    public JComponent getContent()
    {
        return rootPanel;
    }

    public ConsoleView getView()
    {
        return view;
    }

    public void setComboBox() {
        for (String logName : task.getJob().getLogName()) {
            logNameComboBox.addItem(logName);
        }
        // Preselects this form's own log so the combo shows which log the tab holds.
        logNameComboBox.setSelectedItem(logContent.getLogName());
    }

    private void init() {
        logNameComboBox.addItemListener(
                e -> {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        String logName = (String) logNameComboBox.getSelectedItem();
                        // Choosing the log already shown does nothing; this also ends the revert
                        // below, whose SELECTED event carries the current name.
                        if (StringUtils.equals(logName, logContent.getLogName())) {
                            return;
                        }
                        // 选择还原之前
                        logNameComboBox.setSelectedItem(logContent.getLogName());

                        ToolWindowManager toolWindowManager = ToolWindowManager.getInstance(project);
                        ToolWindow window = toolWindowManager.getToolWindow(GeneralService.TRAINING_LOG_WINDOW_NAME);
                        ContentManager contentManager = window.getContentManager();
                        Content[] contents = contentManager.getContents();
                        for (Content content : contents) {
                            // Tabs are matched by display name, which
                            // LoggingOnWindow.createContent sets to the log name.
                            if (content.getDisplayName().equals(logName)) {
                                contentManager.setSelectedContent(content);
                                return;
                            }
                        }
                        TestLogForm logForm = new TestLogForm(project, new ConsoleViewImpl(project, true), task, logName);
                        final Content newContent = LoggingOnWindow.createContent(logForm, logName, "");
                        contentManager.addContent(newContent);
                        contentManager.setSelectedContent(newContent);
                        task.addLogForm(logForm);
                        logForm.print();
                    }
                }
        );
    }

    public void print()
    {
        // Hands the LoggerTask to the platform progress manager, which runs it according to its
        // task type.
        ProgressManager.getInstance().run(loggerTask);
    }

    public boolean isFinish() {
        return loggerTask.isFinish();
    }

    public int getLastStatus() {
        return loggerTask.getLastStatus();
    }

    private void setupUI() {
        rootPanel = new JPanel();
        // Column 3 grows with the width; rows 1 and 2 hold the combo panel, and row 3, which
        // grows, holds the console panel.
        rootPanel.setLayout(new FormLayout("fill:max(d;4px):noGrow,left:4dlu:noGrow,fill:504px:grow,left:5dlu:noGrow", "center:2px:noGrow,top:26dlu:noGrow,center:d:grow"));
        viewPanel = new JPanel();
        viewPanel.setLayout(new BorderLayout(0, 0));
        rootPanel.add(viewPanel, new CellConstraints(3, 3, 2, 1, CellConstraints.DEFAULT, CellConstraints.FILL, new Insets(0, 0, 0, 0)));
        comboPanel = new JPanel();
        comboPanel.setLayout(new FormLayout("fill:78px:noGrow,left:12dlu:noGrow,fill:319px:noGrow", "center:13px:grow"));
        rootPanel.add(comboPanel, new CellConstraints(3, 1, 2, 2, CellConstraints.DEFAULT, CellConstraints.FILL, new Insets(0, 0, 0, 0)));
        final JLabel label1 = new JLabel();
        label1.setAlignmentX(0.5f);
        label1.setText("    Log Name: ");
        comboPanel.add(label1, new CellConstraints(1, 1, 2, 1, CellConstraints.DEFAULT, CellConstraints.DEFAULT, new Insets(0, 0, 0, 0)));
        logNameComboBox = new JComboBox();
        comboPanel.add(logNameComboBox, new CellConstraints(3, 1, 1, 1, CellConstraints.DEFAULT, CellConstraints.CENTER, new Insets(0, 0, 0, 0)));
    }

    public JComponent $$$getRootComponent$$$()
    {
        return rootPanel;
    }
}
