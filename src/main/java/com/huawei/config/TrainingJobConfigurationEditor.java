package com.huawei.config;

import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.ui.components.JBTextField;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 作业配置编辑器
 *
 */
public class TrainingJobConfigurationEditor extends SettingsEditor<TrainingJobRunConfiguration> {
    /**
     * 项目
     */
    private final Project project;

    /**
     * 内容面板
     */
    private JPanel contentPane;

    /**
     * 训练实例类型
     */
    private JComboBox trainingInstanceTypeComboBox;

    /**
     * 引擎名
     */
    private JComboBox aiEngineNameComboBox;

    /**
     * 引擎版本
     */
    private JComboBox aiEngineVersionComboBox;

    /**
     * 作业名称
     */
    private JTextField jobNameTextField;

    /**
     * 作业描述
     */
    private JTextField jobDescTextField;

    /**
     * 训练实例个数
     */
    private JTextField trainingInstanceNumberTextField;

    /**
     * OBS中的数据路径
     */
    private JTextField dataPathInObsTextField;

    /**
     * OBS桶
     */
    private JTextField obsBucketTextField;

    /**
     * 代码目录
     */
    private TextFieldWithBrowseButton codeDirectoryTextFieldWithBrowseButton;

    /**
     * 运行参数
     */
    private JTextArea runningParametersTextField;

    /**
     * 启动文件路径
     */
    private TextFieldWithBrowseButton bootFilePathTextFieldWithBrowseButton;

    /**
     * 初始化Project(把project初始化到对象上)并实例化父类
     *
     * @param project 项目
     */
    public TrainingJobConfigurationEditor(Project project) {
        this.project = project;

        $$$setupUI$$$();
        init();
        addComboBoxListener();
        addFileChooserListener();
    }

    /**
     * 用配置重置编辑器内容
     *
     * @param s .
     */
    @Override
    protected void resetEditorFrom(TrainingJobRunConfiguration s) {
        // TODO 应用当前配置以更新表单中的数据
        // To apply the current configuration to update the data in the form
    }

    /**
     * 将编辑器内容应用到配置
     *
     * @param s .
     */
    @Override
    protected void applyEditorTo(TrainingJobRunConfiguration s) throws ConfigurationException {
        // TODO 将文件的数据应用到当前应用配置
        // To apply the data in the document to the current application configuration
    }

    /**
     * 创建UI组件 创建用于编辑配置的UI组件
     * @return 组件
     */
    @NotNull
    @Override
    protected JComponent createEditor() {
        return contentPane;
    }

    /**
     * 初始加载项
     */
    private void init() {
        // 初始引擎
        aiEngineNameComboBox.addItem("TensorFlow");
        aiEngineNameComboBox.addItem("MXNet");
        aiEngineNameComboBox.addItem("Caffe");

        // 初始版本
        aiEngineVersionComboBox.addItem("TF-1.13.1-python2.7");
        aiEngineVersionComboBox.addItem("TF-1.13.1-python3.6");

        // 初始规格配置
        trainingInstanceTypeComboBox.addItem("计算型GPU（4P100）实例  CPU：32核 256GiB  GPU：4*nvidia-p100 16GiB");
        trainingInstanceTypeComboBox.addItem("计算型GPU（P100）实例  CPU：8核 64GiB  GPU：1*nvidia-p100 16GiB");
        trainingInstanceTypeComboBox.addItem("计算型CPU（2U）实例  CPU：2核 8GiB");

    }

