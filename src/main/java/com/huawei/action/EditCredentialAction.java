/*
 * Toolbar action that opens a credential dialog and marks the button while the user is logged in.
 * update reads the shared login flag on SingleInstance and shows a success icon when it is set.
 * actionPerformed asks getDialog for a fresh dialog, which is the ROMA variant or the standard one
 * depending on the stored credential. It then titles, sizes, centers and shows that dialog.
 */
package com.huawei.action;

import com.huawei.instance.SingleInstance;
import com.huawei.service.GeneralService;
import com.huawei.ui.EditCredentialDialog;
import com.huawei.ui.EditRomaCredentialDialog;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.util.IconLoader;

import javax.swing.JDialog;

import org.jetbrains.annotations.NotNull;

/**
 * 识别ROMA或者其它认证方式，弹出对应的认证信息
 *
 */
public class EditCredentialAction extends AnAction {

    /**
     * 重写更新动作的显示(登录认证按钮绿色显示)
     *
     * @param event .
     */
    @Override
    public void update(@NotNull AnActionEvent event) {
        // 根据是否登录成功设置图标
        if (SingleInstance.getInstance().LOGIN_SUCCESS) {
            event.getPresentation().setIcon(IconLoader.getIcon("/icons/loginSuccess.svg"));
        } else {
            // Clears the icon that was set while logged in.
            event.getPresentation().setIcon(null);
        }
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent anActionEvent) {
        JDialog dialog = getDialog();

        dialog.setTitle(GeneralService.getEditDialogTitle());
        // pack runs before centering, so setLocationRelativeTo centers the packed size; the fixed
        // 480x300 size set after it keeps the same top-left corner.
        dialog.pack();

        // 设置位于屏幕中间
        dialog.setLocationRelativeTo(null);

        // 设置消息框大小(宽高)
        dialog.setSize(480, 300);

        // 设置是否可见,可见显示,不可见隐藏
        dialog.setVisible(true);
    }

    /**
     * 基于当前选定的认证方式，编辑认证弹出窗的返回值。
     *
     * @return 基于所选认证方式的对话框。
     */
    private JDialog getDialog() {
        // A new dialog is built on every call, so nothing typed in an earlier opening carries
        // over.
        if (SingleInstance.getInstance().getCredential().isRoma()) {
            return new EditRomaCredentialDialog();
        }

        return new EditCredentialDialog();
    }
}
