/*
 * Jackson reads one compute spec entry from snake_case JSON into an id, CPU and GPU details, unit
 * and maximum counts, storage, interface type and a no-resource flag. Unknown keys are ignored.
 * waitingJobCount binds under its Java name. description is never read or written as JSON, so it
 * stays null until code sets it.
 */
package com.huawei.instance.train;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Spec {

    /**
     * specId is a long here, matching Config.specId, while JobVersionInfo stores spec_id as an
     * int.
     */
    @JsonProperty("spec_id")
    private long specId;
    /**
     * core, cpu and storage are kept as raw strings, and nothing here parses them into numbers.
     */
    private String core;
    private String cpu;
    @JsonProperty("gpu_num")
    private int gpuNum;
    @JsonProperty("gpu_type")
    private String gpuType;
    @JsonProperty("spec_code")
    private String specCode;
    @JsonProperty("unit_num")
    private int unitNum;
    @JsonProperty("max_num")
    private int maxNum;
    private String storage;
    @JsonProperty("interface_type")
    private int interfaceType;
    /**
     * This is false when the key is absent, the same as a spec that reports available resources.
     */
    @JsonProperty("no_resource")
    private boolean noResource;

    /**
     * This field has no annotation, so it binds to the JSON key "waitingJobCount" and is 0 when
     * that key is missing.
     */
    private int waitingJobCount;

    /**
     * Jackson never fills the description, so it must be set in code before use.
     */
    @JsonIgnore
    private String description;

    public long getSpecId() {
        return specId;
    }

    public void setSpecId(long specId) {
        this.specId = specId;
    }

    public String getCore() {
        return core;
    }

    public void setCore(String core) {
        this.core = core;
    }

    public String getCpu() {
        return cpu;
    }

    public void setCpu(String cpu) {
        this.cpu = cpu;
    }

    public int getGpuNum() {
        return gpuNum;
    }

    public void setGpuNum(int gpuNum) {
        this.gpuNum = gpuNum;
    }

    public String getGpuType() {
        return gpuType;
    }

    public void setGpuType(String gpuType) {
        this.gpuType = gpuType;
    }

    public String getSpecCode() {
        return specCode;
    }

    public void setSpecCode(String specCode) {
        this.specCode = specCode;
    }

    public int getUnitNum() {
        return unitNum;
    }

    public void setUnitNum(int unitNum) {
        this.unitNum = unitNum;
    }

    public int getMaxNum() {
        return maxNum;
    }

    public void setMaxNum(int maxNum) {
        this.maxNum = maxNum;
    }

    public String getStorage() {
        return storage;
    }

    public void setStorage(String storage) {
        this.storage = storage;
    }

    public int getInterfaceType() {
        return interfaceType;
    }

    public void setInterfaceType(int interfaceType) {
        this.interfaceType = interfaceType;
    }

    public boolean isNoResource() {
        return noResource;
    }

    public void setNoResource(boolean noResource) {
        this.noResource = noResource;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getWaitingJobCount() {
        return waitingJobCount;
    }

    public void setWaitingJobCount(int waitingJobCount) {
        this.waitingJobCount = waitingJobCount;
    }
}
