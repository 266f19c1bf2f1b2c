/*
 * End-to-end tests that press the start and stop training toolbar actions on a project from
 * StandIn.start() and then read back what the IDE shows: the event log tool window, the per-worker
 * training log tabs, logs saved under MA_LOG in the project and files under the local OBS folder.
 * Each test calls configure first, which waits until no task is active, empties the job's OBS
 * folder, writes a boot script and stores a TrainingJob for the project. The event log keeps text
 * from earlier tests, so before pressing a test records its length and awaits a needle only in the
 * text added after that mark. apiRun creates other jobs directly through APIGService, which the
 * ROMA tests use to keep the account busy so the started job reports waiting first.
 */
package com.huawei;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.instance.LogContent;
import com.huawei.instance.ResponseMessage;
import com.huawei.instance.SingleInstance;
import com.huawei.instance.train.Config;
import com.huawei.instance.train.TrainingJob;
import com.huawei.instance.train.TrainingJobConfiguration;
import com.huawei.service.APIGService;
import com.huawei.service.GeneralService;
import com.huawei.service.TrainingService;
import com.huawei.task.LoggerTask;
import com.huawei.task.ViewTask;
import com.huawei.util.ConfigUtil;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.module.impl.ModuleManagerImpl;
import com.intellij.openapi.progress.PerformInBackgroundOption;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.Content;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * Start training (HEC and ROMA) and stop it, through the toolbar actions.
 */
class TrainingJobsTest {
    /**
     * Titles of the tool windows the tests read text from.
     */
    static final String EVENT = "ModelArts Event Log";
    static final String LOG = "ModelArts Training Log";
    /**
     * Event line that marks the end of a run and is the usual needle for await.
     */
    static final String DONE = "ModelArts Training is Finished.";
    /**
     * Boot script that prints its command-line arguments, so logs show the --data_url and --lr=0.1
     * the job passes, then sleeps 4 seconds so the job stays running for a while.
     */
    static final String ARGS = "import sys, time\nprint('args', *sys.argv[1:], flush=True)\ntime.sleep(4)\n";
    /**
     * Local directory for the bucket: the root from the standin.obs.root system property, then
     * region and bucket. Tests check uploaded code here and clear job folders here.
     */
    static final File OBS = new File(System.getProperty("standin.obs.root"), StandIn.REGION + "/" + StandIn.BUCKET);

    /**
     * Runs once after all tests and returns to HEC, since the two ROMA tests switch with useRoma.
     */
    @AfterAll
    static void hec() {
        StandIn.useHec();
    }

    @Test
    void hecStartStreamsEveryWorkerLogThenNextVersion() throws Exception {
        Project p = StandIn.start();
        StandIn.useHec();
        TrainingJob job = configure(p, "t2hec", 2, ARGS);
        // Length of the event text before the press; only what is appended after this mark is
        // searched.
        int mark = text(p, EVENT).length();
        // Tabs present before the press, so fresh can tell which first tab belongs to this run.
        Content[] old = contents(p, LOG);
        press(p, "MAToolkit.startMATrain");
        JComboBox<?> combo = find(fresh(p, old).getComponent(), JComboBox.class);
        // Switches the new log tab's worker combo box to worker-1 on the EDT while the job runs;
        // afterwards there must still be one tab per worker.
        SwingUtilities.invokeAndWait(() -> combo.setSelectedItem("worker-1"));
        String ev = await(() -> text(p, EVENT).substring(mark), DONE, 40000);
        assertTrue(new File(OBS, "t2hec/code/t2hec.py").isFile(), "code uploaded");
        assertTrue(ev.contains("Training job is created successfully."), ev);
        assertTrue(ev.contains("INFO:Current training job status: Successful"), ev);
        // The first run of a new job writes to version folder V0001 under the configured OBS path
        // and the job name.
        assertTrue(ev.contains("Training Output Path: /bucket-a/t2hec/output/V0001/"), ev);
        assertEquals(2, contents(p, LOG).length, "one tab per worker");
        for (Content c : contents(p, LOG)) {
            String log = text(c.getComponent());
            assertTrue(log.contains("--data_url=") && log.contains("--lr=0.1"), log);
            assertTrue(log.contains("INFO:Current training job status: Successful"), log);
        }
        // Each worker's log is also saved in the project as MA_LOG/<job>_<version>_<worker>.log.
        for (String w : new String[] {"worker-0", "worker-1"}) {
            assertTrue(read(new File(p.getBasePath(), "MA_LOG/t2hec_V0001_" + w + ".log")).contains("--data_url="), w);
        }
        String jobId = job.getJobId();
        String versionId = job.getVersionId();

        // Second press on the same stored job: the code is unchanged, so nothing is uploaded, the
        // job id is kept and a new version V0002 with a new version id is made.
        int mark2 = text(p, EVENT).length();
        press(p, "MAToolkit.startMATrain");
        String ev2 = await(() -> text(p, EVENT).substring(mark2), DONE, 40000);
        assertTrue(ev2.contains("No modified code to upload."), ev2);
        assertTrue(ev2.contains("Job id: " + jobId + ", version id: "), ev2);
        assertNotEquals(versionId, job.getVersionId());
        assertTrue(ev2.contains("Training Output Path: /bucket-a/t2hec/output/V0002/"), ev2);
        assertTrue(read(new File(p.getBasePath(), "MA_LOG/t2hec_V0002_worker-0.log")).contains("--data_url="));
    }

