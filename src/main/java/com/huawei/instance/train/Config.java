/*
 * A training-job configuration whose @JsonProperty fields form a JSON body under snake_case keys.
 * Its @JsonIgnore fields hold values kept only on the Java side, such as local paths, bucket
 * names, labels, engine and spec text, and the previous version's name. The serialized keys match
 * those JobVersionInfo reads: spec_id, engine_id, worker_server_num, app_url, boot_file_url,
 * data_url, train_url, log_url and parameter. Two inclusion rules keep optional keys out of the
 * output when they are unset.
 */
package com.huawei.instance.train;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Getters and setters only store and return values, with no checks, so any validation of ids,
 * counts or paths must happen before these are set.
 */
public class Config {

    // 执行规格
    @JsonProperty("spec_id")
    private long specId;
    /**
     * engine_id is serialized as a number, while the engineName, engineVersion and specDesc fields
     * next to it are skipped by Jackson and stay only in memory.
     */
    @JsonProperty("engine_id")
    private long engineId;
    @JsonIgnore
    private String engineName;
    @JsonIgnore
    private String engineVersion;
    /**
     * specDesc is text kept alongside specId and is never part of the JSON.
     */
    @JsonIgnore
    private String specDesc;

    // 作业数量
    @JsonProperty("worker_server_num")
    private int workerServerNum;

    // 代码目录和启动文件
    @JsonIgnore
    private String codeDirectoryLocal;
    /**
     * The local code directory and boot file path are not serialized, and the only serialized
     * locations are codeDirOnObs and bootFilePathOnObs.
     */
    @JsonIgnore
    private String bootFilePathLocal;
    @JsonIgnore
    private String obsPath;
    @JsonIgnore
    private String obsBucket;
    @JsonIgnore
    private String obsBucketId;
    @JsonIgnore
    private String dataDirOnObsBucketId;

    @JsonIgnore
    private String obsBucketLabel;

    /**
     * The keys app_url and boot_file_url are the same ones that JobVersionInfo reads into fields
     * of the same names.
     */
    @JsonProperty("app_url")
    private String codeDirOnObs;
    @JsonProperty("boot_file_url")
    private String bootFilePathOnObs;

    @JsonProperty("data_url")
    private String dataDirOnObs;
    /**
     * The data directory label is in-memory only, while data_url carries the actual value.
     */
    @JsonIgnore
    private String dataDirOnObsLabel;
    @JsonProperty("train_url")
    private String trainOutputDirOnObs;
    /**
     * This field is written under log_url, the key that JobVersionInfo reads into
     * trainLogDirOnObs.
     */
    @JsonProperty("log_url")
    private String trainOutputLogDirOnObs;


    /**
     * NON_EMPTY drops the parameter key when the list is null or empty, so a body with no
     * parameters carries no empty array.
     */
    @JsonProperty("parameter")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    private List<Parameter> parameterList;

    /**
     * NON_DEFAULT leaves out pre_version_id while it is 0, the long default, so only a nonzero id
     * such as 5 produces "pre_version_id": 5.
     */
    @JsonProperty("pre_version_id")
    @JsonInclude(value = JsonInclude.Include.NON_DEFAULT)
    private long preVersionId;
    /**
     * The name of the previous version is kept beside preVersionId but never serialized.
     */
    @JsonIgnore
    private String preVersionName;

    public String getPreVersionName() {
        return preVersionName;
    }

    public void setPreVersionName(String preVersionName) {
        this.preVersionName = preVersionName;
    }

    public long getSpecId() {
        return specId;
    }

    public void setSpecId(long specId) {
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

    public String getCodeDirectoryLocal() {
        return codeDirectoryLocal;
    }

    public void setCodeDirectoryLocal(String codeDirectoryLocal) {
        this.codeDirectoryLocal = codeDirectoryLocal;
    }

    public String getBootFilePathLocal() {
        return bootFilePathLocal;
    }

    public void setBootFilePathLocal(String bootFilePathLocal) {
        this.bootFilePathLocal = bootFilePathLocal;
    }

    public String getObsBucket() {
        return obsBucket;
    }

    public void setObsBucket(String obsBucket) {
        this.obsBucket = obsBucket;
    }

    public String getCodeDirOnObs() {
        return codeDirOnObs;
    }

    public void setCodeDirOnObs(String codeDirOnObs) {
        this.codeDirOnObs = codeDirOnObs;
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

    public String getTrainOutputLogDirOnObs() {
        return trainOutputLogDirOnObs;
    }

    public void setTrainOutputLogDirOnObs(String trainOutputLogDirOnObs) {
        this.trainOutputLogDirOnObs = trainOutputLogDirOnObs;
    }

    public List<Parameter> getParameterList() {
        return parameterList;
    }

    public void setParameterList(List<Parameter> parameterList) {
        this.parameterList = parameterList;
    }

    public long getPreVersionId() {
        return preVersionId;
    }

    public void setPreVersionId(long preVersionId) {
        this.preVersionId = preVersionId;
    }

    public String getBootFilePathOnObs() {
        return bootFilePathOnObs;
    }

    public void setBootFilePathOnObs(String bootFilePathOnObs) {
        this.bootFilePathOnObs = bootFilePathOnObs;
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

    public String getSpecDesc() {
        return specDesc;
    }

    public void setSpecDesc(String specDesc) {
        this.specDesc = specDesc;
    }

    public String getObsBucketId() {
        return obsBucketId;
    }

    public void setObsBucketId(String obsBucketId) {
        this.obsBucketId = obsBucketId;
    }

    public String getDataDirOnObsBucketId() {
        return dataDirOnObsBucketId;
    }

    public void setDataDirOnObsBucketId(String dataDirOnObsBucketId) {
        this.dataDirOnObsBucketId = dataDirOnObsBucketId;
    }

    public String getObsBucketLabel() {
        return obsBucketLabel;
    }

    public void setObsBucketLabel(String obsBucketLabel) {
        this.obsBucketLabel = obsBucketLabel;
    }

    public String getDataDirOnObsLabel() {
        return dataDirOnObsLabel;
    }

    public void setDataDirOnObsLabel(String dataDirOnObsLabel) {
        this.dataDirOnObsLabel = dataDirOnObsLabel;
    }

    public String getObsPath() {
        return obsPath;
    }

    public void setObsPath(String obsPath) {
        this.obsPath = obsPath;
    }
}
