/*
 * A background IDE task that submits a training job to the cloud service and then follows it until
 * its log views are done. run() walks a fixed chain of steps: check the config, upload changed
 * code, fetch the previous version, create the output directory, create the job, resolve its ids,
 * make the local log directory, fetch log names, open log views, then poll. Each step runs only
 * while the volatile stop and finish flags are both false, so a step that sets finish skips all
 * later ones. setMainView must be called before run, because run prints to mainView directly. When
 * the task ends, onFinished prints task_mes and refreshes the job's version list in the explorer
 * windows.
 */
package com.huawei.task;

import com.huawei.instance.ResponseMessage;
import com.huawei.instance.SingleInstance;
import com.huawei.instance.explorer.JobVersionInfo;
import com.huawei.instance.train.Config;
import com.huawei.instance.train.TrainingJob;
import com.huawei.instance.train.TrainingJobStatus;
import com.huawei.service.APIGService;
import com.huawei.service.GeneralService;
import com.huawei.service.ObsService;
import com.huawei.service.TrainingService;
import com.huawei.ui.ExplorerToolWindow;
import com.huawei.ui.LoggingOnWindow;
import com.huawei.ui.TestLogForm;
import com.huawei.util.ConfigUtil;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.progress.PerformInBackgroundOption;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class ViewTask extends Task.Backgroundable {
    /**
     * The cap applies to errorSleep calls over the whole task, not to each step; the call that
     * reaches it sets finish.
     */
    private static final int MAX_RETRY_TIMES = 5;
    private static Logger logger = Logger.getInstance(ViewTask.class);
    /**
     * Set from another thread through stopTask; volatile so the loops in run and in the retry
     * waits see it on their next check.
     */
    private volatile boolean stop;
    /**
     * Set by any step that fails, and reused by the polling loop in run as its "all log forms
     * done" flag.
     */
    private volatile boolean finish;
    private ConsoleView mainView;
    private Set<TestLogForm> logFormSet;
    private String name;
    /**
     * Shared by the log-name fetch and the waiting-job poll, and never reset, so their failures
     * add up toward MAX_RETRY_TIMES.
     */
    private int tryTimes;
    private Module module;
    private TrainingJob job;
    private boolean dirFlag;
    /**
     * Printed as error output by onFinished; starts at the GeneralService default and can be
     * replaced through setTask_mes.
     */
    private String task_mes;
    /**
     * Last API response, written by getPreVersion and createTrainJob and read again in
     * createTrainJob's finally block for logging.
     */
    private ResponseMessage message;

    public ViewTask(TrainingJob job, Module module, String title, boolean canBeCancelled, PerformInBackgroundOption backgroundOption) {
        super(module.getProject(), title, canBeCancelled, backgroundOption);
        this.module = module;
        stop = false;
        name = "MA-Train";
        tryTimes = 0;
        this.job = job;
        this.dirFlag = false;
        finish = false;
        task_mes = GeneralService.MES_TASK_DEFAULT;
        message = null;
        mainView = null;
        logFormSet = new HashSet<>();
    }

    public void stopTask() {
        stop = true;
    }

    /**
     * For a job that already has an id, clears the old version fields so a new version is
     * submitted rather than the stored one.
     */
    private void preRunProcess(){
        if(job.getJobId() != null){
            job.setVersionName(null);
            job.setVersionId(null);
            job.setVersionUid(null);
        }
    }
    /**
     * Collects the files under the local code directory, then lets GeneralService.getUploadFile
     * narrow the map; an empty result means nothing changed and is not an error.
     */
    private void uploadFile(){
        try {
            Map<String, File> fileMap = new HashMap<>();
            String localFolder = job.getConfiguration().getConfig().getCodeDirectoryLocal();
            ObsService.getAvailableFiles(myProject, fileMap, localFolder, localFolder.length());
            fileMap = GeneralService.getUploadFile(fileMap, myProject);
            if (fileMap.isEmpty()) {
                printOnView("No modified code to upload.", ConsoleViewContentType.NORMAL_OUTPUT);
            } else {
                ObsService.uploadFile(fileMap,job.getConfiguration().getConfig(), this);

                printOnView("Files are uploaded successfully.", ConsoleViewContentType.NORMAL_OUTPUT);
            }
        } catch (Exception e) {
            logger.info("ViewTask : uploadFile : Fail to upload local files " + e.getMessage());
            printOnView("Failed to upload local files, error message: " + e.getMessage(), ConsoleViewContentType.ERROR_OUTPUT);
            // On failure the project's record of uploaded files is cleared before the task is
            // ended.
            SingleInstance.getInstance().setUploadFiles(myProject,null);
            finish = true;
        }
    }

    /**
     * Runs only for an existing job: a non-200 response or a body that TrainingService cannot
     * parse ends the task. Error code 0 marks a local error, so no HTTP line is printed.
     */
    private void getPreVersion(){
        if(job.getJobId() != null) {
            message = APIGService.getTrainJobVersionInfo(SingleInstance.getInstance().getCredential(), Long.parseLong(job.getJobId()));
            if(message.getCode() != HttpURLConnection.HTTP_OK){
                logger.info("ViewTask : getPreVersion : get preVersion error " + message.getCode() +  message.getMessage());
                printErrorMessage(message);
                finish = true;
            }
            else {
                try {
                    TrainingService.setPreVersionInfo(message.getMessage(),job);
                } catch (IOException e) {
                    printErrorMessage(new ResponseMessage(0,"Parse ModelArts Training Job Version Error"));
                    logger.info("ViewTask : getPreVersion : Parse ModelArts Training Job Version Error" + message.getMessage());
                    finish = true;
                }
            }
        }
    }
    /**
     * Appends the version name and "/" to the output path. For bucket "b" and path "/b/out/",
     * substring(1+2) gives "out/", so with version "V002" the directory "out/V002/" is created and
     * the config path becomes "/b/out/V002/".
     */
    private void createOutPutObsDir(){
        try {
            // The storage directory is created only for Hec credentials, but the config path is
            // extended and saved in both cases.
            if(SingleInstance.getInstance().getCredential().isHec()) {
                ObsService.createObsDir(job.getConfiguration().getConfig().getObsBucket(), job.getConfiguration().getConfig().getTrainOutputDirOnObs().substring(job.getConfiguration().getConfig().getObsBucket().length()+2) + job.getVersionName() + "/");
            }
            job.getConfiguration().getConfig().setTrainOutputDirOnObs(job.getConfiguration().getConfig().getTrainOutputDirOnObs() + job.getVersionName() + "/");
            SingleInstance.getInstance().storeTrainingJobMap();
            // The version name is cleared once it has been folded into the output path.
            job.setVersionName(null);
        } catch (Exception e){
            printErrorMessage(new ResponseMessage(0,"Create Training Obs Output Directory Fail, Please check Network or Obs Path"));
            logger.info("ViewTask : createObsDir : jobConfiguration : " + job.getConfiguration().toString()+ "jobVersion : " + job.getVersionName());
            finish = true;
        }
    }
    /**
     * Job creation holds the project's sync object, which resourceClose also takes, and re-checks
     * stop and finish inside the lock so a task stopped while waiting for it creates nothing.
     */
    private void createTrainJob(){
        try {
            synchronized (SingleInstance.getInstance().getSyncObj(getProject())) {
                if(!stop && !finish) {
                    message = APIGService.createTrainJob(SingleInstance.getInstance().getCredential(), job);
                    // A 200 response still counts as a failure unless
                    // TrainingService.isCreateSuccess accepts the body.
                    if (message.getCode() != HttpURLConnection.HTTP_OK || !TrainingService.isCreateSuccess(message.getMessage())) {
                        message.setMessage("Create training job failed. ");
                        printErrorMessage(message);
                        processJobNameDuplicate(message);
                        finish = true;
                    } else {
                        mainView.print("Training job is created successfully." + System.lineSeparator(), ConsoleViewContentType.NORMAL_OUTPUT);
                    }
                }
            }
            // Id resolution runs outside the lock. Roma credentials go through a path that may
            // wait for the job to leave the waiting state.
            if(!finish) {
                if (SingleInstance.getInstance().getCredential().isRoma()) {
                    setRomaJobIdAndVersionId(message.getMessage());
                } else {
                    setJobIdAndVersionId(message.getMessage());
                }
                // Once the job exists, its name is locked against editing and the change is saved.
                setJobNameEditable(false);
            }
        } catch (Exception e) {
            logger.info("Parse created ModelArts training job info catch exception: " + e.getMessage());
            printErrorMessage(new ResponseMessage(0, "Parse created ModelArts training job info error"));
            finish = true;
        }finally {
            // The job and the last response are logged only when creation ended the task.
            if(finish){
                logger.info("ViewTask : RUN : job is " + job.toString());
                logger.info("ViewTask : RUN : message is " + message.getCode() + message.getMessage());
            }
        }
    }
    @Override
    public void run(@NotNull ProgressIndicator indicator) {
        if (!stop && !finish) {
            mainView.print("Begin to check training configuration." + System.lineSeparator(), ConsoleViewContentType.NORMAL_OUTPUT);
            if (!processObsJobConfig()) {
                finish = true;
            }else {
                preRunProcess();
            }
        }
        if(!stop && !finish) {
            mainView.print("Begin to upload training code." + System.lineSeparator(), ConsoleViewContentType.NORMAL_OUTPUT);
            uploadFile();
        }
        if(!stop && !finish) {
            mainView.print("Begin to get training job pre version." + System.lineSeparator(), ConsoleViewContentType.NORMAL_OUTPUT);
            getPreVersion();
        }
        if(!stop && !finish) {
            createOutPutObsDir();
        }
        if(!stop && !finish){
            mainView.print("Begin to create training job." + System.lineSeparator(), ConsoleViewContentType.NORMAL_OUTPUT);
            createTrainJob();
        }
        logger.info("ViewTask : Begin to create Local Log Directory ");
        // A failed log-directory creation is only a warning; the task goes on without writing a
        // local log file.
        if (!stop && !finish){
            dirFlag = TrainingService.createMADir(module);
            if (!dirFlag){
                mainView.print("Create MA_LOG Directory Failed, can`t write train log to local file." + System.lineSeparator(),ConsoleViewContentType.NORMAL_OUTPUT);
            }
            mainView.print("Begin to get training job log." + System.lineSeparator() + "-------------------------------" + System.lineSeparator(), ConsoleViewContentType.NORMAL_OUTPUT);
        }
        logger.info("ViewTask : Begin to get training job logName ");
        if (!stop && !finish){
            List<String> logNames = getTrainJobLogName();
            // A null from getTrainJobLogName means retries ran out or the task was stopped, so the
            // remaining steps are skipped.
            if(logNames == null) {
                finish = true;
            }else {
                job.setLogName(logNames);
                // The log views are created here. Each one registers itself through addLogForm,
                // which the wait loop below depends on.
                LoggingOnWindow.createFirstViews(getProject(), this);
                SingleInstance.getInstance().storeTrainingJobMap();
            }
        }
        logger.info("ViewTask : Begin to get training log from cloud ");
        // Each pass sleeps 2 s, sets finish to true, then sets it back to false if any registered
        // form is unfinished. With two forms and one done, the loop goes on; once both are done,
        // it exits. With no forms, it exits after one pass.
        while (!stop && !finish){
            try {
                Thread.sleep(2000);
                finish = true;
            } catch (InterruptedException e) {
                logger.info("ViewTask : RUN sleep for getting form status error " + e.getMessage());
            }
            for (TestLogForm logForm : logFormSet) {
                if (!logForm.isFinish()) {
                    finish = false;
                    break;
                }
            }
        }
        printJobDetail();
    }


    /**
     * Called by the platform after run returns, whether run succeeded or not.
     */
    public void onFinished(){
        resourceClose(getProject());
    }

    private void printJobDetail() {
        if (CollectionUtils.isEmpty(logFormSet)) {
            return;
        }

        // Only the first form the HashSet yields is checked; the summary is printed only if its
        // last status is the completed code.
        if (logFormSet.iterator().next().getLastStatus() != TrainingJobStatus.JOBSTAT_COMPLETED.getCode()) {
            return;
        }

        printOnView("INFO:Current training job status: Successful",ConsoleViewContentType.NORMAL_OUTPUT);
        String detail = TrainingService.getJobDetail(job);
        if (StringUtils.isNotEmpty(detail)) {
            printOnView(detail,ConsoleViewContentType.NORMAL_OUTPUT);
        }
    }

    /**
     * If the creation response is not in the waiting state, this behaves like
     * setJobIdAndVersionId. Otherwise it polls the waiting-job detail by version uid.
     */
    private void setRomaJobIdAndVersionId(String message) throws IOException {
        int status = TrainingService.getTaskStatus(message);
        if (status != TrainingJobStatus.JOBSTAT_WAITING_ROMA.getCode()) {
            setJobIdAndVersionId(message);
            return;
        }

        String versionUid = TrainingService.getRomaJobVersionUid(message);
        job.setVersionUid(versionUid);
        mainView.print("Job uid: " + versionUid + System.lineSeparator(), ConsoleViewContentType.NORMAL_OUTPUT);

        mainView.print("Current training job status is waiting..." + System.lineSeparator(), ConsoleViewContentType.NORMAL_OUTPUT);
        // While the job is waiting, it sleeps through onlySleep, which does not count as a retry.
        // Exceptions go through errorSleep with code 500 and count toward the cap. If the loop
        // ends because of stop or finish, no ids are set.
        while (!stop && !finish) {
            try {
                ResponseMessage response = APIGService.getWaitingTrainJobDetail(versionUid);
                status = TrainingService.getWaitingJobStatus(response);
                if (status == TrainingJobStatus.JOBSTAT_WAITING_ROMA.getCode()) {
                    onlySleep();
                    continue;
                }

                setJobIdAndVersionId(response.getMessage());
                return;
            } catch (Exception e) {
                errorSleep(new ResponseMessage(500, e.getMessage()));
            }
        }
    }

    private void setJobIdAndVersionId(String message) throws IOException {
        // An existing job keeps its id, since the response is for a new version of it; the version
        // id is always taken from the response.
        if (null == job.getJobId())
            job.setJobId(TrainingService.getJobID(message));
        job.setVersionId(TrainingService.getVersionID(message));

        mainView.print("Job id: " + job.getJobId() + ", version id: " + job.getVersionId() + System.lineSeparator(), ConsoleViewContentType.NORMAL_OUTPUT);
    }

    /**
     * The job is read from SingleInstance for the project, not from the field, and the local
     * variable shadows the field.
     */
    private void resourceClose(Project project) {
        TrainingJob job = SingleInstance.getInstance().getJob(project);
        // The final message and the stop-status change are done under the same sync object that
        // job creation uses.
        synchronized (SingleInstance.getInstance().getSyncObj(project)) {
            mainView.print(task_mes + System.lineSeparator(), ConsoleViewContentType.ERROR_OUTPUT);
            
            GeneralService.changeStopStatus();
        }
        // The version-list request runs on a pooled thread inside a read action, so the UI thread
        // does not wait on the network.
        ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
            @Override
            public void run() {
                ApplicationManager.getApplication().runReadAction(new Runnable() {
                    @Override
                    public void run() {
                        // The version list is refreshed only for a job that has an id, and an id
                        // of 0 is skipped. The id is read as a long, as below.
                        if(job.getJobId() == null || Long.parseLong(job.getJobId()) == 0){
                            return;
                        }
                        List<JobVersionInfo> versionList = TrainingService.getTrainJobVersionList(Long.valueOf(job.getJobId()));
                        String jobName = job.getConfiguration().getJobName();
                        // A null list leaves the explorer windows unchanged. Otherwise each
                        // version is tagged with the job's name and id, and the list is pushed to
                        // every open explorer window.
                        if (versionList != null){
                            for (JobVersionInfo versionInfo : versionList){
                                versionInfo.setJobName(jobName);
                                versionInfo.setJobID(Long.valueOf(job.getJobId()));
                            }
                            for (ExplorerToolWindow window:SingleInstance.getInstance().getALLExplorerWindow()) {
                                window.setVersionListMap(Long.valueOf(job.getJobId()), versionList);
                            }                            
                        }
                    }
                });
            }
        });
    }

    /**
     * check if job name has existed
     */
    private void processJobNameDuplicate(ResponseMessage message){
        // The name is made editable again only when the response is HTTP 400 and its text contains
        // "Job name:<name> is existed".
        String jobName = job.getConfiguration().getJobName();
        String error = "Job name:" + jobName + " is existed";
        if (message.getCode() == HttpURLConnection.HTTP_BAD_REQUEST && message.getMessage().contains(error)) {
            setJobNameEditable(true);
        }
    }

    /**
     * Saves the training-job map right away so the edit flag is kept.
     */
    private void setJobNameEditable(boolean canEdit){
        job.getConfiguration().setJobNameCanEdit(canEdit);
        SingleInstance.getInstance().storeTrainingJobMap();
    }

    public String getName() {
        return name;
    }

    /**
     * Retries until a response parses. A non-200 response or a parse exception goes through
     * errorSleep and loops. A null parse result prints once, sleeps, and is then returned as null.
     */
    private List<String> getTrainJobLogName(){
        while (!stop && !finish){
            ResponseMessage message = APIGService.getTrainJobLogName(SingleInstance.getInstance().getCredential(),job);
            if(message.getCode() != HttpURLConnection.HTTP_OK){
                message.setMessage("Http get train job log name Error.");
                logger.info("View Task : Http get train job log name Error. "
                        + "Response code : " + message.getCode()
                        + ", Response message: " + message.getMessage());
                errorSleep(message);
                continue;
            }
            try {
                List<String> logNames = TrainingService.getLogName(message.getMessage());
                if (logNames == null) {
                    logger.info("View Task : Get Train Job Log Name NULL. "
                            + "Response : " + message.getMessage());
                    errorSleep(new ResponseMessage(0, "Get Train Job Log Name NULL."));
                }
                return logNames;
            } catch (IOException e) {
                logger.info("View Task : Parse Train Job Log Name Exception : "
                        + e.getMessage() + ". "
                        + "Response message: " + message.getMessage());
                errorSleep(new ResponseMessage(0, "Parse Train Job Log Name Exception."));
            }
        }
        // Reached when stop or finish ends the loop, including when errorSleep hits the retry cap.
        return null;
    }
    /**
     * Does nothing once stopped. Otherwise it counts the failure and prints it; the fifth call
     * sets finish and returns without sleeping, while the first four sleep 2 s.
     */
    private void errorSleep(ResponseMessage message){
        if (stop){
            return;
        }
        tryTimes ++;
        if (message != null) {
            printOnView("Retry times : " + tryTimes, ConsoleViewContentType.ERROR_OUTPUT);
            printErrorMessage(message);
        }
        if (tryTimes >= MAX_RETRY_TIMES) {
            finish = true;
            printOnView("Totally fail " + MAX_RETRY_TIMES + " times, stop retry.", ConsoleViewContentType.ERROR_OUTPUT);
            return;
        }
        onlySleep();
    }
    private void onlySleep(){
        try {
            // Fixed 2 s pause; an interruption is only printed, and the caller's loop goes on.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    public void printErrorMessage(ResponseMessage message){
        if (mainView != null) {
            // Code 0 marks locally made errors, so only their text is printed.
            if (message.getCode() != 0){
                mainView.print("Http Response Code : " + message.getCode() +System.lineSeparator(),ConsoleViewContentType.ERROR_OUTPUT);
            }
            mainView.print(message.getMessage()+ System.lineSeparator(),ConsoleViewContentType.ERROR_OUTPUT);
        }
    }

    /**
     * Quietly drops output while mainView is unset.
     */
    public void printOnView(String content, ConsoleViewContentType type) {
        if (mainView != null) {
            mainView.print(content + System.lineSeparator(), type);
        }
    }

    Module getModule() {
        return module;
    }
    /**
     * ConfigUtil returns error text, or null on success. On success the config is stored back on
     * the job, the job is registered for the project, and the map is saved.
     */
    private boolean processObsJobConfig(){
        Config config = job.getConfiguration().getConfig();
        String errorMsg = ConfigUtil.processObsJobConfig(config, module, getProject());
        if (errorMsg != null) {
            // Config errors are printed with code 400 so the HTTP line appears above the text.
            printErrorMessage(new ResponseMessage(HttpURLConnection.HTTP_BAD_REQUEST, errorMsg));
            return false;
        }
        job.getConfiguration().setConfig(config);
        SingleInstance.getInstance().setJob(getProject(),job);
        SingleInstance.getInstance().storeTrainingJobMap();
        return true;
    }

    public void setTask_mes(String task_mes) {
        this.task_mes = task_mes;
    }

    public boolean isFinish() {
        return finish;
    }

    public boolean isStop() {
        return stop;
    }

    public TrainingJob getJob() {
        return job;
    }

    public void setMainView(ConsoleView mainView) {
        this.mainView = mainView;
    }

    /**
     * Duplicate forms are ignored.
     */
    public void addLogForm(TestLogForm logForm) {
        // Forms register here from LoggingOnWindow.createFirstViews; the polling loop in run waits
        // on every form in this set.
        this.logFormSet.add(logForm);
    }

    boolean isDirFlag() {
        return dirFlag;
    }
}