    @Test
    void logOfCompletedJobStopsAfterRetriesWhenFetchesFail() throws Exception {
        Project p = StandIn.start();
        StandIn.useHec();
        // Waits for any earlier task to finish before a job is created.
        StandIn.waitFor(() -> idle(p), 60000);
        // A one-line job made through the API client; the test waits until its version detail JSON
        // carries "status":10 before logging.
        TrainingJob job = apiRun("t2drain", null, "pass\n", "V0001");
        StandIn.waitFor(() -> APIGService.getTrainJobVersionDetail(SingleInstance.getInstance().getCredential(), job)
                .getMessage().contains("\"status\":10"), 20000);
        SingleInstance.getInstance().setJob(p, job);
        // Lines of an earlier fetch are still counted when every later fetch fails.
        LogContent log = new LogContent("no-such-worker");
        log.setLines(1);
        ConsoleViewImpl view = new ConsoleViewImpl(p, true);
        ViewTask task = new ViewTask(job, ModuleManagerImpl.getInstance(p).getModules()[0], "t2drain", false,
                PerformInBackgroundOption.ALWAYS_BACKGROUND);
        LoggerTask logger = new LoggerTask(p, view, task, log);
        // printLog must return by itself within 40 s; assertTimeoutPreemptively runs it on another
        // thread and fails the test if it hangs.
        assertTimeoutPreemptively(Duration.ofSeconds(40), logger::printLog);
        assertTrue(text(view.getComponent()).contains("Totally fail 5 times, stop printing log."), text(view.getComponent()));
    }

    @Test
    void startRefusedWithoutLoginOrConfigAndChecksObsPaths() throws Exception {
        Project p = StandIn.start();
        StandIn.useHec();
        configure(p, "t2err", 1, ARGS);
        // Logged-out state is reset in finally, so a throwing press does not leave later tests
        // logged out.
        SingleInstance.getInstance().LOGIN_SUCCESS = false;
        try {
            press(p, "MAToolkit.startMATrain");
        } finally {
            SingleInstance.getInstance().LOGIN_SUCCESS = true;
        }
        // lastMessage reads the last dialog message StandIn recorded.
        assertEquals("Please Log in HuaWei ModelArts First.", lastMessage());
        // With no job stored for the project the start action asks for a configuration.
        SingleInstance.getInstance().setJob(p, null);
        press(p, "MAToolkit.startMATrain");
        assertEquals("Please edit training configuration first.", lastMessage());

        // configure returns the stored job, so changing its Config here changes what the next
        // press uses.
        configure(p, "t2err", 1, ARGS).getConfiguration().getConfig().setObsPath("/no-such-bucket/out");
        int mark = text(p, EVENT).length();
        press(p, "MAToolkit.startMATrain");
        String ev = await(() -> text(p, EVENT).substring(mark), DONE, 20000);
        assertTrue(ev.contains("Check config 'OBS Path' failed. Can not find bucket in region"), ev);
        // The failed OBS path check ends the run before any upload begins.
        assertFalse(ev.contains("Begin to upload"), ev);

        // configure resets the OBS path to /bucket-a/, so only the data path check can fail here.
        configure(p, "t2err", 1, ARGS).getConfiguration().getConfig().setDataDirOnObs("/bucket-a/no-data/");
        int mark2 = text(p, EVENT).length();
        press(p, "MAToolkit.startMATrain");
        ev = await(() -> text(p, EVENT).substring(mark2), DONE, 20000);
        assertTrue(ev.contains("Check config 'Data Path in OBS' failed. Can not find path"), ev);
    }

