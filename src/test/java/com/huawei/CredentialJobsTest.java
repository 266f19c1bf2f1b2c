/*
 * Drives the credential dialogs through the MAToolkit.EditCredential action: it opens each dialog
 * on the Swing thread, types into fields found by class, clicks OK, then waits on LOGIN_SUCCESS
 * and the text StandIn.stdout returns. The HEC test checks that a blank key is refused, that a
 * wrong key logs out and clears the icon, and that the right key logs in. The ROMA test checks a
 * full login with new values. Both share the singleton credential, so each sets its own starting
 * values.
 */
package com.huawei;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.instance.Credential;
import com.huawei.instance.SingleInstance;
import com.huawei.ui.EditCredentialDialog;
import com.huawei.ui.EditRomaCredentialDialog;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import java.awt.Window;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * The "Edit Credential" action's dialogs log in with what the user types.
 */
class CredentialJobsTest {
    /**
     * One shared object; changes made here are seen by the dialogs and by later tests, which is
     * why restore puts HEC back.
     */
    private static final SingleInstance SI = SingleInstance.getInstance();

    @AfterAll
    static void restore() {
        StandIn.useHec();
    }

    /** Lets the start-up login finish first, so it cannot overwrite this test's login state. */
    private static void start() throws Exception {
        StandIn.start();
        StandIn.waitFor(() -> SI.LOGIN_SUCCESS, 20000);
    }

    private static <T extends JDialog> T open(Class<T> type) throws Exception {
        AnAction action = ActionManager.getInstance().getAction("MAToolkit.EditCredential");
        // The dialog is modal, so showing it blocks; invokeLater runs the action on the Swing
        // thread while this thread goes on to StandIn.window.
        SwingUtilities.invokeLater(() -> action.actionPerformed(StandIn.event(action)));
        return StandIn.window(type);
    }

    private static JTextField field(Window dialog, int index, Class<? extends JTextField> type) {
        // A one-element array, because the lambda cannot change a local int; it counts only fields
        // of exactly the given class.
        int[] n = {0};
        // getClass must equal type, so a JPasswordField, itself a JTextField, is not counted as
        // one: in the ROMA dialog, JTextField index 1 is the W3 Account field and JPasswordField
        // index 0 is the App Token.
        return StandIn.find(dialog, type, f -> type == f.getClass() && n[0]++ == index);
    }

    @Test
    void hecCredentialRefusesEmptyFieldsAndLogsInOrFails() throws Exception {
        start();
        StandIn.useHec();
        Credential credential = SI.getCredential();
        // Old values the dialog must show on opening.
        credential.setAk("STANDINAK-OLD");
        credential.setSk("old-secret");
        credential.setRegion("cn-north-1");
        StandIn.stdout();
        EditCredentialDialog dialog = open(EditCredentialDialog.class);
        assertEquals("Edit HUAWEI CLOUD Credential", dialog.getTitle());
        assertEquals("STANDINAK-OLD", field(dialog, 0, JTextField.class).getText());
        assertEquals("华北-北京一", StandIn.find(dialog, JComboBox.class, c -> true).getSelectedItem());

        // An empty Access Key is refused with a message; the dialog stays open.
        field(dialog, 0, JTextField.class).setText(" ");
        StandIn.click(dialog, "OK");
        assertEquals("Access Key can not be empty.", StandIn.MESSAGES.get(StandIn.MESSAGES.size() - 1));
        assertTrue(dialog.isShowing());

        // An unknown key: failure notification, logged out, no green icon.
        field(dialog, 0, JTextField.class).setText("STANDINAK-OLD");
        // Output before this point is skipped, so an earlier success or error message cannot
        // satisfy the wait.
        int mark = StandIn.stdout().length();
        StandIn.click(dialog, "OK");
        StandIn.waitFor(() -> !SI.LOGIN_SUCCESS
                && StandIn.stdout().indexOf("Validate Credential Error", mark) >= 0, 20000);
        assertTrue(StandIn.stdout().contains("Authentication failed, please check your AK/SK."));
        // OK closed the dialog even though the login then failed.
        assertTrue(!dialog.isShowing());
        assertNull(icon());

        // The account's keys and region log in: success notification and the green icon.
        EditCredentialDialog second = open(EditCredentialDialog.class);
        field(second, 0, JTextField.class).setText(StandIn.AK);
        field(second, 0, JPasswordField.class).setText(StandIn.SK);
        // The selection is set on the Swing thread and finished before OK is clicked.
        SwingUtilities.invokeAndWait(() -> StandIn.find(second, JComboBox.class, c -> true).setSelectedItem("华北-北京四"));
        int mark2 = StandIn.stdout().length();
        StandIn.click(second, "OK");
        StandIn.waitFor(() -> SI.LOGIN_SUCCESS, 20000);
        StandIn.waitFor(() -> StandIn.stdout().indexOf("Validate Credential Success", mark2) >= 0, 5000);
        StandIn.loginSettled();
        // One joined string compares all three values in a single assertion, so a failure shows
        // them together.
        assertEquals(StandIn.AK + " " + StandIn.SK + " " + StandIn.REGION,
                credential.getAk() + " " + credential.getSk() + " " + credential.getRegion());
        assertEquals("/icons/loginSuccess.svg", String.valueOf(icon()));
    }

    private static Object icon() {
        AnAction action = ActionManager.getInstance().getAction("MAToolkit.EditCredential");
        AnActionEvent event = StandIn.event(action);
        // update refreshes the presentation, so the icon read next reflects the current login
        // state.
        action.update(event);
        return event.getPresentation().getIcon();
    }

    @Test
    void romaCredentialLogsIn() throws Exception {
        start();
        StandIn.useRoma();
        Credential credential = SI.getCredential();
        credential.setAppId("old-app");
        credential.setAppToken("stale-token");
        credential.setW3Account("old-user");
        credential.setRegion("cn-south-1");
        // Cleared so the wait below can only be met by this dialog's login.
        SI.LOGIN_SUCCESS = false;
        StandIn.stdout();
        EditRomaCredentialDialog dialog = open(EditRomaCredentialDialog.class);
        assertEquals("Edit Roma Credential", dialog.getTitle());
        assertEquals("中国华南区1", StandIn.find(dialog, JComboBox.class, c -> true).getSelectedItem());
        field(dialog, 0, JTextField.class).setText(StandIn.APP_ID);
        field(dialog, 0, JPasswordField.class).setText(StandIn.APP_TOKEN);
        // Index 1 skips the App Id field and picks the W3 Account box.
        field(dialog, 1, JTextField.class).setText(StandIn.W3_ACCOUNT);
        SwingUtilities.invokeAndWait(() -> StandIn.find(dialog, JComboBox.class, c -> true).setSelectedItem("中国北京四"));
        int mark = StandIn.stdout().length();
        StandIn.click(dialog, "OK");
        StandIn.waitFor(() -> SI.LOGIN_SUCCESS, 20000);
        StandIn.waitFor(() -> StandIn.stdout().indexOf("The Roma App Id and App Token is valid.", mark) >= 0, 5000);
        StandIn.loginSettled();
        assertEquals(String.join(" ", StandIn.APP_ID, StandIn.APP_TOKEN, StandIn.W3_ACCOUNT, StandIn.REGION), String.join(" ",
                credential.getAppId(), credential.getAppToken(), credential.getW3Account(), credential.getRegion()));
    }
}
