/*
 * Holds shared constants and static helpers: user-facing messages and status codes used by the
 * login and job code, builders for endpoints and REST URLs, change detection for uploads, and
 * helpers for IDE actions and tool windows. Most URL builders start from getTrainEndPoint, which
 * picks either the gateway or a region-specific host from the credential mode held in
 * SingleInstance, then append a "/v1/{projectID}/..." path. The action helpers build an
 * AnActionEvent from the current data context and call update, so menu enablement is re-evaluated.
 * The explorer refresh methods loop over every window registered in SingleInstance.
 */
package com.huawei.service;

import com.huawei.instance.MAEventLogWindow;
import com.huawei.instance.SingleInstance;
import com.huawei.instance.train.TrainingJob;
import com.huawei.ui.ExplorerToolWindow;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;
import com.intellij.ui.content.impl.ContentImpl;

import java.awt.BorderLayout;
import java.io.File;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.commons.lang.StringUtils;

/**
 * General Service used for simple work.
 */
public class GeneralService {
    /**
     * Console page links for the real-time service list, one per mode; the non-Roma one has a
     * "region=xxx" segment in its text.
     */
    public static final String ROMA_END_URL =
            "http://csb-gateway.example/csb/#/hec/eiwizard/webservice/appId/realtime";
    public static final String HEC_END_URL =
            "https://console.huaweicloud.com/modelarts/?region=xxx#/manage/webservice/real-time";

    public static final String TRAINING_LOG_WINDOW_NAME = "ModelArts Training Log";

    public static final String EVENT_LOG_WINDOW_NAME = "ModelArts Event Log";

    public static final String LOG_VIEW_NAME = "Training Log";

    public static final String VIEW_NAME = "Event Log";

    public static final String POST_STR = "POST";

    public static final String GET_STR = "GET";

    public static final String DELETE_STR = "DELETE";

    public static final String Log_Dir_Name = "MA_LOG";

    public static final String NULL_String = "";

    public static final String Model_Dir_Name = "MA_MODEL";

    /**
     * The ERROR_*_str texts pair with the ERROR_*_int codes in
     * CredentialService.processLoginMessage; loginRoma uses ERROR_41_ROMA in place of the AK/SK
     * text.
     */
    public static final String ERROR_40_str = "Try again later or update plugin.";

    public static final String ERROR_41_str = "Authentication failed, please check your AK/SK.";

    public static final String ERROR_41_ROMA = "Authentication failed, please check your App Id / Token.";

    public static final String ERROR_50_str = "Service unavailable, please try again later.";

    public static final String ERROR_E0_str = "Network exception, please check network or proxy. "
            + "See File->Settings->Http Proxy.";

    public static final String ERROR_COMREQ_str = "Get common http request exception error.";

    public static final int INT_0 = 0;

    public static final int ERROR_40_int = 40;

    public static final int ERROR_41_int = 41;

    public static final int ERROR_50_int = 50;

    public static final int ERROR_E0_int = 0;

    /**
     * Both OK_int and ACCEPT_int equal 200, so a single switch can use only one of them as a case
     * label.
     */
    public static final int OK_int = 200;

    public static final int ACCEPT_int = 200;

    public static final int INT_400 = 400;

    public static final int INT_401 = 401;

    public static final int INT_403 = 403;

    public static final int INT_404 = 404;

    public static final int INT_500 = 500;

    public static final int INT_503 = 503;

    public static final String MES_TASK_STOP_SUC = "Stop the job Success.";

    public static final String MES_TASK_DELETE_SUC = "Delete the job success.";

    public static final String MES_TASK_STOP_FAIL = "Can not Stop the job, please try to stop it on the cloud.";

    public static final String MES_TASK_DELETE_FAIL = "Can not delete the job, please try to delete on the cloud.";

    public static final String MES_TASK_DEFAULT = "ModelArts Training is Finished.";

    public static final String PYTHONRUNNER = "ModelArts.Python.Runner";

    /**
     * A single shared Base64 encoder instance.
     */
    public static final Base64.Encoder encoder = Base64.getEncoder();

    /**
     * Maps a resource-spec display label to the spec code string sent with deployment requests.
     */
    public static final Map<String, String> deduceSpec = new HashMap<String, String>() {{
        put("CPU: 2U 8GiB", "modelarts.vm.cpu.2u");
        put("CPU: 2U 8GiB GPU: 1*P4", "modelarts.vm.gpu.p4");
    }};

