/*
 * Opens the training job configuration dialog, but only for an open project that has a non-empty
 * name. If the shared login flag is unset, it runs EditCredentialAction with the same event
 * instead. The user then has to trigger this action again after logging in.
 */
package com.huawei.action;

import com.huawei.instance.SingleInstance;
import com.huawei.ui.EditTrainingConfigDialog;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 点击Edit Training Config按钮,弹出TrainingConfig编辑框
 *
 */
public class EditTrainingConfigAction extends AnAction {
    @Override
    public void actionPerformed(@NotNull AnActionEvent event) {
        Project project = event.getProject();

        // 若存在项目才弹出窗口
        if (project == null || StringUtils.isEmpty(project.getName())) {
            // Returns without any message when there is no project or its name is empty.
            return;
        }
        // 如果没登陆,显示登录窗口
        if (!SingleInstance.getInstance().LOGIN_SUCCESS) {
            final EditCredentialAction action = new EditCredentialAction();
            // Only the credential dialog opens here; the configuration dialog is not shown
            // afterwards.
            action.actionPerformed(event);
            return;
        }
        // The dialog receives the whole event rather than only the project.
        final EditTrainingConfigDialog dialog = new EditTrainingConfigDialog(event);
        dialog.setTitle("Edit Training Job Configurations");
        dialog.pack();
        dialog.setSize(800, 530);
        // 设置位于屏幕中间
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
    }
}
