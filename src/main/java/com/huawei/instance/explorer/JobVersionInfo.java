/*
 * Jackson binds one job version from snake_case JSON keys onto these fields, and getters and
 * setters expose each value. Most fields carry an explicit key through @JsonProperty. status,
 * jobID, duration and parameter bind by their Java property names instead. jobName is excluded
 * from JSON, so a caller must set it separately. toString returns only the version name, which
 * makes an instance usable directly wherever a list or label renders objects as text.
 */
package com.huawei.instance.explorer;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.instance.train.Parameter;

import java.util.List;

/**
 * Unknown JSON keys are skipped instead of failing deserialization, so extra fields in a response
 * do not break parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JobVersionInfo {
    /**
     * This field is excluded from JSON in both directions, so it stays null after parsing unless a
     * caller sets it.
     */
    @JsonIgnore
    private String jobName;
    @JsonProperty("resource_id")
    private String resourceId;
    @JsonProperty("version_id")
    private int versionId;
    @JsonProperty("version_name")
    private String versionName;
    @JsonProperty("engine_name")
    private String engineName;
    @JsonProperty("engine_version")
    private String engineVersion;
    /**
     * This field has no annotation, so it binds to the key "status" and defaults to 0 when absent.
     */
    private int status;
    /**
     * jobID is a boxed Long, so it stays null when the key is absent, while the primitive fields
     * fall back to 0.
     */
    private Long jobID;
    /**
     * The key app_url holds the code directory, which is the same key that Config writes from its
     * codeDirOnObs.
     */
    @JsonProperty("app_url")
    private String codeDirOnObs;
    @JsonProperty("boot_file_url")
    private String bootFilePathOnObs;
    @JsonProperty("create_time")
    private long createTime;
    @JsonProperty("start_time")
    private long startTime;
    private long duration;
    /**
     * Jackson builds the Parameter elements from a JSON array under the key "parameter", and the
     * list is null if that key is missing.
     */
    private List<Parameter> parameter;

    /**
     * spec_id is an int here, while Config and Spec hold the same key as a long.
     */
    @JsonProperty("spec_id")
    private int specId;
    @JsonProperty("engine_id")
    private long engineId;
    @JsonProperty("worker_server_num")
    private int workerServerNum;

    @JsonProperty("data_url")
    private String dataDirOnObs;
    @JsonProperty("train_url")
    private String trainOutputDirOnObs;
    /**
     * log_url is the key that Config serializes from trainOutputLogDirOnObs, so the names differ
     * while the key is shared.
     */
    @JsonProperty("log_url")
    private String trainLogDirOnObs;


    /**
     * This returns versionName alone, or null if it was never set, so any text rendering of the
     * object shows only the version name.
     */
    public String toString() {
        return versionName;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public int getVersionId() {
        return versionId;
    }

    public void setVersionId(int versionId) {
        this.versionId = versionId;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getEngineName() {
        return engineName;
    }

    public void setEngineName(String engineName) {
        this.engineName = engineName;
    }

    public String getEngineVersion() {
        return engineVersion;
    }

    public void setEngineVersion(String engineVersion) {
        this.engineVersion = engineVersion;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getCodeDirOnObs() {
        return codeDirOnObs;
    }

    public void setCodeDirOnObs(String codeDirOnObs) {
        this.codeDirOnObs = codeDirOnObs;
    }

    public String getBootFilePathOnObs() {
        return bootFilePathOnObs;
    }

    public void setBootFilePathOnObs(String bootFilePathOnObs) {
        this.bootFilePathOnObs = bootFilePathOnObs;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public List<Parameter> getParameter() {
        return parameter;
    }

    public void setParameter(List<Parameter> parameter) {
        this.parameter = parameter;
    }

    public int getSpecId() {
        return specId;
    }

    public void setSpecId(int specId) {
        this.specId = specId;
    }

    public long getEngineId() {
        return engineId;
    }

    public void setEngineId(long engineId) {
        this.engineId = engineId;
    }

    public int getWorkerServerNum() {
        return workerServerNum;
    }

    public void setWorkerServerNum(int workerServerNum) {
        this.workerServerNum = workerServerNum;
    }

    public String getDataDirOnObs() {
        return dataDirOnObs;
    }

    public void setDataDirOnObs(String dataDirOnObs) {
        this.dataDirOnObs = dataDirOnObs;
    }

    public String getTrainOutputDirOnObs() {
        return trainOutputDirOnObs;
    }

    public void setTrainOutputDirOnObs(String trainOutputDirOnObs) {
        this.trainOutputDirOnObs = trainOutputDirOnObs;
    }

    public String getTrainLogDirOnObs() {
        return trainLogDirOnObs;
    }

    public void setTrainLogDirOnObs(String trainLogDirOnObs) {
        this.trainLogDirOnObs = trainLogDirOnObs;
    }

    public Long getJobID() {
        return jobID;
    }

    public void setJobID(Long jobID) {
        this.jobID = jobID;
    }
}