    /**
     * Builds a bucket-prefixed OBS host from the region of the stored credential; the bucket is
     * the only parameter. cn-north-7 uses a different domain with port 31943, cn-north-1 leaves
     * the region out of the host, and every other region embeds it. For example, bucket "data" in
     * "cn-south-1" gives a host beginning "data.obs.cn-south-1.".
     */
    public static String getBucketObsEndPoint(String bucket) {
        String region = SingleInstance.getInstance().getCredential().getRegion();
        if (StringUtils.equals(region, "cn-north-7")) {
            return "https://" + bucket + ".obs.cn-north-7.huaweicloud.com:31943";
        } else if (StringUtils.equals(region, "cn-north-1")) {
            return "https://" + bucket + ".obs.myhuaweicloud.com";
        } else {
            return "https://" + bucket + ".obs." + region + ".myhuaweicloud.com";
        }
    }

    /**
     * Same host rules as getBucketObsEndPoint but without a bucket, and without the cn-north-1
     * special case: that region gets the region-embedded form.
     */
    public static String getObsEndPoint(String region) {
        if (StringUtils.equals(region, "cn-north-7")) {
            return "https://obs.cn-north-7.huaweicloud.com:31943";
        } else {
            return "https://obs." + region + ".myhuaweicloud.com";
        }
    }

    public static String getRomaEndPoint() {
        return "http://csb-gateway.example/csb";
    }

    public static String getRomaS3EndPoint() {
        return getRomaEndPoint() + "/api/s3";
    }

    /**
     * IAM uses a single host for every region except cn-north-7, which has its own domain and
     * port.
     */
    public static String getIAMEndPoint(String region) {
        if (StringUtils.equals(region, "cn-north-7")) {
            return "https://iam.cn-north-7.huaweicloud.com:31943";
        } else {
            return "https://iam.myhuaweicloud.com";
        }
    }

    /**
     * In Roma mode the region argument is ignored and every training, model and service URL goes
     * through the gateway path.
     */
    public static String getTrainEndPoint(String region) {
        if (SingleInstance.getInstance().getCredential().isRoma()) {
            return getRomaEndPoint() + "/rest/modelarts";
        } else {
            if (StringUtils.equals(region, "cn-north-7")) {
                return "https://modelarts.cn-north-7.huaweicloud.com:31943";
            } else {
                return "https://modelarts." + region + ".myhuaweicloud.com";
            }
        }
    }

    public static String getIAMProjectURL(String region) {
        return getIAMEndPoint(region) + "/v3/projects";
    }

    public static String getTrainJobVersionInfoURL(String region, String projectID, TrainingJob job) {
        return getTrainEndPoint(region) + "/v1/" + projectID + "/training-jobs/" +
                job.getJobId() + "/versions";
    }

    /**
     * Overload taking the raw numeric job id instead of a TrainingJob; it produces the same path.
     */
    public static String getTrainJobVersionInfoURL(String region, String projectID, long job) {
        return getTrainEndPoint(region) + "/v1/" + projectID + "/training-jobs/" +
                job + "/versions";
    }

    public static String getTrainJobLogNameURL(String region, String projectID, TrainingJob job) {
        return getTrainEndPoint(region) + "/v1/" + projectID + "/training-jobs/" +
                job.getJobId() + "/versions/" + job.getVersionId() + "/log/file-names";
    }

    public static String getTrainJobLogContentURL(String region, String projectID, TrainingJob job) {
        return getTrainEndPoint(region) + "/v1/" + projectID + "/training-jobs/" +
                job.getJobId() + "/versions/" + job.getVersionId() + "/aom-log";
    }

    public static String getTrainJobVersionDetailURL(String region, String projectID, TrainingJob job) {
        return getTrainEndPoint(region) + "/v1/" + projectID + "/training-jobs/" +
                job.getJobId() + "/versions/" + job.getVersionId();
    }

    /**
     * Asks for jobs sorted newest first, with up to 1000 on one page; no further pages are
     * requested here.
     */
    public static String getTrainProjectJobInfoURL(String region, String projectID) {
        return getTrainEndPoint(region) + "/v1/" + projectID +
                "/training-jobs?sortBy=create_time&order=desc&per_page=1000";
    }

    public static String getTrainWaitingJobURL(String region, String projectID) {
        return getTrainEndPoint(region) + "/v1/" + projectID + "/training-jobs/waiting/job";
    }

