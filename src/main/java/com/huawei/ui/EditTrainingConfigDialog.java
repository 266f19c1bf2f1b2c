/*
 * A modal Swing dialog for editing the training job settings of the current project, then either
 * saving them or saving them and starting the run. The constructor builds the widgets in setupUI
 * and fills them in init, using the engine and spec catalog and any configuration already stored
 * under the project name. Only after that does it attach the listeners, so the filling does not
 * set off the combo-box cascades or the job-name tracking. Later, picking an engine name refills
 * the versions, picking a version refills the specs, and picking a spec resets the node-count
 * range and the queue label. Both apply buttons validate the fields and write them into a
 * TrainingJob held in the shared SingleInstance map. They then persist that map.
 */
package com.huawei.ui;

import com.huawei.action.TrainingAction;
import com.huawei.instance.SingleInstance;
import com.huawei.instance.train.Config;
import com.huawei.instance.train.Engine;
import com.huawei.instance.train.Parameter;
import com.huawei.instance.train.Spec;
import com.huawei.instance.train.TrainingJob;
import com.huawei.instance.train.TrainingJobConfiguration;
import com.huawei.service.ResourceService;
import com.huawei.util.ConfigUtil;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.ui.DocumentAdapter;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class EditTrainingConfigDialog extends JDialog {
    /**
     * Pattern.matches needs the whole job name to match, so the name must be 1 to 64 characters
     * from this class; an empty name fails.
     */
    private static final String JOB_NAME_REG = "[A-Za-z0-9-_]{1,64}";

    /**
     * The negated class also accepts line breaks, so a multi-line description passes. An empty
     * description passes because the count may be zero.
     */
    private static final String JOB_DESC_REG = "[^!<>=&\"']{0,256}";

    /**
     * Accepts zero or more "key=value;" groups followed by an optional last "key=value" with no
     * semicolon. Keys and values may not contain '=' or ';'. For example, "lr=0.01;epochs=10" and
     * "a=b;" match, while "a=b=c" and "=v" do not. The empty string matches too, so running
     * parameters are optional.
     */
    private static final String PARAMETER_REG = "(([^=;]+)=([^=;]+);)*(([^=;]+)=([^=;]+))?";

    private final Project project;

    private final Module module;

    private final AnActionEvent event;

    /**
     * Maps each engine name to its versions. Each Engine carries a version string, an id and its
     * own list of specs. It is filled once by initEngineName and read by the version, spec and
     * engine-id lookups.
     */
    private Map<String, List<Engine>> engineMap;

    /**
     * Holds the specs of the currently selected engine version, in the same order as the spec
     * combo box. getMaxNumBySpecDesc and getSpecId search it by description. It starts empty, so
     * both of them fall back to their defaults until a non-empty list is loaded.
     */
    private List<Spec> specList = new ArrayList<>();

    /**
     * Holds queueing-job counts keyed by spec description. It is fetched once per dialog by
     * initQueue and may be null or empty, which blanks the queue label.
     */
    private Map<String, Integer> queueJobCounts;

    /**
     * Becomes true when the job name text differs from oldJobName. saveTrainingJobConfiguration
     * then builds a fresh job instead of changing the stored one.
     */
    private boolean jobNameChanged;

    /**
     * Holds the job name that was restored from the stored configuration, or "" when the project
     * has none yet. It is the baseline that the job-name listener compares against.
     */
    private String oldJobName;

    private JPanel contentPane;

    private JButton buttonOK;

    private JButton buttonCancel;

    private JComboBox trainingInstanceTypeComboBox;

    private JComboBox aiEngineNameComboBox;

    private JComboBox aiEngineVersionComboBox;

    private JTextField jobNameTextField;

    private JTextField dataPathOnObsTextField;

    private JTextField obsPathTextField;

    private JButton buttonApply;

    private TextFieldWithBrowseButton codeDirectoryTextFieldWithBrowseButton;

    private JTextArea runningParametersTextArea;

    private TextFieldWithBrowseButton bootFilePathTextFieldWithBrowseButton;

    private JSpinner trainingInstNumberSpinner;

    private JLabel jobNameLabel;

    private JLabel jobDescriptionLabel;

    private JLabel obsBucketLabel;

    private JLabel dataPathOnObsLabel;

    private JLabel runningParametersLabel;

    private JLabel codeDirectoryLabel;

    private JLabel bootFileLabel;

    private JTextArea jobDescTextArea;

    private JLabel queueNumLabel;

    /**
     * The order of steps matters here. The widgets must exist before init fills them, and the
     * listeners are attached after init. That way the restored selections and texts do not trigger
     * the version and spec cascades, the default code-folder logic or the jobNameChanged flag.
     */
    public EditTrainingConfigDialog(AnActionEvent e) {
        this.event = e;
        this.project = e.getProject();
        this.module = SingleInstance.getInstance().getCurrentModule(e);
        setupUI();
        setContentPane(contentPane);
        setModal(true);
        getRootPane().setDefaultButton(buttonOK);

        // init runs the engine and spec setup before restoring saved values, so the combo boxes
        // already hold the catalog items that the restored selections refer to.
        init();

        addComboBoxListener();
        addFileChooserListener();
        addButtonListener();

        addJobNameListener();
    }

    private void init() {
        initRoma();

        initEngineAndSpec();
        restoreTrainingJobConfiguration();
        setToolTip();
    }

    /**
     * The label texts chosen here are reused later. With the trailing colon removed, they appear
     * in the validation messages and are stored in the saved Config.
     */
    private void initRoma() {
        if (SingleInstance.getInstance().getCredential().isRoma()) {
            obsBucketLabel.setText("S3 Path:");
            dataPathOnObsLabel.setText("Data Path in S3:");
        } else {
            obsBucketLabel.setText("OBS Path:");
            dataPathOnObsLabel.setText("Data Path in OBS:");
        }
    }

    /**
     * The hints repeat the rules that checkInputParameters enforces with JOB_NAME_REG,
     * JOB_DESC_REG and PARAMETER_REG.
     */
    private void setToolTip() {
        jobNameTextField.setToolTipText("1 to 64 characters of letters, digits, hyphens(-) and underscores(_)");
        jobDescTextArea.setToolTipText("0 to 256 characters, and '!<>=&\" are not allowed");
        obsPathTextField.setToolTipText("An existed path to save output model and log. For example: modelarts_bucket");
        dataPathOnObsTextField.setToolTipText(
                "The training data directory path. For example: /modelarts_bucket/training_data/");
        runningParametersTextArea.setToolTipText("key1=value1;key2=value2");
    }

    /**
     * The stored configuration is looked up by project name. When one exists, every field is
     * filled from it and the name field takes its stored editability. Otherwise a name is
     * generated from the project name and the other fields keep their defaults.
     */
    private void restoreTrainingJobConfiguration() {
        Map<String, TrainingJob> trainingJobMap = SingleInstance.getInstance().getTrainingJobMap();

        String currentProjectName = project.getName();

        if (trainingJobMap != null && trainingJobMap.containsKey(currentProjectName)) {
            TrainingJob restoredJob = trainingJobMap.get(currentProjectName);
            TrainingJobConfiguration restoredTrainingJobConfiguration = restoredJob.getConfiguration();
            jobNameTextField.setText(restoredTrainingJobConfiguration.getJobName());
            // The stored name becomes the baseline for jobNameChanged. Because the document
            // listener is attached after init, the setText above does not fire it, and the flag
            // stays false until the user edits the name.
            oldJobName = restoredTrainingJobConfiguration.getJobName();
            jobNameTextField.setEditable(restoredTrainingJobConfiguration.isJobNameCanEdit());
            jobDescTextArea.setText(restoredTrainingJobConfiguration.getJobDescription());

            Config restoredConfig = restoredTrainingJobConfiguration.getConfig();

            // This runs before the spinner is set because restoreEnginesAndSpec ends in
            // updateAfterInstanceChanged, which resets the spinner to 1. Setting the stored worker
            // count afterwards keeps it from being overwritten.
            restoreEnginesAndSpec(restoredConfig);

            trainingInstNumberSpinner.setValue(restoredConfig.getWorkerServerNum());

            obsPathTextField.setText(restoredConfig.getObsPath());
            dataPathOnObsTextField.setText(restoredConfig.getDataDirOnObs());

            codeDirectoryTextFieldWithBrowseButton.setText(restoredConfig.getCodeDirectoryLocal());
            // The boot file is set after the code directory. The boot-file listener that derives a
            // default code folder is not attached yet, so the restored code directory stays as it
            // was saved.
            bootFilePathTextFieldWithBrowseButton.setText(restoredConfig.getBootFilePathLocal());

            List<Parameter> parameters = restoredConfig.getParameterList();
            // The stored parameter list is turned back into the "key=value;..." text that
            // PARAMETER_REG validates and that convertStringToListParameter parses again on save.
            runningParametersTextArea.setText(ConfigUtil.convertListParameterToString(parameters));
        } else {
            // The generated name is passed JOB_NAME_REG, so a name built from the "MA-" prefix and
            // the project name can be checked against the same rule the validation uses.
            String jobName = ConfigUtil.generateName("MA-", currentProjectName, JOB_NAME_REG);
            jobNameTextField.setText(jobName);
            jobNameTextField.setEditable(true);
            // An empty baseline means that any edit to the generated name sets jobNameChanged. A
            // new job is created in that case anyway, because the project has no stored entry.
            oldJobName = "";
        }
    }

    /**
     * The combo-box listeners are not attached yet, so each selection is followed by an explicit
     * refill of the next level: name, then versions, then specs, then the spinner range and queue
     * label. If a stored name, version or spec is no longer among the items, setSelectedItem
     * leaves the current selection in place.
     */
    private void restoreEnginesAndSpec(Config restoredConfig) {
        aiEngineNameComboBox.setSelectedItem(restoredConfig.getEngineName());
        initEngineVersion();

        aiEngineVersionComboBox.setSelectedItem(restoredConfig.getEngineVersion());
        initSpec();

        trainingInstanceTypeComboBox.setSelectedItem(restoredConfig.getSpecDesc());
        updateAfterInstanceChanged();
    }

    /**
     * This sets up the default state for the dialog. It selects the last engine name, loads that
     * engine's versions, loads the specs of whichever version the combo box now shows, fetches the
     * queue counts and applies the first spec's limits.
     */
    private void initEngineAndSpec() {
        initEngineName();
        initEngineVersion();
        initSpec();
        initQueue();
        updateAfterInstanceChanged();
    }

    /**
     * The names are added in the map's own iteration order, and the last one added is selected.
     * When the map has no keys the combo box stays empty, and the later lookups see no selected
     * name.
     */
    private void initEngineName() {
        engineMap = ResourceService.getEngineMap();

        if (CollectionUtils.isEmpty(engineMap.keySet())) {
            return;
        }

        for (String engineName : engineMap.keySet()) {
            aiEngineNameComboBox.addItem(engineName);
        }

        // No item listener is attached yet, so this selection does not refill the versions.
        // initEngineAndSpec calls initEngineVersion next for that reason.
        aiEngineNameComboBox.setSelectedIndex(aiEngineNameComboBox.getItemCount() - 1);
    }

    /**
     * This looks up the engines for the selected name and lists their version strings. If the name
     * has no engines, the method returns before clearing, so the version combo box keeps its
     * previous items.
     */
    private void initEngineVersion() {
        List<Engine> engines = engineMap.get(aiEngineNameComboBox.getSelectedItem());

        if (CollectionUtils.isEmpty(engines)) {
            return;
        }

        // Adding to an emptied combo box selects its first item. Once the listeners exist, that
        // selection fires SELECTED on the version box and so continues the cascade into initSpec.
        aiEngineVersionComboBox.removeAllItems();

        for (Engine engine : engines) {
            aiEngineVersionComboBox.addItem(engine.getEngineVersion());
        }
    }

    /**
     * The spec list comes from the first engine of the selected name whose version string equals
     * the selected version. If no version matches, nothing is loaded and the spec combo box keeps
     * its old items.
     */
    private void initSpec() {
        String aiEngineName = (String) aiEngineNameComboBox.getSelectedItem();
        String aiEngineVersion = (String) aiEngineVersionComboBox.getSelectedItem();

        // With no engines the combo boxes are empty and there are no specs to list.
        if (!engineMap.containsKey(aiEngineName)) {
            return;
        }

        for (Engine engine : engineMap.get(aiEngineName)) {
            if (StringUtils.equals(engine.getEngineVersion(), aiEngineVersion)) {
                initSpec(engine.getSpecList());
                break;
            }
        }
    }

    /**
     * An empty or null list returns early, so specList and the spec combo box both keep the
     * previous version's specs rather than going blank.
     */
    private void initSpec(List<Spec> specList) {
        if (CollectionUtils.isEmpty(specList)) {
            return;
        }

        // specList is replaced before the combo box is refilled because the first addItem fires
        // the spec listener. That listener's updateAfterInstanceChanged searches specList, so it
        // must already hold the new specs.
        this.specList = specList;

        trainingInstanceTypeComboBox.removeAllItems();

        for (Spec spec : specList) {
            trainingInstanceTypeComboBox.addItem(spec.getDescription());
        }
    }

    private void initQueue() {
        queueJobCounts = ResourceService.getQueueJobCounts();
    }

    /**
     * The three listeners form a chain. The engine name refills the versions, whose automatic
     * first selection refills the specs, whose automatic first selection updates the spinner and
     * queue label. Only SELECTED events are handled, so the DESELECTED event that each change also
     * fires does no extra work.
     */
    private void addComboBoxListener() {
        aiEngineNameComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    initEngineVersion();
                }
            }
        });

        aiEngineVersionComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    initSpec();
                }
            }
        });

        trainingInstanceTypeComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    updateAfterInstanceChanged();
                }
            }
        });
    }

    /**
     * Both steps read the selected spec description. They run whenever the spec changes, and they
     * also run explicitly after any programmatic fill made before the listeners exist.
     */
    private void updateAfterInstanceChanged() {
        setSpecNum();
        setQueueJobCounts();
    }

    /**
     * This gives the spinner the range 1 to the spec's maxNum and resets the value to 1 on every
     * spec change. For example, a spec with maxNum 4 gives the range 1..4 with the value 1. An
     * unknown spec gets maxNum 1 from getMaxNumBySpecDesc, which pins the spinner at 1.
     */
    private void setSpecNum() {
        String specDesc = (String) trainingInstanceTypeComboBox.getSelectedItem();
        int maxNum = getMaxNumBySpecDesc(specDesc);

        // The cast holds because a JSpinner created with no arguments uses a SpinnerNumberModel.
        SpinnerNumberModel spinnerNumberModel = (SpinnerNumberModel) trainingInstNumberSpinner.getModel();
        spinnerNumberModel.setMaximum(maxNum);
        spinnerNumberModel.setMinimum(1);
        spinnerNumberModel.setValue(1);
    }

    /**
     * This is a linear search of specList by description. It returns 1 when the description is
     * null or matches no spec, so the spinner always allows at least one node.
     */
    private int getMaxNumBySpecDesc(String specDesc) {
        for (Spec spec : specList) {
            if (StringUtils.equals(specDesc, spec.getDescription())) {
                return spec.getMaxNum();
            }
        }
        return 1;
    }

    private void setQueueJobCounts() {
        if (queueJobCounts == null || queueJobCounts.isEmpty()) {
            queueNumLabel.setText("");
            return;
        }

        String specDesc = (String) trainingInstanceTypeComboBox.getSelectedItem();
        // The counts are looked up by spec description, the same text shown in the spec combo box.
        // A spec without a count, or no spec at all, blanks the label too.
        Integer count = queueJobCounts.get(specDesc);

        // For example, a count of 3 for the selected description shows "Queueing Jobs:  3" with
        // two spaces after the colon.
        queueNumLabel.setText(count == null ? "" : "Queueing Jobs:  " + count);
    }

    /**
     * The flag is recomputed on every edit, so it compares the current text with the baseline, not
     * with the previous keystroke. Typing a change and then undoing it back to oldJobName sets the
     * flag to false again.
     */
    private void addJobNameListener() {
        jobNameTextField.getDocument().addDocumentListener(new DocumentAdapter() {
            @Override
            protected void textChanged(@NotNull DocumentEvent e) {
                jobNameChanged =
                        !StringUtils.equals(oldJobName, jobNameTextField.getText());
            }
        });
    }

    /**
     * Both browse buttons use the field's label, with its trailing colon removed, as the chooser
     * title. The boot-file chooser accepts a single .py file and the code chooser a single folder.
     * Both text fields are set non-editable in setupUI, so their text changes through these
     * choosers or through a restore.
     */
    private void addFileChooserListener() {
        bootFilePathTextFieldWithBrowseButton.addBrowseFolderListener(
                bootFileLabel.getText().substring(0, bootFileLabel.getText().length() - 1),
                "Select the python startup script.", project,
                FileChooserDescriptorFactory.createSingleFileDescriptor("py"));
        // Each time the boot file path changes after construction, a default code directory is
        // derived from it, but only when the path lies under the module directory.
        bootFilePathTextFieldWithBrowseButton.getTextField().getDocument().addDocumentListener(new DocumentAdapter() {
            @Override
            protected void textChanged(@NotNull DocumentEvent e) {
                if (bootFileValid()) {
                    setDefaultCodeDir();
                }
            }

            // This is a plain string-prefix test on the trimmed path. A blank boot file or an
            // empty module directory makes it false, so no code directory is derived.
            private boolean bootFileValid() {
                String bootFile = bootFilePathTextFieldWithBrowseButton.getText();
                String moduleDir = ConfigUtil.getModuleDir(getModule());
                return StringUtils.isNotEmpty(bootFile) && StringUtils.isNotEmpty(moduleDir)
                        && bootFile.trim().startsWith(moduleDir);
            }

            // ConfigUtil.getCodeFolder receives the canonical path of the directory two levels
            // above the module file, along with the untrimmed boot file text. An IOException from
            // the canonical path is printed and leaves the code directory unchanged.
            private void setDefaultCodeDir() {
                String codeDir;
                try {
                    codeDir = ConfigUtil
                            .getCodeFolder(getModule().getModuleFile().getParent().getParent().getCanonicalPath(),
                                    bootFilePathTextFieldWithBrowseButton.getText());
                } catch (IOException ex) {
                    ex.printStackTrace();
                    System.out.println("error occurred when call ObsService.getCodeFolder.");
                    return;
                }

                // A blank result also leaves the current code directory alone, so a folder the
                // user picked earlier is not erased.
                if (StringUtils.isBlank(codeDir)) {
                    return;
                }

                codeDirectoryTextFieldWithBrowseButton.setText(codeDir);
            }
        });
        codeDirectoryTextFieldWithBrowseButton.addBrowseFolderListener(
            codeDirectoryLabel.getText().substring(0, codeDirectoryLabel.getText().length() - 1),
            "Select the training code directory",
            project,
            FileChooserDescriptorFactory.createSingleFolderDescriptor());
    }

    /**
     * Closing the window and pressing Escape both go through onCancel. The default close operation
     * is switched off so that closing is handled only by the window listener.
     */
    private void addButtonListener() {
        buttonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onOK();
            }
        });

        buttonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onCancel();
            }
        });

        buttonApply.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onApply();
            }
        });

        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                onCancel();
            }
        });

        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets Escape cancel from whichever field has focus
        // inside the content pane.
        contentPane.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onCancel();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    /**
     * This is the "Apply and Run" button, which is also the root pane's default button, so
     * pressing Enter triggers it. It stops at the first validation error, which keeps the dialog
     * open. Otherwise it saves, starts the training action with the original event and closes the
     * dialog.
     */
    private void onOK() {
        if (!checkInputParameters()) {
            return;
        }

        saveTrainingJobConfiguration();
        TrainingAction.getStart(event);
        dispose();
    }

    /**
     * This saves without starting a run. The dialog is closed only after both validation and
     * saving succeed.
     */
    private void onApply() {
        if (!checkInputParameters()) {
            return;
        }

        if (!saveTrainingJobConfiguration()) {
            return;
        }

        dispose();
    }

    /**
     * The checks run in a fixed order, and the first failing check shows an error dialog and
     * returns false. So the user sees one message at a time, in the order name, description,
     * output path, data path, boot file, code directory, then parameters. Each message starts with
     * the field's label text with its last character, the colon, removed.
     */
    private boolean checkInputParameters() {
        if (!Pattern.matches(JOB_NAME_REG, jobNameTextField.getText())) {
            JOptionPane.showMessageDialog(null,
                    jobNameLabel.getText().substring(0, jobNameLabel.getText().length() - 1) +
                            " must be 1 to 64 characters of letters, digits, hyphens(-) and underscores(_).", "Error",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // The description is matched untrimmed here but trimmed when saved, so leading or trailing
        // spaces count toward the 256-character limit.
        if (!Pattern.matches(JOB_DESC_REG, jobDescTextArea.getText())) {
            JOptionPane.showMessageDialog(null,
                    jobDescriptionLabel.getText().substring(0, jobDescriptionLabel.getText().length() - 1) +
                            " must be 0 to 256 characters, and '!<>=&\" are not allowed.", "Error",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }

        if (StringUtils.isBlank(obsPathTextField.getText())) {
            JOptionPane.showMessageDialog(null,
                    obsBucketLabel.getText().substring(0, obsBucketLabel.getText().length() - 1) +
                            " can not be empty.", "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        String obsPath = obsPathTextField.getText().trim();
        // StringUtils.split drops the empty pieces between slashes, so a trimmed path made only of
        // slashes, such as "/" or "///", gives an empty array and fails. For example,
        // "/modelarts_bucket/" splits to ["modelarts_bucket"] and passes, and so does a bare
        // "bucket".
        String[] obsPathArray = StringUtils.split(obsPath, '/');
        if (obsPathArray == null || obsPathArray.length == 0) {
            JOptionPane.showMessageDialog(null,
                    obsBucketLabel.getText().substring(0, obsBucketLabel.getText().length() - 1) +
                            " should be in the format /your_bucket/ or /your_bucket/your_dir/ .", "Error",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }

        if (StringUtils.isBlank(dataPathOnObsTextField.getText())) {
            JOptionPane.showMessageDialog(null,
                    dataPathOnObsLabel.getText().substring(0, dataPathOnObsLabel.getText().length() - 1) +
                            " can not be empty.", "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // The data path gets the same split test as the output path. Only the absence of any
        // non-slash segment is rejected.
        String dataDirOnObs = dataPathOnObsTextField.getText().trim();
        String[] dataPathArray = StringUtils.split(dataDirOnObs, '/');
        if (dataPathArray == null || dataPathArray.length == 0) {
            JOptionPane.showMessageDialog(null,
                    dataPathOnObsLabel.getText().substring(0, dataPathOnObsLabel.getText().length() - 1) +
                            " should be in the format /your_bucket/your_code_dir/ .", "Error",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }

        if (StringUtils.isBlank(bootFilePathTextFieldWithBrowseButton.getText())) {
            JOptionPane.showMessageDialog(null,
                    bootFileLabel.getText().substring(0, bootFileLabel.getText().length() - 1) +
                            " can not be empty.", "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        if (StringUtils.isBlank(codeDirectoryTextFieldWithBrowseButton.getText())) {
            JOptionPane.showMessageDialog(null,
                    codeDirectoryLabel.getText().substring(0, codeDirectoryLabel.getText().length() - 1) +
                            " can not be empty.", "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // The module directory comes from getModule, which may query the current module again if
        // none was found at construction. An empty module directory fails both of the following
        // checks.
        String moduleDir = ConfigUtil.getModuleDir(getModule());
        String codeDir = codeDirectoryTextFieldWithBrowseButton.getText().trim();
        String bootFile = bootFilePathTextFieldWithBrowseButton.getText().trim();

        // These are string-prefix checks on the trimmed values. For example, with module
        // "/home/u/proj", code directory "/home/u/proj/train" and boot file
        // "/home/u/proj/train/main.py", all three containment checks pass.
        if ("".equals(moduleDir) || !bootFile.startsWith(moduleDir)) {
            JOptionPane.showMessageDialog(null,
                    bootFileLabel.getText().substring(0, bootFileLabel.getText().length() - 1) +
                            " must in the project directory " + moduleDir + ".", "Error",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }

        if ("".equals(moduleDir) || !codeDir.startsWith(moduleDir)) {
            JOptionPane.showMessageDialog(null,
                    codeDirectoryLabel.getText().substring(0, codeDirectoryLabel.getText().length() - 1) +
                            " must in the project directory " + moduleDir + ".", "Error",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // This makes sure the boot file lies under the chosen code directory, again using a plain
        // string-prefix comparison.
        if (!bootFile.startsWith(codeDir)) {
            JOptionPane.showMessageDialog(null,
                    codeDirectoryLabel.getText().substring(0, codeDirectoryLabel.getText().length() - 1) +
                            " must contains the boot file " + bootFile + ".", "Error",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // The trimmed text is checked here, and saveTrainingJobConfiguration parses the same
        // trimmed text, so the saved list matches what passed validation.
        if (!Pattern.matches(PARAMETER_REG, runningParametersTextArea.getText().trim())) {
            JOptionPane.showMessageDialog(null,
                    runningParametersLabel.getText().substring(0, runningParametersLabel.getText().length() - 1) +
                            " must in the format key1=value1;key2=value2 etc.", "Error",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }

        return true;
    }

    /**
     * This either builds a new TrainingJob or updates the one stored for the project in place. It
     * then registers the job with SingleInstance and persists the whole map. On every path shown
     * here it returns true.
     */
    private boolean saveTrainingJobConfiguration() {
        TrainingJob trainingJob;
        TrainingJobConfiguration trainingJobConfiguration;
        Config config;

        Map<String, TrainingJob> trainingJobMap = SingleInstance.getInstance().getTrainingJobMap();

        String currentProjectName = project.getName();

        // A new job is created when there is no map, when the project has no entry, or when the
        // user changed the job name. Renaming therefore replaces the stored job for this project
        // with a fresh one instead of renaming it.
        boolean newJob = trainingJobMap == null || !trainingJobMap.containsKey(currentProjectName)
                || jobNameChanged;

        if (newJob) {
            trainingJob = new TrainingJob();
            // A new job always starts at version "V0001". A job that is updated in place keeps
            // whatever version it already had.
            trainingJob.setVersionName("V0001");
            trainingJob.setProjectName(currentProjectName);
            trainingJobConfiguration = new TrainingJobConfiguration();
            trainingJob.setConfiguration(trainingJobConfiguration);
            config = new Config();
            trainingJobConfiguration.setConfig(config);
        } else {
            // The stored objects are changed directly, so the values below overwrite the previous
            // configuration in the shared map even before setJob is called.
            trainingJob = trainingJobMap.get(project.getName());
            trainingJobConfiguration = trainingJob.getConfiguration();
            config = trainingJobConfiguration.getConfig();
        }

        // The job name is stored exactly as typed, while the description and paths are trimmed.
        // The local code and boot paths are also stored untrimmed.
        trainingJobConfiguration.setJobName(jobNameTextField.getText());
        trainingJobConfiguration.setJobDescription(jobDescTextArea.getText().trim());

        config.setEngineName((String) aiEngineNameComboBox.getSelectedItem());
        config.setEngineVersion((String) aiEngineVersionComboBox.getSelectedItem());

        // The ids are resolved from the current selections. getEngineId searches engineMap by name
        // and version, and getSpecId searches specList by description. Both fall back to 0 when
        // nothing matches.
        config.setEngineId(getEngineId());

        config.setSpecDesc((String) trainingInstanceTypeComboBox.getSelectedItem());
        config.setSpecId(getSpecId());
        // The spinner value is an Integer because its model is a SpinnerNumberModel that
        // setSpecNum fills with Integer values.
        config.setWorkerServerNum((Integer) trainingInstNumberSpinner.getValue());

        config.setCodeDirectoryLocal(codeDirectoryTextFieldWithBrowseButton.getText());
        config.setBootFilePathLocal(bootFilePathTextFieldWithBrowseButton.getText());

        config.setObsPath(obsPathTextField.getText().trim());
        config.setDataDirOnObs(dataPathOnObsTextField.getText().trim());
        config.setParameterList(
                ConfigUtil.convertStringToListParameter(runningParametersTextArea.getText().trim()));

        // The label texts, with the colon removed, are saved alongside the paths. They reflect the
        // choice initRoma made, for example "OBS Path" or "S3 Path".
        config.setObsBucketLabel(
                obsBucketLabel.getText().substring(0, obsBucketLabel.getText().length() - 1));
        config.setDataDirOnObsLabel(
                dataPathOnObsLabel.getText().substring(0, dataPathOnObsLabel.getText().length() - 1));

        // setJob receives the Project itself, while the lookups in this dialog use
        // project.getName() as the map key.
        SingleInstance.getInstance().setJob(project, trainingJob);
        SingleInstance.getInstance().storeTrainingJobMap();
        return true;
    }

    /**
     * This compares the selected spec description with each entry of specList and returns the
     * first match's id, or 0 when nothing matches.
     */
    private long getSpecId() {
        for (Spec spec : specList) {
            if (StringUtils.equals(spec.getDescription(), (String) trainingInstanceTypeComboBox.getSelectedItem())) {
                return spec.getSpecId();
            }
        }
        return 0;
    }

    /**
     * This returns the id of the first engine under the selected name whose version equals the
     * selected version, or 0 when none matches.
     */
    private long getEngineId() {
        List<Engine> engines = engineMap.get(aiEngineNameComboBox.getSelectedItem());

        for (Engine engine : engines) {
            if (StringUtils.equals(engine.getEngineVersion(), (String) aiEngineVersionComboBox.getSelectedItem())) {
                return engine.getEngineId();
            }
        }

        return 0;
    }

    /**
     * The module captured at construction is preferred. If it was null, the module is looked up
     * again from the original event each time this is called.
     */
    private Module getModule() {
        return module != null ? module : SingleInstance.getInstance().getCurrentModule(event);
    }

    /**
     * This closes the dialog without saving. Edits made since the dialog opened are discarded.
     */
    private void onCancel() {
        dispose();
    }

    private void createUIComponents() {
    }

    /**
     * The layout is built by hand with IntelliJ's GridLayoutManager. The content pane has two
     * rows, the form on top and the buttons below. The buttons sit right-aligned after a growing
     * horizontal spacer, in the order "Apply and Run", Cancel, Apply.
     */
    private void setupUI() {
        JPanel mainPanel = new JPanel();
        contentPane = mainPanel;
        mainPanel.setLayout(new GridLayoutManager(2, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
        mainPanel.setAutoscrolls(true);

        // bottom button panel
        JPanel buttonPanel0 = new JPanel();
        buttonPanel0.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        mainPanel.add(buttonPanel0, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        final Spacer horizontalSpacer = new Spacer();
        buttonPanel0.add(horizontalSpacer, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));

        // button panel
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
        buttonPanel0.add(buttonPanel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));

        // button ok
        JButton okButton = new JButton();
        buttonOK = okButton;
        okButton.setLabel("Apply and Run");
        okButton.setText("Apply and Run");
        buttonPanel.add(okButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_FIXED, null, null, null));

        // button cancel
        JButton cancelButton = new JButton();
        buttonCancel = cancelButton;
        cancelButton.setText("Cancel");
        buttonPanel.add(cancelButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_FIXED, null, null, null));

        // button apply
        JButton applyButton = new JButton();
        buttonApply = applyButton;
        applyButton.setText("Apply");
        buttonPanel.add(applyButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_FIXED, null, null, null));

        // top
        JPanel topPanel = new JPanel();
        // The form uses 14 rows and 3 columns. Rows 0 to 1 hold the name and description, row 3
        // the engine name and version, row 4 the spec and queue label, and row 5 the node spinner.
        // Rows 7 to 8 hold the output and data paths, rows 10 to 11 the boot file and code
        // directory, and row 12 the parameters. Rows 2, 6, 9 and 13 are spacers.
        topPanel.setLayout(new GridLayoutManager(14, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
        mainPanel.add(topPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));

        // job name label
        JLabel jobNameLbl = new JLabel();
        jobNameLabel = jobNameLbl;
        jobNameLbl.setAlignmentY(0.0f);
        jobNameLbl.setText("Job Name:");
        topPanel.add(jobNameLbl, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED,
                null, null, null));

        // job spec label
        JLabel specLabel = new JLabel();
        specLabel.setText("Specifications:");
        topPanel.add(specLabel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED,
                null, null, null));

        // compute nodes label
        JLabel computeNodesLabel = new JLabel();
        computeNodesLabel.setText("Compute Nodes:");
        topPanel.add(computeNodesLabel, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED,
                null, null, null));

        // code directory label
        JLabel codeDirLbl = new JLabel();
        codeDirectoryLabel = codeDirLbl;
        codeDirLbl.setText("Code Directory:");
        topPanel.add(codeDirLbl, new GridConstraints(11, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED,
                null, null, null));

        // running params label
        JLabel runningParamsLbl = new JLabel();
        runningParametersLabel = runningParamsLbl;
        runningParamsLbl.setText("Running Parameters:");
        topPanel.add(runningParamsLbl, new GridConstraints(12, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED,
                null, null, null));

        // job desc label
        JLabel jobDescLbl = new JLabel();
        jobDescriptionLabel = jobDescLbl;
        jobDescLbl.setText("Job Description:");
        topPanel.add(jobDescLbl, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED,
                null, null, null));

        // AI Engine label
        JLabel aiEngineLabel = new JLabel();
        aiEngineLabel.setText("AI Engine:");
        topPanel.add(aiEngineLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED,
                null, null, null));

        // job name field
        JTextField jobNameField = new JTextField();
        jobNameTextField = jobNameField;
        jobNameField.setMargin(new Insets(3, 8, 3, 8));
        // Text fields and the two browse fields span columns 1 and 2. On row 3 the engine name
        // sits in column 1 and the version in column 2.
        topPanel.add(jobNameField, new GridConstraints(0, 1, 1, 2, GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(550, 22), null));

        // job spec combo box
        JComboBox instanceTypeCombo = new JComboBox();
        trainingInstanceTypeComboBox = instanceTypeCombo;
        topPanel.add(instanceTypeCombo, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_FIXED, new Dimension(350, -1), new Dimension(350, -1), null));

        // vertical spacers between row groups
        final Spacer spacer1 = new Spacer();
        // Each spacer has a preferred height of 5 and wants to grow vertically, so extra height is
        // spread into these gaps instead of stretching the fields.
        topPanel.add(spacer1, new GridConstraints(6, 1, 1, 2, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK,
                GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                null, new Dimension(295, 5), null));
        final Spacer spacer2 = new Spacer();
        topPanel.add(spacer2, new GridConstraints(9, 1, 1, 2, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK,
                GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                null, new Dimension(295, 5), null));
        final Spacer spacer3 = new Spacer();
        topPanel.add(spacer3, new GridConstraints(13, 1, 1, 2, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK,
                GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                null, new Dimension(295, 5), null));
        final Spacer spacer4 = new Spacer();
        topPanel.add(spacer4, new GridConstraints(2, 1, 1, 2, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK,
                GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                null, new Dimension(295, 5), null));

        // AI Engine combo box
        JComboBox engineNameCombo = new JComboBox();
        aiEngineNameComboBox = engineNameCombo;
        engineNameCombo.setEditable(false);
        topPanel.add(engineNameCombo, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_FIXED, new Dimension(200, -1), new Dimension(200, -1), null));

        // version name combo box
        JComboBox engineVersionCombo = new JComboBox();
        aiEngineVersionComboBox = engineVersionCombo;
        topPanel.add(engineVersionCombo, new GridConstraints(3, 2, 1, 1, GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_FIXED, new Dimension(200, -1), new Dimension(220, -1), null));

        // obs bucket label
        JLabel obsBucketLbl = new JLabel();
        obsBucketLabel = obsBucketLbl;
        obsBucketLbl.setText("OBS Path:");
        topPanel.add(obsBucketLbl, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED,
                null, null, null));

        // data path label
        JLabel dataPathLbl = new JLabel();
        dataPathOnObsLabel = dataPathLbl;
        dataPathLbl.setText("Data Path in OBS:");
        topPanel.add(dataPathLbl, new GridConstraints(8, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED,
                null, null, null));

        // data path field
        JTextField dataPathField = new JTextField();
        dataPathOnObsTextField = dataPathField;
        dataPathField.setText("");
        topPanel.add(dataPathField, new GridConstraints(8, 1, 1, 2, GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(550, 22), null));

        // obs path field
        JTextField obsPathField = new JTextField();
        obsPathTextField = obsPathField;
        obsPathField.setText("");
        topPanel.add(obsPathField, new GridConstraints(7, 1, 1, 2, GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(550, 22), null));

        // job spec number spinner
        JSpinner instNumberSpinner = new JSpinner();
        // The spinner starts with the unbounded default number model. setSpecNum later gives it
        // the spec's bounds during init.
        trainingInstNumberSpinner = instNumberSpinner;
        topPanel.add(instNumberSpinner, new GridConstraints(5, 1, 1, 2, GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_FIXED, null, null, null));

        // boot file label
        JLabel bootFileLbl = new JLabel();
        bootFileLabel = bootFileLbl;
        bootFileLbl.setText("Boot File Path:");
        topPanel.add(bootFileLbl, new GridConstraints(10, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED,
                null, null, null));

        // code directory text field
        TextFieldWithBrowseButton codeDirBrowse = new TextFieldWithBrowseButton();
        codeDirectoryTextFieldWithBrowseButton = codeDirBrowse;
        // The path fields are not editable, so their text comes from the browse choosers or from a
        // restored configuration. That means the document listener on the boot file reacts to
        // chosen files, not to keystrokes.
        codeDirBrowse.setEditable(false);
        topPanel.add(codeDirBrowse, new GridConstraints(11, 1, 1, 2, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));

        // boot file text field
        TextFieldWithBrowseButton bootFileBrowse = new TextFieldWithBrowseButton();
        bootFilePathTextFieldWithBrowseButton = bootFileBrowse;
        bootFileBrowse.setEditable(false);
        topPanel.add(bootFileBrowse, new GridConstraints(10, 1, 1, 2, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));

        // running params scroll panel
        JScrollPane runningParamsScroll = new JScrollPane();
        topPanel.add(runningParamsScroll, new GridConstraints(12, 1, 1, 2, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_BOTH,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW
                        | GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW
                        | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        runningParamsScroll.setBorder(
                BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION,
                        TitledBorder.DEFAULT_POSITION, null, null));

        // running params text area
        JTextArea runningParamsArea = new JTextArea();
        runningParametersTextArea = runningParamsArea;
        runningParamsArea.setAutoscrolls(true);
        runningParamsArea.setLineWrap(true);
        runningParamsArea.setRows(3);
        runningParamsArea.setText("");
        runningParamsArea.setWrapStyleWord(true);
        runningParamsScroll.setViewportView(runningParamsArea);

        // job desc scroll panel
        JScrollPane jobDescScroll = new JScrollPane();
        topPanel.add(jobDescScroll, new GridConstraints(1, 1, 1, 2, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_BOTH,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW
                        | GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW
                        | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        jobDescScroll.setBorder(
                BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION,
                        TitledBorder.DEFAULT_POSITION, null, null));

        // job desc text area
        JTextArea jobDescArea = new JTextArea();
        jobDescTextArea = jobDescArea;
        jobDescArea.setAutoscrolls(true);
        jobDescArea.setLineWrap(true);
        jobDescArea.setRows(1);
        jobDescArea.setWrapStyleWord(true);
        jobDescScroll.setViewportView(jobDescArea);

        // queue label
        JLabel queueNumLbl = new JLabel();
        queueNumLabel = queueNumLbl;
        queueNumLbl.setText("Queueing Jobs:");
        // This placeholder text is replaced by setQueueJobCounts during init, either with a count
        // or with an empty string. The trailing argument 1 is the indent passed to
        // GridConstraints.
        topPanel.add(queueNumLbl, new GridConstraints(4, 2, 1, 1, GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_FIXED, new Dimension(200, -1), new Dimension(220, -1), null, 1));
    }

    /**
     * This returns the same panel that the constructor installs as the content pane.
     */
    public JComponent $$$getRootComponent$$$() {
        return contentPane;
    }
}
