/*
 * Schedule attached to a deployment: a duration string, plus a type that starts as "stop" and a
 * time unit that starts as "HOURS". ModelDeploymentObj writes all three into its schedule JSON.
 */
package com.huawei.instance;

class DeploySchedule {
    private String type = "stop";
    private String time_unit = "HOURS";
    private String duration;

    public DeploySchedule(String dur) {
        this.duration = dur;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTime_unit() {
        return time_unit;
    }

    public void setTime_unit(String time_unit) {
        this.time_unit = time_unit;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }
}