    /**
     * Creating a job targets the plain training-jobs collection; the HTTP method used by the
     * caller separates it from other uses of that path.
     */
    public static String getCreateNewTrainJobURL(String region, String projectID) {
        return getTrainCommonURL(region, projectID);
    }

    public static String getCreateVersionTrainJobURL(String region, String projectID, TrainingJob job) {
        return getTrainEndPoint(region) + "/v1/" + projectID + "/training-jobs/" +
                job.getJobId() + "/versions";
    }

    private static String getTrainCommonURL(String region, String projectID) {
        return getTrainEndPoint(region) + "/v1/" + projectID + "/training-jobs";
    }

    public static String getStopTrainJobURL(String region, String projectID, TrainingJob job) {
        return getTrainEndPoint(region) + "/v1/" + projectID + "/training-jobs/" +
                job.getJobId() + "/versions/" + job.getVersionId() + "/stop";
    }

    public static String getImportJobModelURL(String region, String projectID) {
        return getTrainEndPoint(region) + "/v1/" + projectID + "/models";
    }

    /**
     * The empty NULL_String selects the whole service list, and any other id selects one service.
     * A null id throws NullPointerException from equals.
     */
    public static String getDeduceServiceStatusURL(String region, String projectID, String id) {
        if (id.equals(NULL_String)) {
            return getTrainEndPoint(region) + "/v1/" + projectID + "/services";
        } else {
            return getTrainEndPoint(region) + "/v1/" + projectID + "/services/" + id;
        }
    }

    public static String getDeployJobModelURL(String region, String projectID) {
        return getTrainEndPoint(region) + "/v1/" + projectID + "/services";
    }

    /**
     * Delete and detail share one model path; only the HTTP method chosen by the caller differs.
     */
    public static String getDeleteJobModelURL(String region, String projectID, String modelID) {
        return getSpecifyJobModelURL(region, projectID, modelID);
    }

    public static String getDetailJobModelURL(String region, String projectID, String modelID) {
        return getSpecifyJobModelURL(region, projectID, modelID);
    }

    private static String getSpecifyJobModelURL(String region, String projectID, String modelID) {
        return getTrainEndPoint(region) + "/v1/" + projectID + "/models/" + modelID;
    }


