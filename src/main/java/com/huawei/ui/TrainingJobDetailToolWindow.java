/*
 * Shows a read-only, plain-text summary of one training job version in a Swing panel. The
 * constructor builds the component tree, then matches the panel background to the text area, then
 * writes one "Label: value" line per job field into the text area. Formatting of durations, specs,
 * status and parameters is handed to ConfigUtil, ResourceService and TrainingJobStatus. Missing
 * values are shown as "--".
 */
package com.huawei.ui;

import com.huawei.instance.explorer.JobVersionInfo;
import com.huawei.instance.train.TrainingJobStatus;
import com.huawei.service.ResourceService;
import com.huawei.util.ConfigUtil;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Color;
import java.awt.Container;
import java.awt.Insets;
import java.text.SimpleDateFormat;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class TrainingJobDetailToolWindow {
    /**
     * Placeholder for fields with no value: a zero timestamp, a null or empty parameter list, or
     * an empty log path.
     */
    private static final String DEFAULT = "--";
    private JPanel contentPanel;
    /**
     * Not set by the constructor; stays null until setDisplayName is called.
     */
    private String displayName;
    private JTextArea configTextArea;
    private JobVersionInfo jobVersionInfo;

    public TrainingJobDetailToolWindow(JobVersionInfo jobVersionInfo) {
        this.jobVersionInfo = jobVersionInfo;
        // Must run first: it creates contentPanel and configTextArea, which the next two calls
        // dereference and would fail on while they are null.
        $$$setupUI$$$();
        initAppearance();
        fillContent();
    }

    private void initAppearance() {
        // Copies the text area's background onto the root panel so the empty side columns blend
        // with the text.
        Color background = configTextArea.getBackground();
        contentPanel.setBackground(background);
    }

    private void fillContent() {
        fillConfig();
    }

    private void fillConfig() {
        // Builds the whole text in memory, starting with an empty line, and appends it in one
        // call. The append adds to whatever the area already holds, so a second call would
        // duplicate every line.
        StringBuilder sb = new StringBuilder();
        String newLine = "\n";
        sb.append(newLine);

        sb.append("Name: ").append(jobVersionInfo.getJobName() + " | " + jobVersionInfo.getResourceId()).append(newLine);
        sb.append("Status: ").append(TrainingJobStatus.getDescByCode(jobVersionInfo.getStatus())).append(newLine);
        sb.append("Version: ").append(jobVersionInfo.getVersionName()).append(newLine);
        sb.append("Create Time: ").append(dateFormat(jobVersionInfo.getCreateTime())).append(newLine);
        sb.append("Start Time: ").append(dateFormat(jobVersionInfo.getStartTime())).append(newLine);
        sb.append("Duration: ").append(ConfigUtil.convertToTime(jobVersionInfo.getDuration())).append(newLine);
        sb.append("Training Instance Type: ");
        sb.append(ResourceService
                .getSpecDescription(jobVersionInfo.getEngineId(), jobVersionInfo.getSpecId()))
                .append(newLine);
        sb.append("Training Instance Number: ").append(jobVersionInfo.getWorkerServerNum()).append(newLine);
        sb.append("AI Engine: ").append(jobVersionInfo.getEngineName()).append(" | ").append(jobVersionInfo.getEngineVersion()).append(newLine);
        // Code directory and boot file lines appear only together, and only when a code directory
        // is set; a boot path alone is not shown.
        if (StringUtils.isNotEmpty(jobVersionInfo.getCodeDirOnObs())) {
            sb.append("Code Directory: ").append(jobVersionInfo.getCodeDirOnObs()).append(newLine);
            sb.append("Boot File Path: ").append(jobVersionInfo.getBootFilePathOnObs()).append(newLine);
        }
        sb.append("Data Path: ").append(jobVersionInfo.getDataDirOnObs()).append(newLine);
        // A null or empty list shows "--"; a non-empty list whose entries all have a blank label
        // or value shows an empty string instead, since the converter skips those entries.
        String parameters = CollectionUtils.isEmpty(jobVersionInfo.getParameter()) ? DEFAULT : ConfigUtil.convertListParameterToString(jobVersionInfo.getParameter());
        sb.append("Running Parameters: ").append(parameters).append(newLine);
        sb.append("Training Output Path: ").append(jobVersionInfo.getTrainOutputDirOnObs()).append(newLine);
        String logPath = StringUtils.isEmpty(jobVersionInfo.getTrainLogDirOnObs()) ? DEFAULT : jobVersionInfo.getTrainLogDirOnObs();
        sb.append("Training Log Path: ").append(logPath).append(newLine);
        configTextArea.append(sb.toString());
    }

    public JPanel getContentPanel() {
        return contentPanel;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Zero is treated as an unset time and gives "--". Any other value is read as epoch
     * milliseconds and formatted in the JVM default time zone. A new formatter is made on each
     * call because SimpleDateFormat keeps mutable state.
     */
    private String dateFormat(long timeStamp) {
        if (timeStamp == 0) {
            return DEFAULT;
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        return simpleDateFormat.format(timeStamp);
    }

    /**
     * The root grid holds two empty panels in columns 0 and 1, and a scroll pane wrapping the
     * read-only text area in column 2.
     */
    private void $$$setupUI$$$() {
        JPanel panel = new JPanel();
        contentPanel = panel;
        // One row, three columns. Only the scroll pane in column 2 wants to grow, so it takes the
        // spare width while the two empty panels stay minimal.
        panel.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
        Container firstPanel = new JPanel();
        firstPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel.add(firstPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        Container secondPanel = new JPanel();
        secondPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel.add(secondPanel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        JScrollPane pane = new JScrollPane();
        panel.add(pane, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW
                        | GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW
                        | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        // An empty base border with a null title, so no frame or caption is drawn around the
        // scroll pane.
        pane.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), null,
                TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        JTextArea area = new JTextArea();
        configTextArea = area;
        area.setEditable(false);
        area.setWrapStyleWord(true);
        pane.setViewportView(area);
    }

    /**
     * Returns the same root panel as getContentPanel.
     */
    public JComponent $$$getRootComponent$$$() {
        return contentPanel;
    }
}
