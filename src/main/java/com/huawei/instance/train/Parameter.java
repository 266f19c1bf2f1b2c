package com.huawei.instance.train;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One running parameter, written and read as {"label": ..., "value": ...}; unknown JSON keys are
 * ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Parameter {
    /**
     * Both are strings, so a numeric parameter value travels as text, for example "0.01".
     */
    private String label;
    private String value;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
