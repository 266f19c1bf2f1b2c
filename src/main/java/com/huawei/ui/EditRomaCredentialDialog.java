/*
 * Same flow as the AK/SK dialog, reusing its form helpers, but for App Id, App Token, W3 account
 * and region. It prefills them from the shared credential, checks that each is non-blank, writes
 * them back and starts CredentialService.asyncLogin.
 */
package com.huawei.ui;

import static com.huawei.ui.EditCredentialDialog.addRow;
import static com.huawei.ui.EditCredentialDialog.isEmpty;

import com.huawei.instance.Credential;
import com.huawei.instance.SingleInstance;
import com.huawei.service.CredentialService;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.apache.commons.lang.StringUtils;

/**
 * Modal dialog that edits the ROMA credential (App Id, App Token, W3 account, region), then logs in
 * with it.
 */
public class EditRomaCredentialDialog extends JDialog {
    private JTextField appIdTextField = new JTextField();

    private JPasswordField appTokenPasswordField = new JPasswordField();

    private JTextField w3AccountTextField = new JTextField();

    private JComboBox regionComboBox = new JComboBox();

    public EditRomaCredentialDialog() {
        // Four grid rows, one per addRow call below.
        JPanel form = new JPanel(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, -1));
        addRow(form, 0, "App Id:", appIdTextField);
        addRow(form, 1, "App Token:", appTokenPasswordField);
        addRow(form, 2, "W3 Account:", w3AccountTextField);
        addRow(form, 3, "Region:", regionComboBox);
        EditCredentialDialog.setupDialog(this, form, e -> onOK());

        Credential credential = SingleInstance.getInstance().getCredential();
        appIdTextField.setText(credential.getAppId());
        appTokenPasswordField.setText(credential.getAppToken());
        w3AccountTextField.setText(credential.getW3Account());
        // With no stored region, or one without a display name, the first region in the box stays
        // selected.
        EditCredentialDialog.initRegion(regionComboBox, credential.getRegion());
    }

    private void onOK() {
        String appId = appIdTextField.getText().trim();
        String appToken = new String(appTokenPasswordField.getPassword()).trim();
        String w3Account = w3AccountTextField.getText().trim();
        // Display name to region id, null when the map has no such name.
        String region = CredentialService.getAllRegion().get(regionComboBox.getSelectedItem());
        // Only the first blank field gets a message, checked in form order: App Id, App Token, W3
        // Account, Region.
        if (isEmpty(appId, "App Id") || isEmpty(appToken, "App Token") || isEmpty(w3Account, "W3 Account")
                || isEmpty(region, "Region")) {
            return;
        }

        // The stored jobs are keyed by W3 account, App Id and region, so any of them counts as a
        // change of account.
        Credential credential = SingleInstance.getInstance().getCredential();
        // A new App Token alone leaves changed false.
        boolean changed = !StringUtils.equals(appId, credential.getAppId())
                || !StringUtils.equals(w3Account, credential.getW3Account())
                || !StringUtils.equals(region, credential.getRegion());
        // The setters leave authType as it is, so this dialog does not switch the credential to
        // ROMA.
        credential.setAppId(appId);
        credential.setAppToken(appToken);
        credential.setW3Account(w3Account);
        credential.setRegion(region);
        CredentialService.asyncLogin(credential, true, changed);
        // Closes at once while the login runs on.
        dispose();
    }
}
