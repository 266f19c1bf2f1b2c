package com.huawei.instance.explorer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One training job of the job list; unknown JSON keys are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JobInfo {
    @JsonProperty("job_id")
    private long jobId;
    @JsonProperty("job_name")
    private String jobName;
    @JsonProperty("create_time")
    private long createTime;

    /**
     * The explorer tree shows a job by its name.
     */
    public String toString() {
        // Returns null when the JSON had no job_name.
        return jobName;
    }

    public long getJobId() {
        return jobId;
    }

    public void setJobId(long jobId) {
        this.jobId = jobId;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
