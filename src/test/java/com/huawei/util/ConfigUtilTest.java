/*
 * Checks ConfigUtil's static helpers by their results: Parameter lists to a semicolon-joined
 * label=value string and back, milliseconds to h:m:s text, job names that drop a project name
 * failing a pattern, and a training job's OBS paths. The last test puts its own job into
 * SingleInstance for the project and restores the earlier job in the finally block.
 */
package com.huawei.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.StandIn;
import com.huawei.instance.SingleInstance;
import com.huawei.instance.train.Config;
import com.huawei.instance.train.Parameter;
import com.huawei.instance.train.TrainingJob;
import com.huawei.instance.train.TrainingJobConfiguration;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.impl.ModuleManagerImpl;
import com.intellij.openapi.project.Project;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ConfigUtilTest {
    private static Parameter param(String label, String value) {
        Parameter p = new Parameter();
        p.setLabel(label);
        p.setValue(value);
        return p;
    }

    @Test
    void parametersToStringAndBack() {
        // Entries with a blank label or a null value are left out, so of these four only a and b
        // remain, in list order and joined by ';'.
        assertEquals("a=1;b=2", ConfigUtil.convertListParameterToString(
                Arrays.asList(param("a", "1"), param(" ", "x"), param("c", null), param("b", "2"))));
        assertEquals("", ConfigUtil.convertListParameterToString(null));
        assertEquals("", ConfigUtil.convertListParameterToString(Arrays.asList(param("a", ""))));

        // A blank string gives null, while text with no label=value pair, such as x below, gives
        // an empty list.
        assertNull(ConfigUtil.convertStringToListParameter("  "));
        // Parsing trims names and values and skips the empty segment and the name with no '='; it
        // reads c==2 as c=2 and keeps only 3 from d=3=4.
        List<Parameter> list = ConfigUtil.convertStringToListParameter(" a = 1;;b;c==2;d=3=4");
        assertEquals("a=1;c=2;d=3", ConfigUtil.convertListParameterToString(list));
        assertTrue(ConfigUtil.convertStringToListParameter("x").isEmpty());
    }

    @Test
    void convertToTime() {
        // Milliseconds are cut down to whole seconds: 3725999 ms is 3725 s, which is 1 h 2 min 5
        // s. Hours go past 24 (90000000 ms is 25 h), and a negative time shows as zero.
        assertEquals("01:02:05", ConfigUtil.convertToTime(3725999));
        assertEquals("25:00:00", ConfigUtil.convertToTime(90000000));
        assertEquals("00:00:00", ConfigUtil.convertToTime(-5));
    }

    @Test
    void generateNameFallsBackToPrefixAndSuffix() {
        String regex = "[A-Za-z0-9-_]{1,64}";
        assertTrue(ConfigUtil.generateName("MA-", "proj", regex).matches("MA-proj-\\d\\d-\\d\\d-\\d\\d"));
        // The space fails the pattern, so the project name is dropped; with no pattern it stays as
        // it is.
        assertTrue(ConfigUtil.generateName("MA-", "my proj", regex).matches("MA-\\d\\d-\\d\\d-\\d\\d"));
        assertTrue(ConfigUtil.generateName("MA-", "my proj", null).startsWith("MA-my proj-"));
    }

    @Test
    void processObsJobConfigDerivesObsPaths() throws Exception {
        Project project = StandIn.start();
        StandIn.useHec();
        Module module = ModuleManagerImpl.getInstance(project).getModules()[0];
        String moduleDir = ConfigUtil.getModuleDir(module);
        TrainingJob saved = SingleInstance.getInstance().getJob(project);
        TrainingJob job = new TrainingJob();
        job.setConfiguration(new TrainingJobConfiguration());
        job.getConfiguration().setJobName("job1");
        SingleInstance.getInstance().setJob(project, job);
        try {
            // The OBS path gets a leading and a trailing slash, and the bucket is its first
            // segment; the code, output and log folders go under the OBS path plus the job name.
            Config config = config("bucket-a/out", "bucket-a/data", moduleDir, moduleDir + "/train.py");
            assertNull(ConfigUtil.processObsJobConfig(config, module, project));
            assertEquals("/bucket-a/out/", config.getObsPath());
            assertEquals("bucket-a", config.getObsBucket());
            assertEquals("/bucket-a/data/", config.getDataDirOnObs());
            assertEquals("/bucket-a/out/job1/code/", config.getCodeDirOnObs());
            assertEquals("/bucket-a/out/job1/code/train.py", config.getBootFilePathOnObs());
            assertEquals("/bucket-a/out/job1/output/", config.getTrainOutputDirOnObs());
            assertEquals("/bucket-a/out/job1/log/", config.getTrainOutputLogDirOnObs());
            // Processing also creates the log folder, which is found below cn-north-4 in the
            // folder named by the standin.obs.root property.
            assertTrue(new File(System.getProperty("standin.obs.root"), "cn-north-4/bucket-a/out/job1/log").isDirectory());

            // A bare bucket as the data path becomes /bucket-a/, and the code folder and boot file
            // keep their paths relative to the module folder (src, src/a/t.py) under code/.
            config = config("/bucket-a", "bucket-a", moduleDir + "/src", moduleDir + "/src/a/t.py");
            assertNull(ConfigUtil.processObsJobConfig(config, module, project));
            assertEquals("/bucket-a/", config.getDataDirOnObs());
            assertEquals("/bucket-a/job1/code/src/", config.getCodeDirOnObs());
            assertEquals("/bucket-a/job1/code/src/a/t.py", config.getBootFilePathOnObs());
        } finally {
            SingleInstance.getInstance().setJob(project, saved);
        }
    }

    private static Config config(String obsPath, String dataPath, String codeDir, String bootFile) {
        Config config = new Config();
        config.setObsPath(obsPath);
        config.setDataDirOnObs(dataPath);
        config.setCodeDirectoryLocal(codeDir);
        config.setBootFilePathLocal(bootFile);
        config.setObsBucketLabel("OBS Path");
        config.setDataDirOnObsLabel("Data Path");
        return config;
    }
}
