/*
 * Collects a training job version, service name, spec, instance count, auto-stop settings and an
 * environment string, then hands them to a DeployModelTask run by ProgressManager. Job and version
 * names come from the project's explorer tool window, and picking another job reloads the version
 * list through initVersion. onOK checks the name, the version and that no deployment is already
 * running for the project. It then calls ModelService.occupyResource, starts the task and closes
 * the dialog.
 */
package com.huawei.ui;

import static com.huawei.ui.EditCredentialDialog.addRow;

import com.huawei.instance.SingleInstance;
import com.huawei.instance.deploy.DeployToServiceConfiguration;
import com.huawei.instance.explorer.JobInfo;
import com.huawei.instance.explorer.JobVersionInfo;
import com.huawei.service.GeneralService;
import com.huawei.service.ModelService;
import com.huawei.task.DeployModelTask;
import com.huawei.util.ConfigUtil;
import com.intellij.openapi.progress.PerformInBackgroundOption;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.awt.event.ItemEvent;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.lang.StringUtils;

/**
 * Modal dialog that deploys a training job version as a real-time service in the background.
 */
public class DeployToServiceDialog extends JDialog {
    /**
     * Pattern handed to ConfigUtil.generateName for the default name; onOK itself only rejects an
     * empty name.
     */
    private static final String SERVICE_NAME_REG = "[A-Za-z0-9-_]{1,64}";

    private final Project project;

    private final ExplorerToolWindow explorer;

    private JComboBox jobComboBox = new JComboBox();

    private JComboBox versionComboBox = new JComboBox();

    private JTextField serviceNameTextField = new JTextField();

    private JComboBox specComboBox = new JComboBox();

    /**
     * Instances start at 1 and range from 1 to 128 in steps of 1, so the value is always an
     * Integer in that range.
     */
    private JSpinner instanceNumberSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 128, 1));

    private JCheckBox autoStopCheckBox = new JCheckBox("Stop the service automatically");

    /**
     * Hours range from 1 to 24. init disables this spinner until the auto-stop box is ticked, but
     * onOK stores its value either way.
     */
    private JSpinner autoStopHoursSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 24, 1));

    private JTextField envTextField = new JTextField();

    public DeployToServiceDialog(Project project) {
        this.project = project;
        this.explorer = SingleInstance.getInstance().getExplorerWindow(project);
        JPanel form = new JPanel(new GridLayoutManager(8, 2, new Insets(0, 0, 0, 0), -1, -1));
        addRow(form, 0, "Training Job:", jobComboBox);
        addRow(form, 1, "Version:", versionComboBox);
        addRow(form, 2, "Service Name:", serviceNameTextField);
        addRow(form, 3, "Specifications:", specComboBox);
        addRow(form, 4, "Instances:", instanceNumberSpinner);
        addRow(form, 5, "Auto Stop:", autoStopCheckBox);
        addRow(form, 6, "Auto Stop Hours:", autoStopHoursSpinner);
        addRow(form, 7, "Environment:", envTextField);
        EditCredentialDialog.setupDialog(this, form, e -> onOK());
        // init runs after setupDialog, so the fields are filled inside the finished layout;
        // showing the dialog is left to the caller.
        init();
    }

    private void init() {
        // The job or version selected in the explorer tree comes first.
        String selectedJob = null;
        String selectedVersion = null;
        DefaultMutableTreeNode node =
                (DefaultMutableTreeNode) explorer.getTrainingJobsTree().getLastSelectedPathComponent();
        // No selection, or a node holding something other than a job or version, leaves both names
        // null, and every job is listed in explorer order.
        Object userObject = node == null ? null : node.getUserObject();
        if (userObject instanceof JobVersionInfo) {
            selectedJob = ((JobVersionInfo) userObject).getJobName();
            selectedVersion = ((JobVersionInfo) userObject).getVersionName();
        } else if (userObject instanceof JobInfo) {
            selectedJob = ((JobInfo) userObject).getJobName();
        }
        if (selectedJob != null) {
            jobComboBox.addItem(selectedJob);
        }
        for (JobInfo jobInfo : explorer.getOrderJobInfoList()) {
            // Skips the selected job so it is not listed twice; with no selection, equals against
            // null is false and all jobs are added.
            if (!jobInfo.getJobName().equals(selectedJob)) {
                jobComboBox.addItem(jobInfo.getJobName());
            }
        }
        // Called directly because the first addItem above selected a job before the listener below
        // existed, so no event would load its versions.
        initVersion();
        if (selectedVersion != null) {
            // If the version name is not in the list, a non-editable combo box keeps its current
            // selection, the first version.
            versionComboBox.setSelectedItem(selectedVersion);
        }
        jobComboBox.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                initVersion();
            }
        });

        serviceNameTextField.setText(ConfigUtil.generateName("service-", project.getName(), SERVICE_NAME_REG));
        // Spec names appear in the key order of GeneralService.deduceSpec, and the first becomes
        // the default.
        for (String specName : GeneralService.deduceSpec.keySet()) {
            specComboBox.addItem(specName);
        }
        autoStopHoursSpinner.setEnabled(false);
        autoStopCheckBox.addItemListener(e -> autoStopHoursSpinner.setEnabled(autoStopCheckBox.isSelected()));
        envTextField.setToolTipText("key1=value1;key2=value2");
    }

    private void initVersion() {
        // Cleared first so versions of the previous job never remain; with no job selected the
        // list stays empty.
        versionComboBox.removeAllItems();
        String jobName = (String) jobComboBox.getSelectedItem();
        if (jobName == null) {
            return;
        }
        for (JobVersionInfo version : explorer.getJobVersionList(jobName)) {
            versionComboBox.addItem(version.getVersionName());
        }
    }

    private void onOK() {
        String serviceName = serviceNameTextField.getText().trim();
        if (serviceName.isEmpty()) {
            GeneralService.showErrorDialog("Service Name can not be empty.");
            return;
        }
        // No version name selected, or no match from the explorer, ends in the same error below.
        JobVersionInfo version = versionComboBox.getSelectedItem() == null ? null
                : explorer.getJobSelectedVersion((String) jobComboBox.getSelectedItem(),
                        (String) versionComboBox.getSelectedItem());
        if (version == null) {
            GeneralService.showErrorDialog("Please choose a training job version.");
            return;
        }
        String env = envTextField.getText().trim();
        // Checked only after the name and version pass; every early return keeps the dialog open.
        if (SingleInstance.getInstance().isDeploying(project)) {
            GeneralService.showErrorDialog("A deployment is running, please wait until it finishes.");
            return;
        }

        DeployToServiceConfiguration configuration = new DeployToServiceConfiguration();
        configuration.setJobVersionInfo(version);
        configuration.setServiceName(serviceName);
        configuration.setSpecName((String) specComboBox.getSelectedItem());
        configuration.setInstanceNumber((Integer) instanceNumberSpinner.getValue());
        configuration.setAutoStop(autoStopCheckBox.isSelected());
        // Stored as text, e.g. a spinner value of 3 becomes "3".
        configuration.setAutoStopHours(String.valueOf(autoStopHoursSpinner.getValue()));
        configuration.setEnv(env);

        // DeployModelTask.onFinished releases the mark.
        ModelService.occupyResource(project);
        ProgressManager.getInstance().run(new DeployModelTask(SingleInstance.getInstance().getMAEventLogWindow(project),
                project, "Deploy to Service", false, PerformInBackgroundOption.ALWAYS_BACKGROUND, configuration));
        // Closes at once; the task goes on in the background and reports through the event log
        // window passed to it.
        dispose();
    }
}
