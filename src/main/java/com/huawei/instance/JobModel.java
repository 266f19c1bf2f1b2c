/*
 * Bean of nine string fields that a caller fills through setters before the object is serialized
 * as the body of a model import request. Nothing here checks the values, and a field never set
 * stays null.
 */
package com.huawei.instance;

/**
 * Request body for a model import. The field names are the JSON keys that Jackson writes from the
 * getters.
 */
public class JobModel {
    private String model_name;
    private String model_version;
    private String source_location;
    private String execution_code;
    private String initial_config;
    /**
     * Kept as strings, unlike the long job id of JobInfo, so a numeric id must be turned into text
     * before it is set.
     */
    private String source_job_id;
    private String source_job_version;
    private String model_type;
    private String description;

    /**
     * Renaming a getter or setter changes the JSON key, since Jackson derives model_name from
     * getModel_name by lowering its first letter.
     */
    public String getModel_name() {
        return model_name;
    }

    public void setModel_name(String model_name) {
        this.model_name = model_name;
    }

    public String getModel_version() {
        return model_version;
    }

    public void setModel_version(String model_version) {
        this.model_version = model_version;
    }

    public String getSource_location() {
        return source_location;
    }

    public void setSource_location(String source_location) {
        this.source_location = source_location;
    }

    public String getExecution_code() {
        return execution_code;
    }

    public void setExecution_code(String execution_code) {
        this.execution_code = execution_code;
    }

    public String getInitial_config() {
        return initial_config;
    }

    public void setInitial_config(String initial_config) {
        this.initial_config = initial_config;
    }

    public String getSource_job_id() {
        return source_job_id;
    }

    public void setSource_job_id(String source_job_id) {
        this.source_job_id = source_job_id;
    }

    public String getSource_job_version() {
        return source_job_version;
    }

    public void setSource_job_version(String source_job_version) {
        this.source_job_version = source_job_version;
    }

    public String getModel_type() {
        return model_type;
    }

    public void setModel_type(String model_type) {
        this.model_type = model_type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
