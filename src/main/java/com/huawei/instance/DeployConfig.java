/*
 * Holds one model deployment entry: a model id, a weight that starts at 100, a specification, an
 * instance count and optional environment variables parsed from one string. ModelDeploymentObj
 * creates it and reads it back through the getters to write the config part of its JSON.
 */
package com.huawei.instance;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

class DeployConfig {
    private String model_id;
    private int weight;
    private String specification;
    private int instance_count;
    private Map<String, String> env = null;

    // envString holds "key=value" pairs separated by ';'
    public DeployConfig(String id, String spec, int count, String envString) {
        this.model_id = id;
        // The weight is always 100 at construction, and only setWeight changes it.
        this.weight = 100;
        this.instance_count = count;

        this.specification = spec;
        // envString must be non-null. Strings of two characters or fewer leave env null, so getEnv
        // callers check for null. Example: "A=1; B = 2" splits on ';' into "A=1" and " B = 2", and
        // each piece is split on '=' and trimmed, giving {A=1, B=2}. A repeated key keeps its last
        // value, and every pair needs text on both sides of '='.
        if (envString.length() > 2) {
            String[] entryStr = StringUtils.split(envString, ";");
            env = new HashMap<String, String>(4);
            for (String str : entryStr) {
                String[] strs = StringUtils.split(str, "=");
                env.put(strs[0].trim(), strs[1].trim());
            }
        }
    }

    public String getModel_id() {
        return model_id;
    }

    public void setModel_id(String model_id) {
        this.model_id = model_id;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public String getSpecification() {
        return specification;
    }

    public void setSpecification(String specification) {
        this.specification = specification;
    }

    public int getInstance_count() {
        return instance_count;
    }

    public void setInstance_count(int instance_count) {
        this.instance_count = instance_count;
    }

    public Map<String, String> getEnv() {
        return env;
    }
}