    /**
     * 添加组件选择列表的监听器
     */
    private void addComboBoxListener() {
        aiEngineNameComboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String aiEngineName = (String) aiEngineNameComboBox.getSelectedItem();

                if (StringUtils.equals("TensorFlow", aiEngineName)) {
                    aiEngineVersionComboBox.removeAllItems();
                    aiEngineVersionComboBox.addItem("TF-1.13.1-python2.7");
                    aiEngineVersionComboBox.addItem("TF-1.13.1-python3.6");
                }

                if (StringUtils.equals("MXNet", aiEngineName)) {
                    aiEngineVersionComboBox.removeAllItems();
                    aiEngineVersionComboBox.addItem("MXNet-1.2.1-python2.7");
                    aiEngineVersionComboBox.addItem("MXNet-1.2.1-python3.6");
                }

                if (StringUtils.equals("Caffe", aiEngineName)) {
                    aiEngineVersionComboBox.removeAllItems();
                    aiEngineVersionComboBox.addItem("Caffe-1.0.0-python2.7");
                }
            }
        });

        trainingInstanceTypeComboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

            }
        });
    }


    /**
     * 添加组件浏览按钮监听器
     */
    private void addFileChooserListener() {
        codeDirectoryTextFieldWithBrowseButton
                .addBrowseFolderListener("", "Select the training code directory", this.project,
                        FileChooserDescriptorFactory.createSingleFolderDescriptor());

        // 为代码目录设置默认项目路径
        setDefaultProjectPath();

        bootFilePathTextFieldWithBrowseButton
                .addBrowseFolderListener("", "Select the Python startup script in the code directory.", this.project,
                        FileChooserDescriptorFactory.createSingleFileDescriptor("py"));
    }

    /**
     * 设置默认工程路径
     */
    private void setDefaultProjectPath() {
        Project[] projects = ProjectManager.getInstance().getOpenProjects();
        if (projects.length == 0) {
            return;
        }

        Project project = this.project;
        if (project == null) {
            return;
        }

        String projectPathStr = project.getBasePath();
        if (StringUtils.isBlank(projectPathStr)) {
            return;
        }

        JTextField textField = codeDirectoryTextFieldWithBrowseButton.getTextField();
        if (textField instanceof JBTextField) {
            JBTextField jbTextField = (JBTextField) textField;
            jbTextField.getEmptyText().setText(projectPathStr);
        }
    }

    /**
     * 基于用户输入内容进行训练(还没做)
     *
     */
    private void onOK() {
        // 开始调用训练作业
        System.out.println("Start training job...");

        dispose();
    }

    /**
     * 关闭窗口
     */
    private void onCancel() {
        dispose();
    }

    /**
     * 创建UI组件
     */
    private void createUIComponents() {

    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        final JPanel panel1 = new JPanel();
        // 为JPanel安置自动布局GridLayoutManager
        contentPane = panel1;
        panel1.setLayout(
                new com.intellij.uiDesigner.core.GridLayoutManager(1, 1, new Insets(10, 10, 10, 10), -1, -1, false,
                        false));
        panel1.setAutoscrolls(true);
        final JPanel panel2 = new JPanel();
        // 14行4列的网格布局
        panel2.setLayout(
                new com.intellij.uiDesigner.core.GridLayoutManager(14, 4, new Insets(0, 0, 0, 0), -1, -1, false,
                        false));
        panel1.add(panel2, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_BOTH,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JLabel label1 = new JLabel();
        label1.setText("Boot File in Code Directory:");
        panel2.add(label1, new com.intellij.uiDesigner.core.GridConstraints(11, 0, 1, 2,
                GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
                GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label2 = new JLabel();
        label2.setAlignmentY(0.0f);
        label2.setText("Job Name:");
        panel2.add(label2, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 2,
                GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
                GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label3 = new JLabel();
        label3.setText("Training Instance Type:");
        panel2.add(label3, new com.intellij.uiDesigner.core.GridConstraints(4, 0, 1, 2,
                GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
                GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label4 = new JLabel();
        label4.setText("Training Instance Number:");
        panel2.add(label4, new com.intellij.uiDesigner.core.GridConstraints(5, 0, 1, 2,
                GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
                GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label5 = new JLabel();
        label5.setText("Code Directory:");
        panel2.add(label5, new com.intellij.uiDesigner.core.GridConstraints(10, 0, 1, 2,
                GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
                GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label6 = new JLabel();
        label6.setText("Running Parameters:");
        panel2.add(label6, new com.intellij.uiDesigner.core.GridConstraints(12, 0, 1, 2,
                GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
                GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label7 = new JLabel();
        label7.setText("Job Description:");
        panel2.add(label7, new com.intellij.uiDesigner.core.GridConstraints(1, 0, 1, 2,
                GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
                GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label8 = new JLabel();
        label8.setText("AI Engine:");
        panel2.add(label8, new com.intellij.uiDesigner.core.GridConstraints(3, 0, 1, 2,
                GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
                GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JTextField textField1 = new JTextField();
        jobNameTextField = textField1;
        textField1.setMargin(new Insets(3, 8, 3, 8));
        panel2.add(textField1, new com.intellij.uiDesigner.core.GridConstraints(0, 2, 1, 2,
                GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
                GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null,
                null, null));
        final JComboBox comboBox1 = new JComboBox();
        trainingInstanceTypeComboBox = comboBox1;
        panel2.add(comboBox1, new com.intellij.uiDesigner.core.GridConstraints(4, 2, 1, 2,
                GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JTextField textField2 = new JTextField();
        trainingInstanceNumberTextField = textField2;
        panel2.add(textField2, new com.intellij.uiDesigner.core.GridConstraints(5, 2, 1, 2,
                GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
                GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null,
                null, null));
        final TextFieldWithBrowseButton textFieldWithBrowseButton1 = new TextFieldWithBrowseButton();
        codeDirectoryTextFieldWithBrowseButton = textFieldWithBrowseButton1;
        panel2.add(textFieldWithBrowseButton1, new com.intellij.uiDesigner.core.GridConstraints(10, 2, 1, 2,
                GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final TextFieldWithBrowseButton textFieldWithBrowseButton2 = new TextFieldWithBrowseButton();
        bootFilePathTextFieldWithBrowseButton = textFieldWithBrowseButton2;
        panel2.add(textFieldWithBrowseButton2, new com.intellij.uiDesigner.core.GridConstraints(11, 2, 1, 2,
                GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JTextArea textArea1 = new JTextArea();
        runningParametersTextField = textArea1;
        panel2.add(textArea1, new com.intellij.uiDesigner.core.GridConstraints(12, 2, 1, 2,
                GridConstraints.ANCHOR_SOUTH, GridConstraints.FILL_HORIZONTAL,
                GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(150, 50),
                null));
        final JTextField textField3 = new JTextField();
        jobDescTextField = textField3;
        panel2.add(textField3, new com.intellij.uiDesigner.core.GridConstraints(1, 2, 1, 2,
                GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
                GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null,
                null, null));
        final Spacer spacer1 = new Spacer();
        panel2.add(spacer1, new com.intellij.uiDesigner.core.GridConstraints(6, 2, 1, 2,
                GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK,
                GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(295, 14),
                null));
        final Spacer spacer2 = new Spacer();
        panel2.add(spacer2, new com.intellij.uiDesigner.core.GridConstraints(9, 2, 1, 2,
                GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK,
                GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(295, 14),
                null));
        final Spacer spacer3 = new Spacer();
        panel2.add(spacer3, new com.intellij.uiDesigner.core.GridConstraints(13, 2, 1, 2,
                GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK,
                GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(295, 14),
                null));
        final Spacer spacer4 = new Spacer();
        panel2.add(spacer4, new com.intellij.uiDesigner.core.GridConstraints(2, 2, 1, 2,
                GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK,
                GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(295, 18),
                null));
        final JComboBox comboBox2 = new JComboBox();
        aiEngineNameComboBox = comboBox2;
        panel2.add(comboBox2, new com.intellij.uiDesigner.core.GridConstraints(3, 2, 1, 1,
                GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JComboBox comboBox3 = new JComboBox();
        aiEngineVersionComboBox = comboBox3;
        panel2.add(comboBox3, new com.intellij.uiDesigner.core.GridConstraints(3, 3, 1, 1,
                GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label9 = new JLabel();
        label9.setText("OBS Bucket:");
        panel2.add(label9, new com.intellij.uiDesigner.core.GridConstraints(7, 0, 1, 1,
                GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
                GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label10 = new JLabel();
        label10.setText("Data Path in OBS:");
        panel2.add(label10, new com.intellij.uiDesigner.core.GridConstraints(8, 0, 1, 1,
                GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
                GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JTextField textField4 = new JTextField();
        dataPathInObsTextField = textField4;
        textField4.setText("");
        panel2.add(textField4, new com.intellij.uiDesigner.core.GridConstraints(8, 2, 1, 2,
                GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
                GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null,
                null, null));
        final JTextField textField5 = new JTextField();
        obsBucketTextField = textField5;
        textField5.setText("");
        panel2.add(textField5, new com.intellij.uiDesigner.core.GridConstraints(7, 2, 1, 2,
                GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
                GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null,
                null, null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return contentPane;
    }
}
