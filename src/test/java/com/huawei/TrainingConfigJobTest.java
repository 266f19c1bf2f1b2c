/*
 * Drives the training configuration dialog, which it opens through its registered action. Inputs
 * are located by their label: the label's row is looked up in its parent's GridLayoutManager, and
 * the component in the wanted column of that row is returned, unwrapped from a scroll pane. One
 * test steps through a table of bad values: each Apply must raise a message starting with the
 * expected text while the dialog stays open. Another test uses an unreachable region and expects
 * empty lists. The last test applies a valid config, checks the stored job and the saved settings
 * file, reopens the dialog to check restored fields, then runs, stops and awaits the end.
 */
package com.huawei;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.action.StopTrainingAction;
import com.huawei.instance.SingleInstance;
import com.huawei.instance.train.Config;
import com.huawei.instance.train.TrainingJob;
import com.huawei.instance.train.TrainingJobStore;
import com.huawei.ui.EditTrainingConfigDialog;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

/**
 * The "Edit Training Configuration" dialog: service data, checks, Apply, restore, Apply and Run.
 */
class TrainingConfigJobTest {
    /**
     * Starts the harness and logs in with HEC before showing the dialog, since other tests change
     * the shared credential.
     */
    private static EditTrainingConfigDialog open() throws Exception {
        StandIn.start();
        StandIn.useHec();
        return show();
    }

    private static EditTrainingConfigDialog show() throws Exception {
        AnAction action = ActionManager.getInstance().getAction("MAToolkit.EditTrainingConfig");
        // The action is queued with invokeLater because it shows the dialog, which would block an
        // invokeAndWait. StandIn.window then polls up to 20 s for the showing dialog.
        SwingUtilities.invokeLater(() -> action.actionPerformed(StandIn.event(action)));
        return StandIn.window(EditTrainingConfigDialog.class);
    }

    /** The input in column 1 (or 2) of the row that the label starts. */
    private static JComponent at(Container root, String label, int column) {
        // The label text must match exactly, including its trailing colon. Column 1 holds the main
        // input, and column 2 holds the second one, such as the version combo next to "AI
        // Engine:".
        JLabel l = StandIn.find(root, JLabel.class, x -> label.equals(x.getText()));
        GridLayoutManager grid = (GridLayoutManager) l.getParent().getLayout();
        int row = grid.getConstraintsForComponent(l).getRow();
        for (Component c : l.getParent().getComponents()) {
            GridConstraints gc = grid.getConstraintsForComponent(c);
            if (gc.getRow() == row && gc.getColumn() == column) {
                // Multi-line inputs sit inside a JScrollPane, so the viewport's view is returned
                // instead of the scroll pane.
                return c instanceof JScrollPane ? (JComponent) ((JScrollPane) c).getViewport().getView() : (JComponent) c;
            }
        }
        throw new AssertionError(label);
    }

    private static String text(Container root, String label) {
        JComponent c = at(root, label, 1);
        // TextFieldWithBrowseButton is read through its own getText; every other input is treated
        // as a JTextComponent.
        return c instanceof TextFieldWithBrowseButton ? ((TextFieldWithBrowseButton) c).getText() : ((JTextComponent) c).getText();
    }

    private static void set(Container root, String label, String value) throws Exception {
        // The lookup and the write both run on the event thread.
        SwingUtilities.invokeAndWait(() -> {
            JComponent c = at(root, label, 1);
            if (c instanceof TextFieldWithBrowseButton) {
                ((TextFieldWithBrowseButton) c).setText(value);
            } else {
                ((JTextComponent) c).setText(value);
            }
        });
    }

    private static JComboBox<?> combo(Container root, String label, int column) {
        return (JComboBox<?>) at(root, label, column);
    }

    private static Map<String, String> valid(Project project, String jobName) {
        // LinkedHashMap keeps the entry order, so fill sets the fields in this order. A boot file
        // inside the project base is what fills Code Directory.
        Map<String, String> v = new LinkedHashMap<>();
        v.put("Job Name:", jobName);
        v.put("Job Description:", "first try");
        v.put("OBS Path:", "/bucket-a/");
        v.put("Data Path in OBS:", "/bucket-a/data/");
        v.put("Boot File Path:", project.getBasePath() + "/train.py");
        v.put("Running Parameters:", "epochs=2;lr=0.1");
        return v;
    }

