/*
 * Streams one named log of a training job into a console view, and into a local file when the
 * controlling ViewTask asks for one. printLog polls the job status and prints it when it changes.
 * While the job runs, printLog fetches log chunks from the current end byte every two seconds.
 * When the job finishes normally, it drains the remaining log and stops. Failures go through
 * errorSleep, which counts retries and ends the task after five; a successful log parse resets the
 * count. The ViewTask's isStop ends the loop at any time, and isFinish and getLastStatus expose
 * the outcome to callers.
 */
package com.huawei.task;

import com.huawei.instance.LogContent;
import com.huawei.instance.ResponseMessage;
import com.huawei.instance.SingleInstance;
import com.huawei.instance.train.TrainingJob;
import com.huawei.instance.train.TrainingJobStatus;
import com.huawei.service.APIGService;
import com.huawei.service.TrainingService;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.PerformInBackgroundOption;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class LoggerTask extends Task.Backgroundable {
    /**
     * Once tryTimes reaches this limit, errorSleep sets finish and printing stops.
     */
    private static final int MAX_RETRY_TIMES = 5;
    private static Logger logger = Logger.getInstance(LoggerTask.class);
    private Project project;
    private ConsoleView view;
    private LogContent logContent;
    /**
     * Failures since the last successful log parse; a successful status fetch alone does not reset
     * it.
     */
    private int tryTimes = 0;
    /**
     * Its isStop ends polling, and it supplies the job, the module and the flag for writing a
     * local file.
     */
    private ViewTask task;
    /**
     * Starts at -1, so the first parsed status is printed unless it is itself -1.
     */
    private int lastStatus = -1;
    /**
     * Stays null until createLocalFile opens it, and stays null if the file is disabled or its
     * creation fails; printLogContent then writes to the console only.
     */
    private BufferedWriter bw;
    /**
     * Set when the job finished normally or retries ran out; either ends the printLog loop.
     */
    private boolean finish = false;
    private boolean firstTime = true;

    public LoggerTask(Project project,
                      ConsoleView view,
                      ViewTask task,
                      LogContent logContent) {
        // Uses the log name as the title; the task cannot be cancelled and always runs in the
        // background.
        super(project, logContent.getLogName(), false, PerformInBackgroundOption.ALWAYS_BACKGROUND);
        this.project = project;
        this.view = view;
        this.task = task;
        this.logContent = logContent;
    }

    @Override
    public void run(@NotNull ProgressIndicator indicator) {
        printLog();
    }

    public void printLog() {
        int status = 0;
        while (true) {
            if (task.isStop() || this.finish) {
                break;
            }
            // The status comes from the job held by SingleInstance for this project, while the log
            // fetches below use task.getJob().
            ResponseMessage message = APIGService.getTrainJobVersionDetail(SingleInstance.getInstance().getCredential(), SingleInstance.getInstance().getJob(project));
            if (message.getCode() != 200) {
                logger.info("Http get training job status fail. Response Code : " + message.getCode()
                        + "Response message: " + message.getMessage());
                // The console gets this short text while the raw body goes only to the logger.
                message.setMessage("Http get training job status fail.");
                errorSleep(message);
                continue;
            }
            try {
                status = TrainingService.getTaskStatus(message.getMessage());
            } catch (Exception e) {
                logger.info("Parse ModelArts Training Job Status Error. " + e.getMessage() + "Response message: " + message.getMessage());
                // Code 0 marks a local error, so printErrorMessage omits the HTTP code line.
                errorSleep(new ResponseMessage(0, "Parse ModelArts Training Job Status Error"));
                continue;
            }
            this.printStatus(status);
            //训练中,获取日志
            if (TrainingService.isRunning(status) == 0) {
                if (firstTime) {
                    firstTime = false;
                    // Done once, on the first running poll, because the file name needs the
                    // version name parsed from this status response.
                    this.createLocalFile(message.getMessage());
                }
                // Filled only on failure; the check below treats an empty message as success.
                ResponseMessage logMessages = new ResponseMessage();
                // Passing the end byte makes each fetch continue where the previous chunk ended.
                message = APIGService.getTrainJobLogContent(SingleInstance.getInstance().getCredential(), this.task.getJob(), logContent.getLogName(), logContent.getEnd_byte());
                if (message.getCode() == 200) {
                    try {
                        TrainingService.setLogContent(message.getMessage(), logContent);
                        this.tryTimes = 0;
                    } catch (Exception e) {
                        logger.info("LoggerTask : Parser log content exception : "
                                + e.getMessage() + "Response message : " + message.getMessage());
                        logMessages.setCode(0);
                        logMessages.setMessage("Parse ModelArts Training Job Log Content Error." + e.getMessage() + System.lineSeparator());
                        // Zero lines keep stillHasLog false, so stale content is not printed
                        // again.
                        logContent.setLines(0);
                    }
                    if (this.stillHasLog(logContent)) {
                        this.printLogContent(logContent, bw, view);
                    }
                } else {
                    logMessages.setCode(message.getCode());
                    logMessages.setMessage(message.getMessage());
                }
                if (!logMessages.getMessage().equals("")) {
                    errorSleep(logMessages);
                    continue;
                } else {
                    onlySleep();
                }
            } else {
                //正常结束，打印剩余的日志
                if (TrainingService.isRunning(status) == 1) {
                    // Set before the drain, so the outer loop exits once the drain ends.
                    this.finish = true;
                    // Fetching continues from the last end byte until a response carries no lines.
                    // A failed fetch or parse counts against the retry limit, and the drain ends
                    // once that limit is spent or the task is stopped.
                    do {
                        message = APIGService.getTrainJobLogContent(SingleInstance.getInstance().getCredential(), this.task.getJob(), logContent.getLogName(), logContent.getEnd_byte());
                        if (message.getCode() == 200) {
                            try {
                                TrainingService.setLogContent(message.getMessage(), this.logContent);
                                this.tryTimes = 0;
                            } catch (IOException e) {
                                // continue jumps to the while condition, so after a parse error
                                // the drain repeats only if the previous parse left a line count
                                // above zero.
                                message = new ResponseMessage(0, "Parse ModelArts Training job Log Content Error." + System.lineSeparator());
                                errorSleep(message);
                                continue;
                            }
                            this.printLogContent(this.logContent, bw, this.view);
                        } else {
                            errorSleep(message);
                        }
                    } while (this.stillHasLog(logContent) && this.tryTimes < MAX_RETRY_TIMES && !task.isStop());
                }
                //其他状态
                else {
                    // An unknown status counts as a failure, so five in a row end the task.
                    message.setMessage("Job Status is unknown.");
                    errorSleep(message);
                }
            }
        }
        // Closes the local file however the loop ended.
        if (bw != null) {
            try {
                bw.close();
            } catch (IOException e) {
                logger.info("LoggerTask : close local log file failed : " + e.getMessage());
            }
        }
    }

    /**
     * A fixed two-second pause; an interrupt is only logged and polling goes on.
     */
    private void onlySleep() {
        try {
            Thread.sleep(2000);

        } catch (InterruptedException e) {
            logger.info("LoggerTask : onlySleep : " + e.getMessage());
        }
    }

    /**
     * When the task is stopped, this returns without counting or sleeping. The count goes up
     * before printing, so the first failure shows 1. The fifth consecutive failure sets finish and
     * returns without sleeping.
     */
    private void errorSleep(ResponseMessage message) {
        if (task.isStop()) return;
        tryTimes++;
        if (message != null) {
            printOnView("Retry times : " + tryTimes, ConsoleViewContentType.ERROR_OUTPUT);
            this.printErrorMessage(message);
        }
        if (this.tryTimes >= MAX_RETRY_TIMES) {
            this.finish = true;
            this.printOnView("Totally fail " + MAX_RETRY_TIMES + " times, stop printing log.", ConsoleViewContentType.ERROR_OUTPUT);
            return;
        }
        onlySleep();
    }

    /**
     * Prints only on a change, so a job that stays running prints its status once.
     */
    private void printStatus(int status) {
        if (status != this.lastStatus) {
            this.view.print("INFO:Current training job status: "
                    + TrainingJobStatus.getDescByCode(status) + System.lineSeparator(), ConsoleViewContentType.NORMAL_OUTPUT);
            this.lastStatus = status;
        }
    }

    /**
     * Does nothing when the task's dir flag is off. The file goes in the parent of the directory
     * that holds the module file and is named jobName_versionName_logName. Any exception is only
     * logged, which leaves bw null.
     */
    private void createLocalFile(String message) {
        if (!task.isDirFlag()) return;
        try {
            TrainingJob job = task.getJob();
            job.setVersionName(TrainingService.getVersionName(message));
            File file = new File(TrainingService.getLocalLogFileName(
                    task.getModule().getModuleFile().getParent().getParent().getCanonicalPath(),
                    job.getConfiguration().getJobName() + "_" + job.getVersionName() + "_" + logContent.getLogName()));
            file.createNewFile();
            job.setLocalLogFile(file.getCanonicalPath());
            FileWriter writer = new FileWriter(file);
            bw = new BufferedWriter(writer);
        } catch (Exception e) {
            logger.info("TestLogForm : createLocalFile create Local log file failed : " + e.getMessage());
        }
    }

    /**
     * A nonzero code means an HTTP response, so it is printed before the message.
     */
    public void printErrorMessage(ResponseMessage message) {
        if (this.view != null) {
            //非本地错误携带Http code
            if (message.getCode() != 0) {
                this.view.print("Http Response Code : "
                        + message.getCode() + System.lineSeparator(), ConsoleViewContentType.ERROR_OUTPUT);
            }
            this.view.print(message.getMessage() + System.lineSeparator(), ConsoleViewContentType.ERROR_OUTPUT);

        }

    }

    private void printOnView(String content, ConsoleViewContentType type) {
        if (this.view != null) {
            this.view.print(content + System.lineSeparator(), type);
        }
    }

    /**
     * A positive line count from the last parse means there may be more log to fetch.
     */
    private boolean stillHasLog(LogContent logContent) {
        return logContent.getLines() > 0;
    }

    /**
     * An exception on one line is logged and the next line is still printed.
     */
    private void printLogContent(LogContent logContent, BufferedWriter bw, ConsoleView view) {
        for (String str : logContent.getContent()) {
            try {
                view.print(str + System.lineSeparator(), ConsoleViewContentType.NORMAL_OUTPUT);
                if (bw != null) {
                    bw.write(str + System.lineSeparator());
                    // Flushing after every line keeps the file current while the task runs; the
                    // writer is closed when the task ends.
                    bw.flush();
                }
            } catch (Exception e) {
                logger.info("LoggerTask : printLogContent : " + e.getMessage());
            }
        }
    }

    /**
     * True once the job finished normally or retries ran out.
     */
    public boolean isFinish() {
        return finish;
    }

    /**
     * The last printed status code, or -1 if none has been printed yet.
     */
    public int getLastStatus() {
        return lastStatus;
    }
}
