/*
 * Mutable holder for the settings used to deploy a job version as a service: the chosen
 * JobVersionInfo, service name, environment, auto-stop choice and resource spec with instance
 * count, all read and written through plain getters and setters.
 */
package com.huawei.instance.deploy;

import com.huawei.instance.explorer.JobVersionInfo;

public class DeployToServiceConfiguration {

    // 基本信息
    JobVersionInfo jobVersionInfo;

    /**
     * These fields have package access, so code in com.huawei.instance.deploy can also read and
     * write them directly.
     */
    String serviceName;
    String env;
    boolean autoStop;
    /**
     * The hours are kept as text, and nothing here parses them or ties them to autoStop.
     */
    String autoStopHours;

    // 资源规格
    String specName;
    /**
     * This is 0 until setInstanceNumber is called, and no range is enforced.
     */
    int instanceNumber;

    public JobVersionInfo getJobVersionInfo() {
        return jobVersionInfo;
    }

    public void setJobVersionInfo(JobVersionInfo jobVersionInfo) {
        this.jobVersionInfo = jobVersionInfo;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getEnv() {
        return env;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public boolean isAutoStop() {
        return autoStop;
    }

    public void setAutoStop(boolean autoStop) {
        this.autoStop = autoStop;
    }

    public String getAutoStopHours() {
        return autoStopHours;
    }

    public void setAutoStopHours(String autoStopHours) {
        this.autoStopHours = autoStopHours;
    }

    public String getSpecName() {
        return specName;
    }

    public void setSpecName(String specName) {
        this.specName = specName;
    }

    public int getInstanceNumber() {
        return instanceNumber;
    }

    public void setInstanceNumber(int instanceNumber) {
        this.instanceNumber = instanceNumber;
    }
}
