/*
 * Drives the deploy flow end to end through the explorer tree and the deploy dialog it opens from
 * a version's popup menu. Two versions of one job are created, and only the second is given a
 * model config.json. The first round checks that a blank service name is refused while the dialog
 * stays open, and that deploying the first version reports the missing config.json in the event
 * log. The second round picks the second version, sets the instance count and environment
 * variables, and reads the running service's config back through the service API. Each round takes
 * the event-log length as a mark first, so it only inspects text its own click added.
 */
package com.huawei;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.instance.SingleInstance;
import com.huawei.instance.train.TrainingJob;
import com.huawei.service.APIGService;
import com.huawei.ui.DeployToServiceDialog;
import com.intellij.openapi.project.Project;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

/**
 * The explorer's "Deploy to Service" opens the deploy dialog; OK imports, publishes and
 * deploys the version, printing the status in the Event Log.
 */
class DeployJobTest {
    @Test
    void deployVersionAsRealTimeService() throws Exception {
        Project p = StandIn.start();
        StandIn.useHec();
        // A null job id creates the job "t2deploy" with version V0001, and the next call passes
        // that job's id so V0002 lands in the same job.
        TrainingJob job = TrainingJobsTest.apiRun("t2deploy", null, "pass\n", "V0001");
        TrainingJobsTest.apiRun("t2deploy", job.getJobId(), "pass\n", "V0002");
        // Only V0002 gets model/config.json, which is why the first deploy of V0001 ends with the
        // missing-config message and the second deploy of V0002 goes through.
        File model = new File(TrainingJobsTest.OBS, "t2deploy/output/V0002/model/config.json");
        model.getParentFile().mkdirs();
        Files.writeString(model.toPath(), "{\"model_type\": \"TensorFlow\"}");
        JTree tree = ExplorerJobTest.reload(p);
        // Versions appear only after the job node is expanded, and expand asserts the job had no
        // children before, so the lookup of V0001 must come after it.
        DefaultMutableTreeNode version = ExplorerJobTest.child(ExplorerJobTest.expand(tree, "t2deploy"), "V0001");
        // open() right-clicks inside the bounds of the selected path, so the selection has to be
        // set first, on the event thread.
        SwingUtilities.invokeAndWait(() -> tree.setSelectionPath(new TreePath(version.getPath())));

        DeployToServiceDialog dialog = open(tree);
        // The dialog arrives preset from the tree selection; the first combo (in depth-first order
        // from all) holds the job and the second holds the version.
        assertEquals("t2deploy", all(dialog, JComboBox.class).get(0).getSelectedItem());
        assertEquals("V0001", all(dialog, JComboBox.class).get(1).getSelectedItem());
        JTextField name = field(dialog);
        // A single space counts as no name, as the expected message shows.
        SwingUtilities.invokeAndWait(() -> name.setText(" "));
        // ok() blocks in doClick until the message box is gone, which StandIn's closer thread
        // records into MESSAGES and disposes.
        ok(dialog);
        assertEquals("Service Name can not be empty.", TrainingJobsTest.lastMessage());
        assertTrue(dialog.isShowing());
        // The current event-log length is the mark; substring(mark) later sees only what this
        // deploy writes.
        int mark = TrainingJobsTest.text(p, TrainingJobsTest.EVENT).length();
        SwingUtilities.invokeAndWait(() -> name.setText("t2-service-a"));
        ok(dialog);
        TrainingJobsTest.await(() -> TrainingJobsTest.text(p, TrainingJobsTest.EVENT).substring(mark),
                "Please make sure config.json is in your model directory.", 10000);
        // Waits for the deploying flag to clear so the second dialog does not start while the
        // first deploy is still running; waitFor throws an AssertionError after 5 s.
        StandIn.waitFor(() -> !SingleInstance.getInstance().isDeploying(p), 5000);

        DeployToServiceDialog second = open(tree);
        JTextField name2 = field(second);
        SwingUtilities.invokeAndWait(() -> {
            all(second, JComboBox.class).get(1).setSelectedItem("V0002");
            name2.setText("t2-service-b");
            // The spinner value 2 is what comes back as instance_count in the service config.
            all(second, JSpinner.class).get(0).setValue(2);
            // The environment field is the first component of exact class JTextField that is not
            // the name field. "A=1;B=2" is expected back as envs {"A":"1","B":"2"}.
            all(second, JTextField.class).stream().filter(f -> f.getClass() == JTextField.class && f != name2)
                    .findFirst().get().setText("A=1;B=2");
        });
        int mark2 = TrainingJobsTest.text(p, TrainingJobsTest.EVENT).length();
        ok(second);
        // The 40 s limit covers the import, publish and deploy steps, whose success lines must all
        // be in the text after mark2.
        String ev = TrainingJobsTest.await(() -> TrainingJobsTest.text(p, TrainingJobsTest.EVENT).substring(mark2),
                "Deploy service finished. Service status is running", 40000);
        assertTrue(ev.contains("Import model success.") && ev.contains("Publish model success.")
                && ev.contains("Service name : t2-service-b") && ev.contains("Deploy service progress : "), ev);
        // The service id is the run of non-space characters after "Service id : ", and it is used
        // to query the service status.
        Matcher id = Pattern.compile("Service id : (\\S+)").matcher(ev);
        assertTrue(id.find(), ev);
        // The status message is parsed as JSON, and the first entry of its "config" array is
        // taken. path() yields a missing node rather than null, so a wrong shape fails the asserts
        // instead of throwing.
        JsonNode config = new ObjectMapper().readTree(APIGService.getDeduceServiceStatus(
                SingleInstance.getInstance().getCredential(), id.group(1)).getMessage()).path("config").path(0);
        assertEquals(2, config.path("instance_count").asInt());
        assertEquals("{\"A\":\"1\",\"B\":\"2\"}", config.path("envs").toString());
    }

