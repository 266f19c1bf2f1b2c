/*
 * A serializable bean that holds a two-level String-keyed map of TrainingJob objects, which starts
 * as an empty HashMap and is replaced whole by the setter.
 */
package com.huawei.instance.train;

import java.util.HashMap;
import java.util.Map;

public class TrainingJobWrapper {
    private Map<String, Map<String, TrainingJob>> trainingJobMap = new HashMap<>();

    public Map<String, Map<String, TrainingJob>> getTrainingJobMap() {
        return trainingJobMap;
    }

    public void setTrainingJobMap(Map<String, Map<String, TrainingJob>> trainingJobMap) {
        this.trainingJobMap = trainingJobMap;
    }
}
