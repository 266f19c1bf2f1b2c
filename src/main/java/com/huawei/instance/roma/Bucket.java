/*
 * Maps one entry of the ROMA bucket list to its id, name and region strings. Jackson fills them
 * through the setters and skips any other key, so extra fields in the reply do not fail parsing.
 */
package com.huawei.instance.roma;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One bucket of the ROMA bucket list; unknown JSON keys are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Bucket {
    private String id;
    private String name;
    private String region;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }
}