    private static void fill(Container root, Map<String, String> values) throws Exception {
        for (Map.Entry<String, String> e : values.entrySet()) {
            set(root, e.getKey(), e.getValue());
        }
    }

    @Test
    void checksRefuseBadInput() throws Exception {
        Project project = StandIn.start();
        EditTrainingConfigDialog dialog = open();
        Map<String, String> valid = valid(project, "t1-checks");
        fill(dialog, valid);
        // The boot file inside the project fills the code directory.
        assertEquals(project.getBasePath(), text(dialog, "Code Directory:"));
        // Code Directory is added only after fill, so the loop can put it back once a case has
        // changed it.
        valid.put("Code Directory:", project.getBasePath());
        // Each row is {label, bad value, expected message prefix}. For example, "/tmp/other.py"
        // lies outside the project, and base + "/src" is inside it but does not hold train.py.
        String[][] cases = {
            {"Job Name:", "bad name", "Job Name must be 1 to 64 characters"},
            {"Job Description:", "a<b", "Job Description must be 0 to 256 characters"},
            {"OBS Path:", " ", "OBS Path can not be empty."},
            {"OBS Path:", "///", "OBS Path should be in the format"},
            {"Data Path in OBS:", "", "Data Path in OBS can not be empty."},
            {"Data Path in OBS:", "/", "Data Path in OBS should be in the format"},
            {"Boot File Path:", "", "Boot File Path can not be empty."},
            {"Code Directory:", "", "Code Directory can not be empty."},
            {"Boot File Path:", "/tmp/other.py", "Boot File Path must in the project directory"},
            {"Code Directory:", "/tmp", "Code Directory must in the project directory"},
            {"Code Directory:", project.getBasePath() + "/src", "Code Directory must contains the boot file"},
            {"Running Parameters:", "a=b=c", "Running Parameters must in the format"},
        };
        for (String[] c : cases) {
            // The message count is taken before Apply, and the loop waits up to 5 s for a new
            // message; the newest entry is then checked.
            int before = StandIn.MESSAGES.size();
            set(dialog, c[0], c[1]);
            StandIn.click(dialog, "Apply");
            StandIn.waitFor(() -> StandIn.MESSAGES.size() > before, 5000);
            String shown = StandIn.MESSAGES.get(StandIn.MESSAGES.size() - 1);
            assertTrue(shown.startsWith(c[2]), c[1] + " -> " + shown);
            assertTrue(dialog.isShowing());
            set(dialog, c[0], valid.get(c[0]));
        }
        StandIn.click(dialog, "Cancel");
    }

    @Test
    void opensWithEmptyListsWhenTheServiceGivesNoEngines() throws Exception {
        StandIn.start();
        StandIn.useHec();
        // The service of this region can't be reached, so its engine list is empty.
        SingleInstance.getInstance().getCredential().setRegion("cn-east-3");
        try {
            EditTrainingConfigDialog dialog = show();
            assertEquals(0, combo(dialog, "AI Engine:", 1).getItemCount());
            assertEquals(0, combo(dialog, "Specifications:", 1).getItemCount());
            StandIn.click(dialog, "Cancel");
        } finally {
            StandIn.useHec();
        }
    }