    @Test
    void stopRunningJob() throws Exception {
        Project p = StandIn.start();
        StandIn.useHec();
        // Script that sleeps 30 s, so the job is still Running when the stop action is pressed.
        TrainingJob job = configure(p, "t2stop", 1, "import time\nprint('started', flush=True)\ntime.sleep(30)\n");
        int mark = text(p, EVENT).length();
        Content[] old = contents(p, LOG);
        press(p, "MAToolkit.startMATrain");
        Content tab = fresh(p, old);
        await(() -> text(tab.getComponent()), "INFO:Current training job status: Running", 20000);
        // A second start while the first job runs is refused with a dialog message.
        press(p, "MAToolkit.startMATrain");
        assertEquals("Only one job can be trained at the same time.", lastMessage());
        assertTrue(stopEnabled(p));
        press(p, "MAToolkit.stopMATrain");
        String ev = await(() -> text(p, EVENT).substring(mark), "Stop the job Success.", 20000);
        // A stopped run never prints the finish line.
        assertFalse(ev.contains(DONE), ev);
        // The message is printed as the task ends, possibly before the stop request has returned.
        StandIn.waitFor(() -> APIGService.getTrainJobVersionDetail(SingleInstance.getInstance().getCredential(), job)
                .getMessage().contains("\"status\":12"), 10000);
        // The stop action turns disabled once the stopped task is over.
        StandIn.waitFor(() -> !stopEnabled(p), 5000);
    }

    @Test
    void romaStartWaitsInQueueThenRuns() throws Exception {
        Project p = StandIn.start();
        StandIn.useRoma();
        // Blocker job of 5 s made through the API, so the configured job first waits in the queue.
        apiRun("t2block6", null, "import time\ntime.sleep(5)\n", "V0001");
        configure(p, "t2roma", 1, ARGS);
        int mark = text(p, EVENT).length();
        Content[] old = contents(p, LOG);
        press(p, "MAToolkit.startMATrain");
        String ev = await(() -> text(p, EVENT).substring(mark), "Current training job status is waiting...", 20000);
        assertTrue(ev.contains("Job uid: "), ev);
        assertTrue(new File(OBS, "t2roma/code/t2roma.py").isFile(), "uploaded through the S3 file server");
        // Longer timeout, as the job runs only after the blocker ends.
        ev = await(() -> text(p, EVENT).substring(mark), DONE, 60000);
        assertTrue(ev.contains("Job id: "), ev);
        assertTrue(ev.contains("INFO:Current training job status: Successful"), ev);
        assertTrue(text(fresh(p, old).getComponent()).contains("--data_url="));
    }

    @Test
    void romaStopDeletesWaitingJob() throws Exception {
        Project p = StandIn.start();
        StandIn.useRoma();
        // Blocker of 30 s keeps the configured job waiting until it is stopped.
        TrainingJob blocker = apiRun("t2block7", null, "import time\ntime.sleep(30)\n", "V0001");
        try {
            configure(p, "t2romadel", 1, ARGS);
            int mark = text(p, EVENT).length();
            press(p, "MAToolkit.startMATrain");
            await(() -> text(p, EVENT).substring(mark), "Current training job status is waiting...", 20000);
            press(p, "MAToolkit.stopMATrain");
            // Stopping a job that is still waiting deletes it rather than stopping it.
            String ev = await(() -> text(p, EVENT).substring(mark), "Delete the job success.", 20000);
            assertTrue(ev.contains("The job is in waiting status"), ev);
        } finally {
            // The blocker is stopped in finally so it does not hold the queue for later tests.
            APIGService.stopTrainJob(SingleInstance.getInstance().getCredential(), blocker);
        }
    }