    public static void showErrorDialog(String message) {
        JOptionPane.showMessageDialog(null, message, "Error", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Returns the entries of upload whose file is new or whose lastModified differs from the
     * snapshot saved for this project on the previous call. With no snapshot, the input map itself
     * is returned. For example, on the second call with A unchanged and B edited, only B is
     * returned.
     */
    public static Map<String, File> getUploadFile(Map<String, File> upload, Project project) {
        Map<String, File> ret = new HashMap<>();
        Map<File, Long> original = SingleInstance.getInstance().getUploadFiles(project);
        if (original != null) {
            for (Map.Entry<String, File> entry : upload.entrySet()) {
                if (original.containsKey(entry.getValue())) {
                    if (original.get(entry.getValue()) == entry.getValue().lastModified()) {
                        continue;
                    } else {
                        ret.put(entry.getKey(), entry.getValue());
                    }
                } else {
                    ret.put(entry.getKey(), entry.getValue());
                }
            }
        } else {
            ret = upload;
        }
        // The snapshot is rebuilt from the whole of upload on every call, so files dropped from
        // upload are forgotten, and the next call compares against this call's timestamps.
        Map<File, Long> resetMap = new HashMap<>();
        for (Map.Entry<String, File> entry : upload.entrySet()) {
            resetMap.put(entry.getValue(), entry.getValue().lastModified());
        }
        SingleInstance.getInstance().setUploadFiles(project, resetMap);
        return ret;
    }

    public static String getSpecInfoURL(String region, String projectID) {
        return getTrainEndPoint(region) + "/v1/" + projectID + "/job/resource-specs";
    }

    public static String getEngineInfoURL(String region, String projectID) {
        return getTrainEndPoint(region) + "/v1/" + projectID + "/job/ai-engines";
    }

    /**
     * ActionManager.getAction returns null for an id that is not registered, and the status
     * helpers below use the result without a check.
     */
    public static AnAction getAction(String actID) {
        return ActionManager.getInstance().getAction(actID);
    }

    /**
     * Re-evaluates the stop action, then the start action, through synthetic events with place
     * "MainMenu", no input event and modifiers 0. changeTrainStatus does the same in the opposite
     * order.
     */
    public static void changeStopStatus() {
        AnAction stopAct = GeneralService.getAction("MAToolkit.stopMATrain");
        AnActionEvent stopEvt = new AnActionEvent(null, DataManager.getInstance().getDataContext(),
                "MainMenu", stopAct.getTemplatePresentation(), ActionManager.getInstance(), 0);
        stopAct.update(stopEvt);

        AnAction action = GeneralService.getAction("MAToolkit.startMATrain");
        AnActionEvent event = new AnActionEvent(null, DataManager.getInstance().getDataContext(),
                "MainMenu", action.getTemplatePresentation(), ActionManager.getInstance(), 0);
        action.update(event);
    }

    public static void changeTrainStatus() {
        AnAction trainAct = GeneralService.getAction("MAToolkit.startMATrain");
        AnActionEvent trainEvt = new AnActionEvent(null, DataManager.getInstance().getDataContext(),
                "MainMenu", trainAct.getTemplatePresentation(), ActionManager.getInstance(), 0);
        trainAct.update(trainEvt);

        AnAction action = GeneralService.getAction("MAToolkit.stopMATrain");
        AnActionEvent event = new AnActionEvent(null, DataManager.getInstance().getDataContext(),
                "MainMenu", action.getTemplatePresentation(), ActionManager.getInstance(), 0);
        action.update(event);
    }

    /**
     * Called by CredentialService.asyncLogin after each login attempt, so the credential action's
     * presentation follows the new state.
     */
    public static void changeCreStatus() {
        AnAction credentialAct = GeneralService.getAction("MAToolkit.EditCredential");
        AnActionEvent event = new AnActionEvent(null, DataManager.getInstance().getDataContext(),
                "MainMenu", credentialAct.getTemplatePresentation(), ActionManager.getInstance(), 0);
        credentialAct.update(event);
    }

    public static String getEditDialogTitle() {
        if (SingleInstance.getInstance().getCredential().isRoma()) {
            return "Edit Roma Credential";
        } else {
            return "Edit HUAWEI CLOUD Credential";
        }
    }

    public static String getDeduceDialogTitle() {
        if (SingleInstance.getInstance().getCredential().isRoma()) {
            return "Deploy to Roma Real-Time Service";
        } else {
            return "Deploy to HUAWEI CLOUD Real-Time Service";
        }
    }

    /**
     * Reuses the event-log tool window if it is registered, otherwise registers it at the bottom.
     * It clears all existing contents, so after each call the window holds exactly one new console
     * tab, and it returns a wrapper around that window and console.
     */
    public static MAEventLogWindow createMALogToolWindow(Project project) {
        ToolWindowManager manager = ToolWindowManager.getInstance(project);
        ToolWindow window = manager.getToolWindow(EVENT_LOG_WINDOW_NAME);
        if (null == window) {
            window = manager.registerToolWindow(EVENT_LOG_WINDOW_NAME, false, ToolWindowAnchor.BOTTOM);
        }
        ConsoleView view = new ConsoleViewImpl(project, true);
        ContentManager contentManager = window.getContentManager();
        contentManager.removeAllContents(true);
        contentManager.addContent(createContent(view, VIEW_NAME, ""));
        return new MAEventLogWindow(window, view);
    }

    private static Content createContent(ConsoleView view, String title, String description) {
        Content ret = new ContentImpl(createConsolePanel(view), description, true);
        ret.setTabName(title);
        ret.setDisplayName(title);
        // Tying the console to the content as its disposer means the removeAllContents(true) in
        // the next createMALogToolWindow call disposes the previous console.
        ret.setDisposer(view);
        return ret;
    }

    private static JComponent createConsolePanel(ConsoleView view) {
        JPanel ret = new JPanel();
        ret.setLayout(new BorderLayout());
        // "Center" is the BorderLayout.CENTER constraint, so the console fills the panel.
        ret.add(view.getComponent(), "Center");
        return ret;
    }

    /**
     * Clears the contents and selection of every registered explorer window without rebuilding its
     * tree; refreshAllComponents rebuilds the trees instead and is what asyncLogin calls after a
     * successful login.
     */
    public static void refreshAllEventComponents() {
        for (ExplorerToolWindow w : SingleInstance.getInstance().getALLExplorerWindow()) {
            w.clearToolWindow();
            w.clearSelection();
        }
    }

    public static void refreshAllComponents() {
        for (ExplorerToolWindow w : SingleInstance.getInstance().getALLExplorerWindow()) {
            w.initTree();
        }
    }
}
