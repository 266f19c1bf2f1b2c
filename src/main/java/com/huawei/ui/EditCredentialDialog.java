/*
 * Builds the AK/SK dialog and supplies the form helpers the other credential dialogs share: addRow
 * lays out label and field pairs, setupDialog wraps a form with OK and Cancel, initRegion fills a
 * region box and isEmpty rejects blank input. The dialog starts with the values of the shared
 * credential. onOK validates the input, writes it back into that same object and calls
 * CredentialService.asyncLogin before closing.
 */
package com.huawei.ui;

import com.huawei.instance.Credential;
import com.huawei.instance.SingleInstance;
import com.huawei.service.CredentialService;
import com.huawei.service.GeneralService;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.apache.commons.lang.StringUtils;

/**
 * Modal dialog that edits the AK/SK credential and the region, then logs in with them.
 */
public class EditCredentialDialog extends JDialog {
    private JTextField akTextField = new JTextField();

    private JPasswordField skPasswordField = new JPasswordField();

    private JComboBox regionComboBox = new JComboBox();

    public EditCredentialDialog() {
        JPanel form = new JPanel(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
        addRow(form, 0, "Access Key:", akTextField);
        addRow(form, 1, "Secret Key:", skPasswordField);
        addRow(form, 2, "Region:", regionComboBox);
        // The layout is built before the fields are filled; setupDialog neither sizes nor shows
        // the dialog, which is left to the caller.
        setupDialog(this, form, e -> onOK());

        Credential credential = SingleInstance.getInstance().getCredential();
        // A null AK or SK in the credential leaves the field empty, as setText treats null as
        // empty text.
        akTextField.setText(credential.getAk());
        skPasswordField.setText(credential.getSk());
        initRegion(regionComboBox, credential.getRegion());
    }

    private void onOK() {
        String ak = akTextField.getText().trim();
        String sk = new String(skPasswordField.getPassword()).trim();
        // Maps the chosen display name back to a region id; a name the map lacks gives null, which
        // isEmpty then rejects.
        String region = CredentialService.getAllRegion().get(regionComboBox.getSelectedItem());
        // Short-circuits, so only the first blank field is reported, in the order Access Key,
        // Secret Key, Region.
        if (isEmpty(ak, "Access Key") || isEmpty(sk, "Secret Key") || isEmpty(region, "Region")) {
            return;
        }

        Credential credential = SingleInstance.getInstance().getCredential();
        // Computed before the setters overwrite the old values; a new SK alone counts as
        // unchanged.
        boolean changed = !StringUtils.equals(ak, credential.getAk())
                || !StringUtils.equals(region, credential.getRegion());
        // Writes into the shared credential itself, which is the object asyncLogin receives next.
        credential.setAk(ak);
        credential.setSk(sk);
        credential.setRegion(region);
        CredentialService.asyncLogin(credential, true, changed);
        // Closes without waiting for the login to finish.
        dispose();
    }

    /**
     * Shows "<name> can not be empty." when value is blank; the credential dialogs use it.
     */
    static boolean isEmpty(String value, String name) {
        // isBlank is true for null, empty and whitespace-only text, so " " is refused just like an
        // empty field.
        if (StringUtils.isBlank(value)) {
            GeneralService.showErrorDialog(name + " can not be empty.");
            return true;
        }
        return false;
    }

    /**
     * Lists the region display names and selects the one whose id is regionId, if any.
     */
    static void initRegion(JComboBox comboBox, String regionId) {
        // Items follow the key order of getAllRegion. The first one added becomes selected, so it
        // is the fallback when regionId has no name.
        for (String regionName : CredentialService.getAllRegion().keySet()) {
            comboBox.addItem(regionName);
        }
        String regionName = CredentialService.getRegionNameById(regionId);
        if (regionName != null) {
            comboBox.setSelectedItem(regionName);
        }
    }

    /**
     * Puts a label in column 0 and its field in column 1 of the given form row.
     */
    static void addRow(JPanel form, int row, String label, JComponent field) {
        // The label keeps its preferred size and hugs the left edge of column 0.
        form.add(new JLabel(label), new GridConstraints(row, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED,
                null, null, null));
        // The field fills column 1 and grows with the dialog width; its preferred width is 300
        // pixels, and -1 keeps the default height.
        form.add(field, new GridConstraints(row, 1, 1, 1, GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(300, -1), null));
    }

    /**
     * Makes the dialog modal with the form on top and OK and Cancel at the bottom right. OK runs
     * onOK, which closes the dialog itself once the input is accepted; Cancel closes it.
     */
    static void setupDialog(JDialog dialog, JPanel form, ActionListener onOK) {
        // Three rows with 10-pixel margins: the form, a spacer that takes spare height, and the
        // button row.
        JPanel mainPanel = new JPanel(new GridLayoutManager(3, 1, new Insets(10, 10, 10, 10), -1, -1));
        mainPanel.add(form, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        mainPanel.add(new Spacer(), new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK,
                GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));

        JPanel buttonPanel = new JPanel(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(buttonPanel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        // This spacer in column 0 takes the spare width, pushing OK and Cancel to the right.
        buttonPanel.add(new Spacer(), new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        JButton buttonOK = new JButton("OK");
        JButton buttonCancel = new JButton("Cancel");
        buttonPanel.add(buttonOK, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        buttonPanel.add(buttonCancel, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_FIXED, null, null, null));

        // OK only runs the given listener; if it returns early on bad input, the dialog stays
        // open.
        buttonOK.addActionListener(onOK);
        buttonCancel.addActionListener(e -> dialog.dispose());
        dialog.setContentPane(mainPanel);
        dialog.setModal(true);
        // Closing through the window frame disposes the dialog the same way Cancel does.
        dialog.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // Enter anywhere in the dialog triggers OK.
        dialog.getRootPane().setDefaultButton(buttonOK);
    }
}
