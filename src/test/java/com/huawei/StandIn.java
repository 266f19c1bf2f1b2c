package com.huawei;

import com.huawei.service.CredentialService;
import com.huawei.instance.Credential;
import com.huawei.instance.SingleInstance;
import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import standin.cloud.CloudServer;
import standin.ide.IdeMain;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test harness: the cloud stand-in, an OBS bucket, a stored HEC credential, the IDE stand-in booted
 * from plugin.xml, and a project folder opened in it. Message boxes are recorded and closed.
 */
public final class StandIn {
    /**
     * Account values the tests log in with: useHec and useRoma set them, and StartUpTest compares
     * AK and REGION.
     */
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

    /**
     * "AK region project-id" of the shared credential once the start-up login has ended, before any test changed it.
     */
    public static String startUpCredential;

    /**
     * Set only at the end of start(); guarded by its synchronized.
     */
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
        // The standin.obs.root system property must be set, or new File(null) throws.
        File obs = new File(System.getProperty("standin.obs.root"));
        // This folder backs the "/bucket-a/data/" data path the tests use.
        new File(obs, REGION + "/" + BUCKET + "/data").mkdirs();
        // The tests' job names and versions assume a cloud that holds no jobs yet.
        new File(obs, ".ai-service.json").delete();
        CloudServer.start();
        Thread watcher = new Thread(StandIn::closeMessageBoxes, "message-box-closer");
        // A daemon thread, so it doesn't keep the JVM alive after the tests.
        watcher.setDaemon(true);
        watcher.start();
        // The stored credential that start-up logs in with; it is held only in the password safe.
        Credential stored = Credential.getInstance();
        stored.setAk(AK);
        stored.setSk(SK);
        stored.setRegion(REGION);
        stored.setAuthType("HEC");
        CredentialService.storeCredential(stored);
        // Blanking the in-memory fields after storing forces the start-up login to read them back
        // from the password safe.
        stored.setAk(null);
        stored.setSk(null);
        stored.setRegion(null);
        File folder = Files.createTempDirectory("project").toFile();
        // The boot file just prints its arguments.
        Files.write(new File(folder, "train.py").toPath(),
                "import sys\nprint('args', ' '.join(sys.argv[1:]))\n".getBytes(StandardCharsets.UTF_8));
        IdeMain.boot();
        project = IdeMain.openProject(folder);
        waitFor(() -> SingleInstance.getInstance().LOGIN_SUCCESS, 20000);
        // The credential is read only after the background login and its follow-up work have
        // ended.
        loginSettled();
        startUpCredential = stored.getAk() + " " + stored.getRegion() + " " + stored.getProjectId();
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
        // A synchronous login; its result replaces the flag start-up set.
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

    /**
     * Lets a background login and the job reset and resource fetches that follow it end before a test changes the credential.
     */
    public static void loginSettled() throws InterruptedException {
        // Polls for frames of CredentialService's nested or anonymous classes (names starting
        // "CredentialService$") on any thread.
        waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(f -> f.getClassName().startsWith(CredentialService.class.getName() + "$")), 20000);
    }

    /**
     * Checks before each 100 ms sleep, so a true condition returns at once. The deadline can be
     * overrun by up to one sleep, and ends in an AssertionError.
     */
    public static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + millis + " ms");
            }
            Thread.sleep(100);
        }
    }

    /**
     * Every 100 ms, on the event thread, records and disposes each showing dialog whose first
     * content component is a JOptionPane. Any exception, interruption included, ends the loop, and
     * boxes then stay open.
     */
    private static void closeMessageBoxes() {
        while (true) {
            try {
                Thread.sleep(100);
                SwingUtilities.invokeAndWait(() -> {
                    for (Window w : Window.getWindows()) {
                        if (w instanceof JDialog && w.isShowing()
                                && ((JDialog) w).getContentPane().getComponentCount() > 0
                                && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
                            // String.valueOf records a null or non-string message as text.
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

    /**
     * ByteArrayOutputStream's writes are synchronized, so threads printing at once don't corrupt
     * it.
     */
    private static final ByteArrayOutputStream STDOUT = new ByteArrayOutputStream();

    /**
     * Read and set only inside synchronized stdout().
     */
    private static boolean teeing;

    /**
     * Standard output (notifications, run start lines) since the first call, which starts recording it.
     */
    public static synchronized String stdout() {
        if (!teeing) {
            teeing = true;
            // Every byte still reaches the original stream as well as the record.
            PrintStream original = System.out;
            System.setOut(new PrintStream(new OutputStream() {
                @Override
                public void write(int b) {
                    original.write(b);
                    STDOUT.write(b);
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    original.write(b, off, len);
                    STDOUT.write(b, off, len);
                }
            }, true));
        }
        // Decoded with the platform default charset.
        return STDOUT.toString();
    }

    /**
     * An event for the action as the IDE stand-in's toolbar makes it.
     */
    public static AnActionEvent event(AnAction action) {
        // No input event and modifiers 0, at the "MainToolbar" place.
        return new AnActionEvent(null, DataManager.getInstance().getDataContext(), "MainToolbar",
                action.getTemplatePresentation(), ActionManager.getInstance(), 0);
    }

    /**
     * Waits for a showing window of the type and returns it.
     */
    public static <T extends Window> T window(Class<T> type) throws InterruptedException {
        waitFor(() -> showing(type) != null, 20000);
        return showing(type);
    }

    public static <T extends Window> T showing(Class<T> type) {
        for (Window w : Window.getWindows()) {
            if (type.isInstance(w) && w.isShowing()) {
                return type.cast(w);
            }
        }
        return null;
    }

    /**
     * The first component of the type under root (depth first) that matches.
     */
    public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> matches) {
        // Depth first and pre-order; root itself is never tested.
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && matches.test(type.cast(c))) {
                return type.cast(c);
            }
            T found = c instanceof Container ? find((Container) c, type, matches) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Clicks the button with the text on the event thread; returns once its handler (and any message box) is done.
     */
    public static void click(Container root, String text) throws Exception {
        // If no button has the text, doClick on null throws; invokeAndWait rethrows it wrapped in
        // InvocationTargetException.
        SwingUtilities.invokeAndWait(() -> find(root, JButton.class, b -> text.equals(b.getText())).doClick());
    }
}
