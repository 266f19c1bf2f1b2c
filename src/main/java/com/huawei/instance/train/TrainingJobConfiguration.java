/*
 * Holds the job name, description and nested config that Jackson writes under job_name, job_desc
 * and config, plus a local flag for whether the name may still be edited.
 */
package com.huawei.instance.train;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Body of the create-job request; jobNameCanEdit is local state only.
 */
public class TrainingJobConfiguration {
    @JsonProperty("job_name")
    private String jobName;
    @JsonProperty("job_desc")
    private String jobDescription;
    @JsonProperty("config")
    private Config config;
    /**
     * True until a job is created under this name.
     */
    @JsonIgnore
    private boolean jobNameCanEdit = true;

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getJobDescription() {
        return jobDescription;
    }

    public void setJobDescription(String jobDescription) {
        this.jobDescription = jobDescription;
    }

    public Config getConfig() {
        return config;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    /**
     * The JsonIgnore on the field covers the whole property, so this getter and its setter are
     * also left out of the JSON in both directions.
     */
    public boolean isJobNameCanEdit() {
        return jobNameCanEdit;
    }

    public void setJobNameCanEdit(boolean jobNameCanEdit) {
        this.jobNameCanEdit = jobNameCanEdit;
    }
}
