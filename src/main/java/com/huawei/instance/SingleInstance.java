/*
 * Process-wide singleton that holds plugin state keyed by IDE project: explorer windows, view
 * tasks, deploy flags, lock objects, upload file maps, event log windows and the current training
 * job per project. It loads the stored credential once when it is built. It also keeps training
 * jobs grouped by a key derived from that credential, restored from the TrainingJobStore service
 * and written back to it. All maps are plain HashMaps, and only getSyncObj is synchronized; it
 * hands out per-project lock objects for callers to synchronize on.
 */
package com.huawei.instance;

import com.huawei.instance.train.TrainingJob;
import com.huawei.instance.train.TrainingJobStore;
import com.huawei.service.CredentialService;
import com.huawei.service.EncodeService;
import com.huawei.service.GeneralService;
import com.huawei.task.ViewTask;
import com.huawei.ui.ExplorerToolWindow;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.module.impl.ModuleManagerImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.net.HttpConfigurable;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class SingleInstance {
    /**
     * Created eagerly when the class loads, so the constructor runs once and reads the credential
     * and the store at that moment.
     */
    private static SingleInstance self = new SingleInstance();

    private static Map<Project, MAEventLogWindow> maEventLogWindowMap = new HashMap<>();

    public boolean LOGIN_SUCCESS = false;
    private Map<Project, ExplorerToolWindow> explorerToolWindowMap;

    private Map<Project, ViewTask> taskMap;

    private Map<Project, Boolean> deployMap;


    private Map<Project, Object> objMap;

    private Map<Project, Map<File, Long>> uploadFiles;
    private Map<Project, TrainingJob> job = new HashMap<>();
    // key: derived from credential   value: project name and trainingjob
    private Map<String, Map<String, TrainingJob>> trainingJobMap;
    private Boolean winOS = false;
    private Credential credential;

    private SingleInstance() {
        this.uploadFiles = new HashMap<>();
        this.trainingJobMap = new HashMap<>();
        credential = CredentialService.getStoredCredential();

        this.taskMap = new HashMap<>();
        this.objMap = new HashMap<>();
        this.deployMap = new HashMap<>();
        this.explorerToolWindowMap = new HashMap<>();
        // Any os.name containing "Win", such as "Windows 10", marks the OS as Windows.
        if (System.getProperty("os.name").contains("Win")) {
            winOS = true;
        }
        // Replaces the empty map assigned above with the one held by TrainingJobStore.
        restoreTrainingJobMap();
    }

    public static SingleInstance getInstance() {
        return self;
    }

    public Module getCurrentModule(AnActionEvent anActionEvent) {
        VirtualFile file = anActionEvent.getData(PlatformDataKeys.VIRTUAL_FILE);
        Project project = anActionEvent.getProject();
        // Falls back to a module search when no file is selected or when the file's canonical path
        // does not contain the project base path.
        if (null == file || !file.getCanonicalPath().contains(project.getBasePath())) {
            Module[] modules = ModuleManagerImpl.getInstance(project).getModules();
            int index = 0;
            // Finds the first module that has a module file and whose name equals the project
            // name, ignoring case. For project "demo" with modules "lib" and "Demo", index stops
            // at 1 and "Demo" is returned. With no match, the first module is returned.
            while (index < modules.length && (modules[index].getModuleFile() == null
                    || !modules[index].getName().equalsIgnoreCase(project.getName()))) {
                index++;
            }
            if (index == modules.length) {
                return modules[0];
            }
            return modules[index];
        }
        return ModuleUtil.findModuleForFile(file, anActionEvent.getProject());
    }

    /**
     * Synchronized so that two threads asking for the same project cannot create two lock objects;
     * every later call returns the same object.
     */
    public synchronized Object getSyncObj(Project project) {
        if (!objMap.containsKey(project)) {
            objMap.put(project, new Object());
        }
        return objMap.get(project);
    }

    public Credential getCredential() {
        return credential;
    }

    public Boolean isWinOS() {
        return winOS;
    }


    public CustProxy getProxy() {
        CustProxy ret = null;
        HttpConfigurable httpCfg = HttpConfigurable.getInstance();
        // Returns null when the IDE has no HTTP proxy enabled, so callers must handle null.
        if (!httpCfg.USE_HTTP_PROXY) {
            return ret;
        }
        if (httpCfg.PROXY_AUTHENTICATION) {
            // With proxy authentication, the stored login and plain password are passed; otherwise
            // login and password are empty strings.
            ret = new CustProxy(httpCfg.PROXY_HOST, httpCfg.PROXY_PORT, httpCfg.getProxyLogin(), httpCfg.getPlainProxyPassword());
        } else {
            ret = new CustProxy(httpCfg.PROXY_HOST, httpCfg.PROXY_PORT, "", "");
        }
        return ret;
    }

    public TrainingJob getJob(Project project) {
        return job.get(project);
    }

    public void setJob(Project project, TrainingJob job) {
        this.job.put(project, job);
    }

    /**
     * Clears the current job of every project, not only one.
     */
    public void setJobNull() {
        job.clear();
    }

    public Map<String, TrainingJob> getTrainingJobMap() {
        String key = getTrainingJobMapKey();
        // An empty key, or a key with no stored entry, yields a fresh empty map that is not kept.
        // Changes to it are lost unless they go through setJob and storeTrainingJobMap.
        if (StringUtils.isNotEmpty(key) && trainingJobMap.containsKey(key)) {
            return trainingJobMap.get(key);
        }
        return new HashMap<>();
    }

    private String getTrainingJobMapKey() {
        String key;
        // When isRoma is true, account, app id and region are joined with underscores; for example
        // "acc", "app1" and "r1" give "acc_app1_r1". Other credentials use EncodeService's key for
        // the project id.
        if (this.credential.isRoma()) {
            key = this.credential.getW3Account() + "_" + this.credential.getAppId() + "_" + this.credential.getRegion();
        } else {
            key = EncodeService.getEncodeKey(this.credential.getProjectId());
        }
        return key;
    }

    public void storeTrainingJobMap() {
        String key = getTrainingJobMapKey();
        // Without a key, nothing is merged or saved.
        if (StringUtils.isEmpty(key)) {
            return;
        }
        // Each project's current job is stored under the project's name. It overwrites any job
        // already saved under that name for this key, and jobs under other names stay.
        if (trainingJobMap.containsKey(key)) {
            for (Map.Entry<Project, TrainingJob> entry : job.entrySet()) {
                trainingJobMap.get(key).put(entry.getKey().getName(), entry.getValue());
            }
        } else {
            Map<String, TrainingJob> map = new HashMap<>();
            for (Map.Entry<Project, TrainingJob> entry : job.entrySet()) {
                map.put(entry.getKey().getName(), entry.getValue());
            }
            trainingJobMap.put(key, map);
        }
        // The whole map, covering every credential key, is handed to the store, not only the
        // current key's entry.
        TrainingJobStore trainingJobStore = ServiceManager.getService(TrainingJobStore.class);
        trainingJobStore.setTrainingJobMap(trainingJobMap);
    }

    public void restoreTrainingJobMap() {
        TrainingJobStore trainingJobStore = ServiceManager.getService(TrainingJobStore.class);
        // Overwrites the in-memory map, dropping any entries that were not yet stored.
        trainingJobMap = trainingJobStore.getTrainingJobMap();
    }

    public Map<File, Long> getUploadFiles(Project project) {
        return uploadFiles.get(project);
    }

    public void setUploadFiles(Project project, Map<File, Long> uploadFiles) {
        this.uploadFiles.put(project, uploadFiles);
    }

    public ViewTask getTask(Project project) {
        return taskMap.get(project);
    }

    public void setTask(Project project, ViewTask overviewTask) {
        taskMap.put(project, overviewTask);
    }

    public ExplorerToolWindow getExplorerWindow(Project project) {
        return explorerToolWindowMap.get(project);
    }

    public Collection<ExplorerToolWindow> getALLExplorerWindow() {
        return explorerToolWindowMap.values();
    }

    public void setExplorerWindow(Project project, ExplorerToolWindow explorerToolWindow) {
        explorerToolWindowMap.put(project, explorerToolWindow);
    }

    public MAEventLogWindow getMAEventLogWindow(Project project) {
        MAEventLogWindow toolWindow = maEventLogWindowMap.get(project);

        // Created on first request through GeneralService and then cached for the project.
        if (toolWindow == null){
            toolWindow = GeneralService.createMALogToolWindow(project);
            this.setToolWindow(project, toolWindow);
        }
        // Every call shows the window, with an empty callback after showing.
        toolWindow.getWindow().show(() -> {
        });
        return toolWindow;
    }

    public void setToolWindow(Project project, MAEventLogWindow toolWindow) {
        maEventLogWindowMap.put(project, toolWindow);
    }


    public void setDeploying(Project project, boolean deploying) {
        deployMap.put(project, deploying);
    }

    public boolean isDeploying(Project project) {
        // A project never set is recorded as not deploying, so the unboxing below never meets
        // null.
        if (!deployMap.containsKey(project)) {
            deployMap.put(project, false);
        }
        return deployMap.get(project);
    }
}
