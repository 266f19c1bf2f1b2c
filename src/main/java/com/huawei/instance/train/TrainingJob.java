package com.huawei.instance.train;

import java.util.List;

/**
 * A project's training job: its configuration plus the ids of the last run. A plain bean, so the
 * TrainingJobStore state can persist and restore it.
 */
public class TrainingJob {
    /**
     * Ids are kept as strings exactly as the service returns them.
     */
    private String jobId;
    private String versionId;
    private String versionName;
    /**
     * Set while a ROMA version waits in the queue and has no version id yet.
     */
    private String versionUid;
    private String projectName;
    /**
     * Stays null until set, so readers must allow a job with no log names.
     */
    private List<String> logName;
    private String localLogFile;
    /**
     * Nested bean, saved and restored together with the job. Null until a configuration is
     * assigned.
     */
    private TrainingJobConfiguration configuration;

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getVersionId() {
        return versionId;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getVersionUid() {
        return versionUid;
    }

    public void setVersionUid(String versionUid) {
        this.versionUid = versionUid;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public List<String> getLogName() {
        return logName;
    }

    public void setLogName(List<String> logName) {
        this.logName = logName;
    }

    public String getLocalLogFile() {
        return localLogFile;
    }

    public void setLocalLogFile(String localLogFile) {
        this.localLogFile = localLogFile;
    }

    public TrainingJobConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(TrainingJobConfiguration configuration) {
        this.configuration = configuration;
    }
}
