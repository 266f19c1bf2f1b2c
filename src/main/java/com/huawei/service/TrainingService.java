/*
 * Reads training-job API responses, given as JSON strings, into the values the plugin needs: job
 * and version ids, status codes, version names, log lines, job and version lists. It also drives
 * stopping or deleting a running job. Each parser builds a fresh ObjectMapper and reads the text
 * with JsonUtil.readTree. The id getters throw IOException when the id is absent, while the
 * fetchers that call APIGService themselves return null on any failure. stopTask locks the
 * project's sync object before stopViewTask polls the remote status and asks for a stop, up to
 * three times. Log files live in a directory created next to the module.
 */
package com.huawei.service;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.instance.LogContent;
import com.huawei.instance.ResponseMessage;
import com.huawei.instance.SingleInstance;
import com.huawei.instance.explorer.JobInfo;
import com.huawei.instance.explorer.JobVersionInfo;
import com.huawei.instance.train.TrainingJob;
import com.huawei.instance.train.TrainingJobStatus;
import com.huawei.task.ViewTask;
import com.huawei.util.ConfigUtil;
import com.huawei.util.JsonUtil;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class TrainingService {

    private static Logger logger = Logger.getInstance(TrainingService.class);

    /**
     * The module file's grandparent directory is used as the root in which the log directory is
     * looked for or created. Returns whether that directory is there afterwards.
     */
    public static boolean createMADir(Module module) {
        return runToCreateDir(module.getProject(), module.getModuleFile().getParent().getParent(), GeneralService.Log_Dir_Name);
    }

    /**
     * A child directory whose name matches dir, ignoring case, counts as present and nothing is
     * created. A plain file with that name does not count, so mkdir fails and isDirectory is
     * false.
     */
    private static boolean runToCreateDir(Project project, VirtualFile sourceRoot, String dir) {
        boolean flag = false;
        for (VirtualFile child : sourceRoot.getChildren()) {
            if (child.isDirectory() && child.getName().equalsIgnoreCase(dir)) {
                flag = true;
            }
        }

        if (!flag) {
            try {
                File file = new File(sourceRoot.getCanonicalPath() + File.separator + dir);
                // A directory that could not be created, and does not exist already, leaves flag
                // false.
                flag = file.mkdir() || file.isDirectory();
            } catch (Exception e) {
                // The exception message is logged and flag stays false, so the caller sees a
                // failure.
                logger.info("TrainingService : runToCreateDir : Create local directory fail. " + e.getMessage());
            }
        }

        return flag;
    }

    /**
     * For modulePath "/p/m" and postfix "job1", the result is "/p/m/<Log_Dir_Name>/job1.log" with
     * a "/" separator.
     */
    public static String getLocalLogFileName(String modulePath, String postfix) {
        return modulePath + File.separator + GeneralService.Log_Dir_Name + File.separator + postfix + ".log";
    }

    /**
     * Picks the entry of "versions" with the largest version_id and stores its id and name as the
     * previous version in the job's config. It then names the new version with the next number.
     * For example, with V0003 (id 10) and V0007 (id 12), latest is V0007, "0007" parses to 7, and
     * 8 becomes "V0008". An empty array throws IOException, and the name must be "V" followed by
     * digits for parseInt to succeed.
     */
    public static void setPreVersionInfo(String message, TrainingJob job) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode json = JsonUtil.readTree(mapper,message);
        Iterator<JsonNode> iter = json.get("versions").elements();

        if (iter == null || !iter.hasNext()) {
            throw new IOException("Failed to get pre version info from response message: " +message);
        }

        JsonNode latest = iter.next();

        while (iter.hasNext()) {
            JsonNode node = iter.next();
            // path gives a missing node whose longValue is 0, so an entry without version_id ranks
            // as 0.
            if (latest.path("version_id").longValue() < node.path("version_id").longValue()) {
                latest = node;
            }
        }

        job.getConfiguration().getConfig().setPreVersionId(latest.get("version_id").asLong());
        job.getConfiguration().getConfig().setPreVersionName(latest.get("version_name").asText());

        job.setVersionName(createVersionName(String.valueOf(Integer.parseInt(
                job.getConfiguration().getConfig().getPreVersionName().substring(1)) + 1)));
    }

    /**
     * Zero-pads to four digits: "8" becomes "V0008" and "12" becomes "V0012". Four or more digits
     * are used as they are, so "10000" becomes "V10000".
     */
    private static String createVersionName(String number) {
        switch (number.length()) {
            case 1:
                return "V000" + number;
            case 2:
                return "V00" + number;
            case 3:
                return "V0" + number;
            default:
                return "V" + number;
        }
    }

    /**
     * Tries the top-level job_id first, then jobVersionInfo.job_id. asText turns a numeric id into
     * its decimal text; getVersionID follows the same two-step lookup for version_id.
     */
    public static String getJobID (String message) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode json = JsonUtil.readTree(mapper,message);

        if (json.get("job_id") != null) {
            return json.get("job_id").asText();
        }

        if (json.get("jobVersionInfo") != null && json.get("jobVersionInfo").get("job_id") != null) {
            return json.get("jobVersionInfo").get("job_id").asText();
        }

        throw new IOException("Failed to get job id. message: " + message);
    }

    public static String getVersionID(String message) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode json = JsonUtil.readTree(mapper, message);

        if (json.get("version_id") != null) {
            return json.get("version_id").asText();
        }

        if (json.get("jobVersionInfo") != null && json.get("jobVersionInfo").get("version_id") != null) {
            return json.get("jobVersionInfo").get("version_id").asText();
        }

        throw new IOException("Failed to get version id. message: " + message);
    }


    public static boolean isCreateSuccess(@NotNull String message) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode json = JsonUtil.readTree(mapper,message);
        return json.get("is_success").asBoolean();
    }

    /**
     * asInt gives 0 when status is not numeric. The result is meant for isRunning or
     * TrainingJobStatus.
     */
    public static int getTaskStatus(String message) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode json = JsonUtil.readTree(mapper,message);
        return json.get("status").asInt();
    }

    /**
     * Only the top-level version_uid is checked. Its absence throws, unlike getJobID, which has a
     * nested fallback.
     */
    public static String getRomaJobVersionUid(String message) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode json = JsonUtil.readTree(mapper,message);
        if (json.get("version_uid") != null) {
            return json.get("version_uid").asText();
        }

        throw new IOException("Failed to get roma waiting job version_uid. message: " + message);
    }

    /**
     * On success, returns log_file_list bound to a raw List, so element types are whatever Jackson
     * maps the JSON to. When is_success is false it returns null rather than an empty list.
     */
    public static List<String> getLogName(String message) throws IOException {
        ObjectMapper mapper = new ObjectMapper();

        JsonNode json = JsonUtil.readTree(mapper,message);
        if (json.get("is_success").asBoolean()) {
            return mapper.convertValue(json.get("log_file_list"), List.class);
        }

        return null;
    }

    public static String getVersionName(String message) throws IOException {
        ObjectMapper mapper = new ObjectMapper();

        JsonNode json = JsonUtil.readTree(mapper,message);
        return json.get("version_name").asText();
    }

    /**
     * Changes content only when is_success is true. The text is split on runs of newlines, so
     * blank lines drop out: "a\n\nb" gives ["a","b"]. lines falls back to 0 when not numeric, and
     * the end_line text goes to setEnd_byte.
     */
    public static void setLogContent(String message, LogContent content) throws IOException {
        ObjectMapper mapper = new ObjectMapper();

        JsonNode json = JsonUtil.readTree(mapper,message);
        if (json.get("is_success").asBoolean()) {
            String[] log = json.get("content").asText().split("(\n)+");

            content.setContent(log);
            content.setLines(json.get("lines").asInt(0));
            content.setEnd_byte(json.get("end_line").asText());
        }
    }

    /**
     * Returns 0 for states still in progress, and 1 for finished, failed, lost or KILLING states.
     * Any other TrainingJobStatus value gives 2. stopViewTask takes 1 to mean the job needs no
     * stop request.
     */
    public static int isRunning(int status) {
        TrainingJobStatus jobStatus = TrainingJobStatus.valueOf(status);
        switch (jobStatus) {

            case JOBSTAT_INIT:
            case JOBSTAT_IMAGE_CREATING:
            case JOBSTAT_SUBMIT_TRYING:
            case JOBSTAT_DEPLOYING:
            case JOBSTAT_RUNNING:
            case JOBSTAT_SCALING:
            case JOBSTAT_CHECK_INIT:
            case JOBSTAT_CHECK_RUNNING:
            case JOBSTAT_CHECK_RUNNING_COMPLETED:
                return 0;

            case JOBSTAT_IMAGE_FAILED:
            case JOBSTAT_SUBMIT_FAILED:
            case JOBSTAT_DELETE_FAILED:

            case JOBSTAT_KILLING:

            case JOBSTAT_COMPLETED:

            case JOBSTAT_FAILED:
            case JOBSTAT_KILLED:
            case JOBSTAT_CANCELED:

            case JOBSTAT_LOST:
            case JOBSTAT_SUBMIT_MODEL_FAILED:
            case JOBSTAT_DEPLOY_SERVICE_FAILED:
            case JOBSTAT_CHECK_FAILED:
                return 1;

            default:
                return 2;
        }
    }

    /**
     * The task is checked once to avoid locking when there is none. It is checked again inside the
     * lock so that a task cleared by another thread in between is not stopped.
     */
    public static void stopTask(Project project) {
        if (SingleInstance.getInstance().getTask(project) != null) {
            synchronized (SingleInstance.getInstance().getSyncObj(project)) {
                if (SingleInstance.getInstance().getTask(project) != null) {
                    stopViewTask(SingleInstance.getInstance().getTask(project));
                }
            }
        }
    }

    /**
     * Stops the local task first and sets the success message in advance. With a versionId, each
     * of up to three rounds reads the job's status and returns if isRunning gives 1. It then sends
     * stopTrainJob and returns on 200. Every failed round increments index, prints the retry count
     * and waits through errorSleep.
     */
    private static void stopViewTask(ViewTask task) {
        task.stopTask();
        task.setTask_mes(GeneralService.MES_TASK_STOP_SUC);
        ResponseMessage message = null;
        int status = 0;
        int index = 0;
        TrainingJob job = SingleInstance.getInstance().getJob(task.getProject());
        if (job.getVersionId() != null ) {
            while (index < 3) {
                // A non-200 detail response or a parse error does not end the round; the stop
                // request is still sent.
                message = APIGService.getTrainJobVersionDetail(SingleInstance.getInstance().getCredential(), task.getJob());
                if (message.getCode() == 200) {
                    try {
                        status = getTaskStatus(message.getMessage());
                        if (TrainingService.isRunning(status) == 1) {
                            return;
                        }
                    } catch (IOException e) {
                        logger.info("Parsing training job stop status catch exception: " + e.getMessage() + ", message: " + message.getMessage());
                        task.printErrorMessage(new ResponseMessage(0,"Parsing training job stop status fail"));
                    }
                }

                message = APIGService.stopTrainJob(SingleInstance.getInstance().getCredential(), job);
                if (message.getCode() == 200) {
                    return;
                }
                index++;
                task.printOnView("Stop task retry times : " + index, ConsoleViewContentType.ERROR_OUTPUT);
                errorSleep(task, message);
            }
            // The loop's only exits before index reaches 3 are returns, so reaching this point
            // means three failed rounds and the message becomes MES_TASK_STOP_FAIL.
            if (index == 3) {
                task.setTask_mes(GeneralService.MES_TASK_STOP_FAIL);
            }
        } else {
            // Without a versionId, a job holding a versionUid is deleted instead of stopped.
            // versionUid is cleared whatever the delete result, and a job with neither id gets
            // only the local stop.
            if (job.getVersionUid() != null) { // current job is waiting status
                task.printOnView("The job is in waiting status, which can not be stopped and only can be deleted. Begin to delete the job.",
                        ConsoleViewContentType.ERROR_OUTPUT);
                message = APIGService.deleteWaitingTrainJob(job.getVersionUid());
                if (message.getCode() == 200) {
                    task.setTask_mes(GeneralService.MES_TASK_DELETE_SUC);
                } else {
                    task.printOnView("Error code :" + message.getCode() + ". Error message: " + message.getMessage(),
                            ConsoleViewContentType.ERROR_OUTPUT);
                    task.setTask_mes(GeneralService.MES_TASK_DELETE_FAIL);
                }

                job.setVersionUid(null);
            }
        }
    }

    private static void errorSleep(ViewTask task, ResponseMessage message) {
        try {
            // The fixed 3-second pause runs before the error is printed; an interrupt ends the
            // pause and keeps the thread's interrupt status.
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // A zero code is not printed; the message text is printed for any non-null response.
        if (message != null) {
            if (message.getCode() != 0) {
                task.printOnView(String.valueOf(message.getCode()), ConsoleViewContentType.ERROR_OUTPUT);
            }
            task.printOnView(message.getMessage(), ConsoleViewContentType.ERROR_OUTPUT);
        }
    }

    /**
     * Returns "Training Duration: <time>\nTraining Output Path: <path>" with the duration
     * formatted by ConfigUtil.convertToTime. Returns null on a non-200 code, is_success false, an
     * IOException, or a null bound object. The body is read twice: once as a tree for is_success,
     * then bound as a whole to JobVersionInfo.
     */
    public static String getJobDetail(TrainingJob job) {
        ResponseMessage responseMessage = APIGService.getTrainJobVersionDetail(SingleInstance.getInstance().getCredential(), job);

        if (responseMessage.getCode() != 200) {

            logger.info("getJobDetail : getTrainJobVersionDetail failed. " + responseMessage.getCode() + responseMessage.getMessage());

            return null;
        }

        ObjectMapper mapper = new ObjectMapper();

        try {
            JsonNode json = JsonUtil.readTree(mapper, responseMessage.getMessage());
            boolean isSuccess = json.get("is_success").asBoolean();

            if (!isSuccess) {
                String errorCode = json.get("error_code").asText();
                String errorMessage = json.get("error_msg").asText();

                logger.info("Failed to get training job version detail. Code: " + errorCode + ", message：" + errorMessage);
                return null;
            }

            JobVersionInfo jobVersionInfo = JsonUtil.readValue(mapper,  responseMessage.getMessage(), JobVersionInfo.class);

            if (jobVersionInfo == null) {
                return null;
            }

            StringBuilder sb = new StringBuilder();
            String newline = "\n";
            sb.append("Training Duration: ").append(ConfigUtil.convertToTime(jobVersionInfo.getDuration())).append(newline);
            sb.append("Training Output Path: ").append(jobVersionInfo.getTrainOutputDirOnObs());
            return sb.toString();
        } catch (IOException e) {
            logger.info("Failed to get training job version detail." + e.getMessage());
            return null;
        }


    }

    /**
     * Parses the "jobs" array into JobInfo objects. Returns null on a non-200 code, on is_success
     * false, or after printing the stack trace of an IOException.
     */
    public static List<JobInfo> getTrainProjectJobInfo() {
        ResponseMessage responseMessage = APIGService.getTrainingJobList(SingleInstance.getInstance().getCredential());

        if (responseMessage.getCode() != 200) {
            return null;
        }

        ObjectMapper mapper = new ObjectMapper();

        try {
            JsonNode json = JsonUtil.readTree(mapper, responseMessage.getMessage());
            boolean isSuccess = json.get("is_success").asBoolean();

            if (!isSuccess) {
                return null;
            }
            String jobs = String.valueOf(json.get("jobs"));
            if (StringUtils.isEmpty(jobs)) {
                return null;
            }

            JavaType jt = mapper.getTypeFactory().constructParametricType(ArrayList.class,JobInfo.class);

            return mapper.readValue(jobs, jt);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same flow as getTrainProjectJobInfo, for the versions of jobID, but with logging. error_code
     * and error_msg use toString, so text values keep their JSON quotes in the log.
     */
    public static List<JobVersionInfo> getTrainJobVersionList(Long jobID) {
        ResponseMessage responseMessage = APIGService.getTrainJobVersionInfo(SingleInstance.getInstance().getCredential(), jobID);

        if (responseMessage.getCode() != 200) {
            logger.info("getTrainJobVersionList : get last job status http request error. ");
            return null;
        }

        ObjectMapper mapper = new ObjectMapper();

        try {
            JsonNode json = JsonUtil.readTree(mapper, responseMessage.getMessage());
            boolean isSuccess = json.get("is_success").asBoolean();
            if (!isSuccess) {
                String errorCode = json.get("error_code").toString();
                String errorMessage = json.get("error_msg").toString();
                logger.info("getTrainJobVersionList : last job status error code: " + errorCode);
                logger.info("getTrainJobVersionList : last job status error message: " + errorMessage);
                return null;
            }

            String versions = String.valueOf(json.get("versions"));
            if (StringUtils.isEmpty(versions)) {
                logger.info("getTrainJobVersionList : last job status error code: " + responseMessage.getCode());
                logger.info("getTrainJobVersionList : last job status error message: " + responseMessage.getMessage());
                return null;
            }

            JavaType jt = mapper.getTypeFactory().constructParametricType(ArrayList.class,JobVersionInfo.class);

            return mapper.readValue(versions, jt);
        } catch (JsonParseException e) {
            logger.info("getTrainJobVersionList : Message is : " + responseMessage.getMessage());
            logger.info("getTrainJobVersionList : JSONParseException: " + e.getMessage());
        } catch (JsonMappingException e) {
            logger.info("getTrainJobVersionList : Message is : " + responseMessage.getMessage());
            logger.info("getTrainJobVersionList : JSONParseException: " + e.getMessage());
        } catch (IOException e) {
            logger.info("getTrainJobVersionList : Message is : " + responseMessage.getMessage());
            logger.info("getTrainJobVersionList : IOException: " + e.getMessage());
        }

        return null;
    }

    /**
     * Throws a plain Exception for a non-200 code. It throws IOException when is_success is false
     * or jobVersionInfo.status is absent. Otherwise it returns that nested status as an int, which
     * isRunning can classify.
     */
    public static int getWaitingJobStatus(ResponseMessage response) throws Exception {
        if (response.getCode() != 200) {
            String error = "Get waiting job status failed. error code: " + response.getCode() + ", error message: " + response.getMessage();
            throw new Exception(error);
        }

        ObjectMapper mapper = new ObjectMapper();
        JsonNode json = JsonUtil.readTree(mapper, response.getMessage());
        boolean isSuccess = json.get("is_success").asBoolean();
        if (!isSuccess) {
            String error = "Get waiting job status response is_success is false. Error code: " + json.get("error_code") +
                ", error message: " + json.get("error_msg").toString();
            throw new IOException(error);
        }

        if (json.get("jobVersionInfo") != null && json.get("jobVersionInfo").get("status") != null) {
            return json.get("jobVersionInfo").get("status").asInt();
        }

        throw new IOException("Get waiting job stats is null. response: " + response.getMessage());
    }
}
