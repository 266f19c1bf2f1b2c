package com.huawei;

import com.huawei.service.CredentialService;
import com.huawei.instance.Credential;
import com.huawei.instance.SingleInstance;
import com.intellij.openapi.project.Project;

import standin.cloud.CloudServer;
import standin.ide.IdeMain;

import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test harness: the cloud stand-in, an OBS bucket, a stored HEC credential, the IDE stand-in booted
 * from plugin.xml, and a project folder opened in it. Message boxes are recorded and closed.
 */
public final class StandIn {
    public static final String AK = "STANDINAK00000000001";
    public static final String SK = "standin-secret-key-0001";
    public static final String REGION = "cn-north-4";
    public static final String BUCKET = "bucket-a";
    public static final String APP_ID = "standin-app";
    public static final String APP_TOKEN = "standin-app-token-0001";
    public static final String W3_ACCOUNT = "standin-user";

    /**
     * The texts of the message boxes shown so far, newest last.
     */
    public static final List<String> MESSAGES = new CopyOnWriteArrayList<>();

    private static Project project;

    private StandIn() {
    }

    /**
     * Starts everything once; later calls return the same project.
     */
    public static synchronized Project start() throws Exception {
        if (project != null) {
            return project;
        }
        File obs = new File(System.getProperty("standin.obs.root"));
        new File(obs, REGION + "/" + BUCKET + "/data").mkdirs();
        CloudServer.start();
        Thread watcher = new Thread(StandIn::closeMessageBoxes, "message-box-closer");
        watcher.setDaemon(true);
        watcher.start();
        // The stored credential that start-up logs in with.
        Credential stored = Credential.getInstance();
        stored.setAk(AK);
        stored.setSk(SK);
        stored.setRegion(REGION);
        stored.setAuthType("HEC");
        CredentialService.storeCredential(stored);
        File folder = Files.createTempDirectory("project").toFile();
        Files.write(new File(folder, "train.py").toPath(),
                "import sys\nprint('args', ' '.join(sys.argv[1:]))\n".getBytes(StandardCharsets.UTF_8));
        IdeMain.boot();
        project = IdeMain.openProject(folder);
        return project;
    }

    /**
     * Makes the shared credential the stand-in's HEC account and logs it in at once.
     */
    public static void useHec() {
        Credential credential = SingleInstance.getInstance().getCredential();
        credential.setAuthType("HEC");
        credential.setAk(AK);
        credential.setSk(SK);
        credential.setRegion(REGION);
        SingleInstance.getInstance().LOGIN_SUCCESS = CredentialService.login(credential, false);
    }

    /**
     * Makes the shared credential the stand-in's ROMA app and logs it in at once.
     */
    public static void useRoma() {
        Credential credential = SingleInstance.getInstance().getCredential();
        credential.setAuthType("ROMA");
        credential.setAppId(APP_ID);
        credential.setAppToken(APP_TOKEN);
        credential.setW3Account(W3_ACCOUNT);
        credential.setRegion(REGION);
        credential.setProjectId("roma_project_id");
        SingleInstance.getInstance().LOGIN_SUCCESS = CredentialService.loginRoma(credential, false);
    }

    public static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + millis + " ms");
            }
            Thread.sleep(100);
        }
    }

    private static void closeMessageBoxes() {
        while (true) {
            try {
                Thread.sleep(100);
                SwingUtilities.invokeAndWait(() -> {
                    for (Window w : Window.getWindows()) {
                        if (w instanceof JDialog && w.isShowing()
                                && ((JDialog) w).getContentPane().getComponentCount() > 0
                                && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
                            MESSAGES.add(String.valueOf(((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage()));
                            w.dispose();
                        }
                    }
                });
            } catch (Exception e) {
                return;
            }
        }
    }
}