    /**
     * The job EditTrainingConfigDialog's Apply leaves for a new job: code directory = project folder,
     * boot file <name>.py written there, OBS path /bucket-a/, data /bucket-a/data/, lr=0.1. The job's
     * OBS folder is emptied first, so what a run uploads is seen.
     */
    static TrainingJob configure(Project p, String name, int workers, String script) throws Exception {
        // Waits until no task is active, so a running task from an earlier test does not see this
        // job.
        StandIn.waitFor(() -> idle(p), 60000);
        if (new File(OBS, name).exists()) {
            try (Stream<Path> old = Files.walk(new File(OBS, name).toPath())) {
                // Reverse order visits children before their directory, since File.delete does not
                // remove a non-empty directory.
                old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        String dir = new File(p.getBasePath()).getCanonicalPath();
        File boot = new File(dir, name + ".py");
        Files.writeString(boot.toPath(), script);
        // Labels follow the credential's mode; the HEC labels are the texts the check failures
        // name, such as 'OBS Path' and 'Data Path in OBS'.
        boolean roma = SingleInstance.getInstance().getCredential().isRoma();
        TrainingJob job = new TrainingJob();
        job.setVersionName("V0001");
        job.setProjectName(p.getName());
        TrainingJobConfiguration configuration = new TrainingJobConfiguration();
        job.setConfiguration(configuration);
        configuration.setJobName(name);
        configuration.setJobDescription("");
        Config config = new Config();
        configuration.setConfig(config);
        config.setEngineName("TensorFlow");
        config.setEngineVersion("TF-1.13.1-python3.6");
        config.setEngineId(1);
        config.setSpecId(1);
        config.setWorkerServerNum(workers);
        config.setCodeDirectoryLocal(dir);
        config.setBootFilePathLocal(boot.getPath());
        config.setObsPath("/bucket-a/");
        config.setDataDirOnObs("/bucket-a/data/");
        config.setParameterList(ConfigUtil.convertStringToListParameter("lr=0.1"));
        config.setObsBucketLabel(roma ? "S3 Path" : "OBS Path");
        config.setDataDirOnObsLabel(roma ? "Data Path in S3" : "Data Path in OBS");
        // The job is stored for the project and the map is saved, which is where the start action
        // finds it.
        SingleInstance.getInstance().setJob(p, job);
        SingleInstance.getInstance().storeTrainingJobMap();
        return job;
    }

    /**
     * A version made directly through the plug-in's API client (another user of the account), its
     * boot file put in the OBS folder; jobId null makes a new job.
     */
    static TrainingJob apiRun(String name, String jobId, String script, String version) throws Exception {
        // Code folder on OBS for this job; the boot file is written to the matching local folder
        // so the job can run it.
        String code = "/bucket-a/" + name + "/code/";
        Files.createDirectories(new File(OBS, name + "/code").toPath());
        Files.writeString(new File(OBS, name + "/code/boot.py").toPath(), script);
        TrainingJob job = new TrainingJob();
        job.setJobId(jobId);
        job.setConfiguration(new TrainingJobConfiguration());
        job.getConfiguration().setJobName(name);
        Config config = new Config();
        job.getConfiguration().setConfig(config);
        config.setEngineId(1);
        config.setSpecId(1);
        config.setWorkerServerNum(1);
        config.setCodeDirOnObs(code);
        config.setBootFilePathOnObs(code + "boot.py");
        config.setDataDirOnObs("/bucket-a/data/");
        // Output goes to a folder named after the given version.
        config.setTrainOutputDirOnObs("/bucket-a/" + name + "/output/" + version + "/");
        ResponseMessage m = APIGService.createTrainJob(SingleInstance.getInstance().getCredential(), job);
        // A 200 response carries the new job and version ids, parsed out by TrainingService.
        assertEquals(200, m.getCode(), m.getMessage());
        job.setJobId(TrainingService.getJobID(m.getMessage()));
        job.setVersionId(TrainingService.getVersionID(m.getMessage()));
        return job;
    }

    /**
     * The first Training Log tab of the run started after old was taken.
     */
    static Content fresh(Project p, Content[] old) throws InterruptedException {
        // A run either adds the first tab when there were none, or replaces the first tab, which
        // is compared by identity with the old one.
        StandIn.waitFor(() -> contents(p, LOG).length > 0 && (old.length == 0 || contents(p, LOG)[0] != old[0]), 30000);
        return contents(p, LOG)[0];
    }

    /**
     * No task, or one that has ended and printed its last message.
     */
    static boolean idle(Project p) {
        ViewTask task = SingleInstance.getInstance().getTask(p);
        String ev = text(p, EVENT).trim();
        // && binds tighter than ||, so a null task is idle whatever the event log shows; otherwise
        // the task must be over and the log end with a closing message.
        return task == null || (task.isFinish() || task.isStop()) && Stream.of(GeneralService.MES_TASK_DEFAULT,
                GeneralService.MES_TASK_STOP_SUC, GeneralService.MES_TASK_STOP_FAIL, GeneralService.MES_TASK_DELETE_SUC,
                GeneralService.MES_TASK_DELETE_FAIL).anyMatch(ev::endsWith);
    }

    static void press(Project p, String id) throws Exception {
        AnAction action = ActionManager.getInstance().getAction(id);
        // The data context answers only the "project" key; every other key gives null.
        AnActionEvent e = new AnActionEvent(null, key -> "project".equals(key) ? p : null, "MainToolbar",
                action.getTemplatePresentation(), ActionManager.getInstance(), 0);
        // Runs the action on the EDT and waits for actionPerformed to return; background tasks it
        // starts keep running afterwards.
        SwingUtilities.invokeAndWait(() -> action.actionPerformed(e));
    }

    private static boolean stopEnabled(Project p) {
        // update writes into a fresh Presentation, so the action's template presentation is left
        // as it is.
        Presentation presentation = new Presentation();
        ActionManager.getInstance().getAction("MAToolkit.stopMATrain").update(new AnActionEvent(null,
                key -> "project".equals(key) ? p : null, "MainToolbar", presentation, ActionManager.getInstance(), 0));
        return presentation.isEnabled();
    }

    static String lastMessage() {
        // Null when no message has been recorded yet.
        return StandIn.MESSAGES.isEmpty() ? null : StandIn.MESSAGES.get(StandIn.MESSAGES.size() - 1);
    }

    static Content[] contents(Project p, String window) {
        ToolWindow w = ToolWindowManager.getInstance(p).getToolWindow(window);
        // A window that is not registered yet gives an empty array, so callers can poll before the
        // first run.
        return w == null ? new Content[0] : w.getContentManager().getContents();
    }

    /**
     * The text shown in a tool window's consoles and text areas.
     */
    static String text(Project p, String window) {
        StringBuilder sb = new StringBuilder();
        for (Content c : contents(p, window)) {
            sb.append(text(c.getComponent()));
        }
        return sb.toString();
    }

    static String text(Component c) {
        // Depth-first walk that joins the text of every text component with no separator between
        // them.
        StringBuilder sb = new StringBuilder(c instanceof JTextComponent ? ((JTextComponent) c).getText() : "");
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                sb.append(text(child));
            }
        }
        return sb.toString();
    }

    /**
     * Depth-first search that returns the first component of the type, c itself included, or null
     * when none is found.
     */
    static <T> T find(Component c, Class<T> type) {
        if (type.isInstance(c)) {
            return type.cast(c);
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String await(Supplier<String> text, String needle, long millis) throws InterruptedException {
        try {
            StandIn.waitFor(() -> text.get().contains(needle), millis);
        } catch (AssertionError e) {
            // Rethrows with the current text, so a timeout shows what was there instead of the
            // needle.
            throw new AssertionError("no \"" + needle + "\" in:\n" + text.get());
        }
        // Text read again on return, so it may hold more than up to the needle.
        return text.get();
    }

    private static String read(File f) throws Exception {
        // A missing file reads as "", so the contains checks fail with their message instead of
        // throwing.
        return f.isFile() ? Files.readString(f.toPath()) : "";
    }
}
