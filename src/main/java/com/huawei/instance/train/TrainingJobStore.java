/*
 * Persists training jobs through the IntelliJ state framework. The platform serializes the wrapper
 * returned by getState into modelarts-toolkit-training-jobs.xml and passes a deserialized copy to
 * loadState. The map accessors delegate to the single wrapper field, so whatever is set through
 * them is what gets saved next.
 */
package com.huawei.instance.train;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(name = "TrainingJobStore", storages = {@Storage(value = "modelarts-toolkit-training-jobs.xml")})
public class TrainingJobStore implements PersistentStateComponent<TrainingJobWrapper> {
    private TrainingJobWrapper trainingJobWrapper = new TrainingJobWrapper();

    @Nullable
    @Override
    public TrainingJobWrapper getState() {
        return trainingJobWrapper;
    }

    @Override
    public void loadState(@NotNull TrainingJobWrapper trainingJobWrapper) {
        // copyBean copies the loaded values into the existing wrapper instead of replacing it, so
        // getState keeps returning the same wrapper object.
        XmlSerializerUtil.copyBean(trainingJobWrapper, this.trainingJobWrapper);
    }

    public Map<String, Map<String, TrainingJob>> getTrainingJobMap() {
        return this.trainingJobWrapper.getTrainingJobMap();
    }

    public void setTrainingJobMap(Map<String, Map<String, TrainingJob>> trainingJobMap) {
        this.trainingJobWrapper.setTrainingJobMap(trainingJobMap);
    }
}