    @Test
    void applySavesReopenRestoresAndApplyAndRunStarts() throws Exception {
        Project project = StandIn.start();
        SingleInstance si = SingleInstance.getInstance();
        EditTrainingConfigDialog dialog = open();
        JComboBox<?> engine = combo(dialog, "AI Engine:", 1);
        // The HEC region offers two engines. Choosing one fills the version combo in column 2 with
        // that engine's first version and sets the spec list: PyTorch gives 2 specs, TensorFlow
        // gives 3.
        assertEquals(2, engine.getItemCount());
        SwingUtilities.invokeAndWait(() -> engine.setSelectedItem("PyTorch"));
        assertEquals("PyTorch-1.4.0-python3.6", combo(dialog, "AI Engine:", 2).getSelectedItem());
        assertEquals(2, combo(dialog, "Specifications:", 1).getItemCount());
        SwingUtilities.invokeAndWait(() -> engine.setSelectedItem("TensorFlow"));
        assertEquals("TF-1.13.1-python3.6", combo(dialog, "AI Engine:", 2).getSelectedItem());
        JComboBox<?> spec = combo(dialog, "Specifications:", 1);
        assertEquals(3, spec.getItemCount());
        assertTrue(String.valueOf(spec.getItemAt(2)).contains("P4"));
        // The remainder of millis modulo 100000 lies between 0 and 99999, so repeated runs are
        // likely to use a new job name.
        String jobName = "t1-config-" + System.currentTimeMillis() % 100000;
        fill(dialog, valid(project, jobName));
        JSpinner nodes = (JSpinner) at(dialog, "Compute Nodes:", 1);
        SwingUtilities.invokeAndWait(() -> {
            // Spec index 1 is expected to be saved as spec id 2, and 3 nodes as a worker count of
            // 3.
            spec.setSelectedIndex(1);
            nodes.setValue(3);
        });
        StandIn.click(dialog, "Apply");
        // A valid Apply closes the dialog, so it is no longer showing once click returns.
        assertTrue(!dialog.isShowing());

        TrainingJob job = si.getJob(project);
        Config config = job.getConfiguration().getConfig();
        assertEquals(jobName, job.getConfiguration().getJobName());
        assertEquals("TensorFlow/TF-1.13.1-python3.6/1", config.getEngineName() + "/" + config.getEngineVersion() + "/" + config.getEngineId());
        assertEquals(2, config.getSpecId());
        assertEquals(3, config.getWorkerServerNum());
        // "epochs=2;lr=0.1" gives two parameters, one per ';'-separated pair.
        assertEquals(2, config.getParameterList().size());
        // The store maps to per-project maps keyed by project name, and == requires that very job
        // object to be stored.
        assertTrue(ServiceManager.getService(TrainingJobStore.class).getTrainingJobMap().values().stream()
                .anyMatch(m -> m.get(project.getName()) == job));
        // saveSettings writes the store out, so the options file must then contain the job name.
        ApplicationManager.getApplication().saveSettings();
        String saved = new String(Files.readAllBytes(new File(PathManager.getOptionsPath(),
                "modelarts-toolkit-training-jobs.xml").toPath()), "UTF-8");
        assertTrue(saved.contains(jobName));

        // Reopening restores the fields.
        dialog = open();
        assertEquals(jobName, text(dialog, "Job Name:"));
        assertEquals("first try", text(dialog, "Job Description:"));
        assertEquals("TensorFlow", combo(dialog, "AI Engine:", 1).getSelectedItem());
        assertEquals(1, combo(dialog, "Specifications:", 1).getSelectedIndex());
        assertEquals(3, ((JSpinner) at(dialog, "Compute Nodes:", 1)).getValue());
        assertEquals("/bucket-a/", text(dialog, "OBS Path:"));
        assertEquals(project.getBasePath(), text(dialog, "Code Directory:"));
        assertEquals("epochs=2;lr=0.1", text(dialog, "Running Parameters:"));

        // Apply and Run starts the training task; stop it and wait for it to close.
        JTextPane console = (JTextPane) ((JScrollPane) si.getMAEventLogWindow(project).getView().getComponent())
                .getViewport().getView();
        // Console text from before the run is skipped by searching only from mark.
        int mark = console.getDocument().getLength();
        StandIn.click(dialog, "Apply and Run");
        assertNotNull(si.getTask(project));
        StandIn.waitFor(() -> console.getText().indexOf("Begin to check training configuration.", mark) >= 0, 10000);
        AnAction stop = ActionManager.getInstance().getAction("MAToolkit.stopMATrain");
        assertTrue(stop instanceof StopTrainingAction);
        stop.actionPerformed(StandIn.event(stop));
        // The task counts as ended when it is either stopped or finished. The console must then
        // show one of the two closing lines, where (?s) lets the pattern span line breaks.
        StandIn.waitFor(() -> si.getTask(project).isStop() || si.getTask(project).isFinish(), 10000);
        StandIn.waitFor(() -> console.getText().substring(mark).matches("(?s).*(Stop the job Success|Training is Finished).*"), 30000);
    }
}
