/*
 * Builds a template run configuration from the first factory of the training-job configuration
 * type and loads it into its settings editor. Selecting MXNet in the engine combo must refill the
 * version combo with exactly the two MXNet versions. The edited settings are then applied, the
 * configuration's run state is executed, and standard output after a mark must contain the start
 * banner.
 */
package com.huawei;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.config.TrainingJobConfigurationType;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.openapi.options.SettingsEditor;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The "ModelArts Training Job" run configuration, edited and run as the IDE stand-in does.
 */
class RunConfigurationJobTest {
    @Test
    void editorFillsVersionsAndRunPrintsStartLine() throws Exception {
        TrainingJobConfigurationType type = new TrainingJobConfigurationType();
        RunConfiguration configuration = type.getConfigurationFactories()[0].createTemplateConfiguration(StandIn.start());

        @SuppressWarnings("unchecked")
        SettingsEditor<RunConfiguration> editor = (SettingsEditor<RunConfiguration>) configuration.getConfigurationEditor();
        editor.resetFrom(configuration);
        JComponent form = editor.getComponent();
        // The combos are found by their first item rather than by label: the engine list starts
        // with "TensorFlow" and the version list starts with "TF-".
        JComboBox<?> engine = StandIn.find(form, JComboBox.class, c -> "TensorFlow".equals(c.getItemAt(0)));
        // String.valueOf turns a null first item from an empty combo into "null" instead of
        // throwing.
        JComboBox<?> version = StandIn.find(form, JComboBox.class, c -> String.valueOf(c.getItemAt(0)).startsWith("TF-"));
        SwingUtilities.invokeAndWait(() -> engine.setSelectedItem("MXNet"));
        List<Object> versions = new ArrayList<>();
        for (int i = 0; i < version.getItemCount(); i++) {
            versions.add(version.getItemAt(i));
        }
        assertEquals(List.of("MXNet-1.2.1-python2.7", "MXNet-1.2.1-python3.6"), versions);
        editor.applyTo(configuration);

        // The first call begins copying System.out into StandIn's buffer. Only then is the mark
        // taken, so the check sees just this run's output.
        StandIn.stdout();
        int mark = StandIn.stdout().length();
        Executor executor = new Executor();
        // An empty anonymous subclass is enough to build the execution environment.
        ProgramRunner runner = new ProgramRunner() {
        };
        configuration.getState(executor, new ExecutionEnvironment(executor, runner, configuration)).execute(executor, runner);
        assertTrue(StandIn.stdout().substring(mark).contains("-----------start a training job-------------"));
    }
}