    /**
     * Right-clicks the selected row and picks "Deploy to Service" in the popup.
     */
    private static DeployToServiceDialog open(JTree tree) throws Exception {
        // Dispatches a right-button press 2 px inside the row bounds with the popup-trigger flag
        // set, all within one event-thread task.
        SwingUtilities.invokeAndWait(() -> {
            Rectangle r = tree.getPathBounds(tree.getSelectionPath());
            tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    InputEvent.BUTTON3_DOWN_MASK, r.x + 2, r.y + 2, 1, true, MouseEvent.BUTTON3));
        });
        AtomicReference<JMenuItem> item = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            // Every window is searched because the popup may live in its own window; isShowing
            // skips menu items left over from earlier popups.
            for (Window w : Window.getWindows()) {
                for (JMenuItem m : all(w, JMenuItem.class)) {
                    if (m.isShowing() && m.getText().equals("Deploy to Service")) {
                        item.set(m);
                    }
                }
            }
        });
        // invokeLater rather than invokeAndWait, because the click opens the dialog and waiting on
        // it would block the test thread. The popup is hidden first.
        SwingUtilities.invokeLater(() -> {
            item.get().getParent().setVisible(false);
            item.get().doClick();
        });
        AtomicReference<DeployToServiceDialog> dialog = new AtomicReference<>();
        // Polls the open windows until a showing deploy dialog appears, failing after 10 s.
        StandIn.waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof DeployToServiceDialog && w.isShowing()) {
                    dialog.set((DeployToServiceDialog) w);
                }
            }
            return dialog.get() != null;
        }, 10000);
        return dialog.get();
    }

    /**
     * Picks the first component whose class is exactly JTextField, skipping subclasses. It relies
     * on the service name field coming first in all()'s order.
     */
    private static JTextField field(Container dialog) {
        for (JTextField f : all(dialog, JTextField.class)) {
            if (f.getClass() == JTextField.class) {
                return f;
            }
        }
        throw new AssertionError("no service name field");
    }

    private static void ok(Container dialog) throws Exception {
        for (AbstractButton b : all(dialog, AbstractButton.class)) {
            if ("OK".equals(b.getText())) {
                // invokeAndWait returns only after the OK handler, and any message box it raises,
                // has finished.
                SwingUtilities.invokeAndWait(b::doClick);
                return;
            }
        }
        throw new AssertionError("no OK button");
    }

    /**
     * Collects matches depth-first in pre-order: the component itself, then each child's subtree
     * in getComponents order. Callers depend on this order when they use get(0) and get(1).
     */
    static <T> List<T> all(Component c, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(c)) {
            found.add(type.cast(c));
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                found.addAll(all(child, type));
            }
        }
        return found;
    }
}
