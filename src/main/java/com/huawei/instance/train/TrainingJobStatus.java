/*
 * Maps numeric training-job status codes to constants and English descriptions. Both lookups scan
 * values() linearly and fall back to JOBSTAT_UNKNOWN when no code matches.
 */
package com.huawei.instance.train;

public enum TrainingJobStatus {
    JOBSTAT_UNKNOWN("Unknown", 0),
    JOBSTAT_INIT("Initializing", 1),
    JOBSTAT_IMAGE_CREATING("Creating image", 2),
    JOBSTAT_IMAGE_FAILED("Image creation failed", 3),
    JOBSTAT_SUBMIT_TRYING("Submitting", 4),
    JOBSTAT_SUBMIT_FAILED("Submission failed", 5),
    JOBSTAT_DELETE_FAILED("Deletion failed", 6),
    JOBSTAT_DEPLOYING("Deploying", 7),
    JOBSTAT_RUNNING("Running", 8),
    JOBSTAT_KILLING("Stopping", 9),
    JOBSTAT_COMPLETED("Successful", 10),
    JOBSTAT_FAILED("Running failed", 11),
    JOBSTAT_KILLED("Canceled", 12),

    JOBSTAT_CANCELED("Job canceled", 13),
    JOBSTAT_LOST("Job lost", 14),
    JOBSTAT_SCALING("Scaling out", 15),
    JOBSTAT_SUBMIT_MODEL_FAILED("Job submit model fail", 16),
    JOBSTAT_DEPLOY_SERVICE_FAILED("Job deploy fail", 17),
    // 验证
    JOBSTAT_CHECK_INIT("Initializing verification", 18),
    JOBSTAT_CHECK_RUNNING("Verifying", 19),
    JOBSTAT_CHECK_RUNNING_COMPLETED("Verification successful", 20),
    JOBSTAT_CHECK_FAILED("Verification failed", 21),

    /**
     * Code 1000 lies outside the 0 to 21 run, so constants must be matched by code and never by
     * ordinal().
     */
    JOBSTAT_WAITING_ROMA("Roma job waiting", 1000);

    private String desc;
    /**
     * The constructor sets code for every constant, which overwrites this initializer.
     */
    private int code = 0; // 0 for unknown

    TrainingJobStatus(String desc, int code) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * For example, code 8 returns "Running", while an unlisted code such as 22 returns "Unknown".
     */
    public static String getDescByCode(int code) {
        for (TrainingJobStatus s: TrainingJobStatus.values()) {
            if (s.code == code) {
                return s.desc;
            }
        }
        return TrainingJobStatus.JOBSTAT_UNKNOWN.desc;
    }

    /**
     * This overloads the generated valueOf(String). An unmatched code returns JOBSTAT_UNKNOWN
     * instead of throwing, so the method never returns null.
     */
    public static TrainingJobStatus valueOf(int code) {
        for (TrainingJobStatus s : TrainingJobStatus.values()) {
            if (s.code == code) {
                return s;
            }
        }
        return TrainingJobStatus.JOBSTAT_UNKNOWN;
    }

    public int getCode() {
        return code;
    }
}
