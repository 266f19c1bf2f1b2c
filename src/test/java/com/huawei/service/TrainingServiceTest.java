/*
 * Checks TrainingService helpers: isRunning, which sorts a status code into one of three classes,
 * and setPreVersionInfo, which reads a versions JSON, stores the entry with the highest version_id
 * as the previous version and names the job's next version.
 */
package com.huawei.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.huawei.instance.train.Config;
import com.huawei.instance.train.TrainingJob;
import com.huawei.instance.train.TrainingJobConfiguration;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class TrainingServiceTest {
    @Test
    void isRunningSortsStatuses() {
        // Three sample codes fall into classes 0, 1 and 2.
        assertEquals(0, TrainingService.isRunning(8));
        assertEquals(1, TrainingService.isRunning(9));
        assertEquals(2, TrainingService.isRunning(1000));
    }

    @Test
    void nextVersionNameFollowsHighestVersion() throws Exception {
        TrainingJob job = job();
        // The entry with version_id 12 is taken even though it is not first, giving previous name
        // V0009 and next name V0010.
        TrainingService.setPreVersionInfo("{\"versions\":[{\"version_id\":7,\"version_name\":\"V0008\"},"
                + "{\"version_id\":12,\"version_name\":\"V0009\"},{\"version_id\":3,\"version_name\":\"V0002\"}]}", job);
        assertEquals(12, job.getConfiguration().getConfig().getPreVersionId());
        assertEquals("V0009", job.getConfiguration().getConfig().getPreVersionName());
        assertEquals("V0010", job.getVersionName());
        // The number after V is incremented and padded to four digits, and grows past four digits
        // after 9999.
        assertEquals("V0002", next("V0001"));
        assertEquals("V0100", next("V0099"));
        assertEquals("V10000", next("V9999"));
        // An empty version list throws IOException.
        assertThrows(IOException.class, () -> TrainingService.setPreVersionInfo("{\"versions\":[]}", job()));
    }

    private static String next(String name) throws IOException {
        TrainingJob job = job();
        TrainingService.setPreVersionInfo("{\"versions\":[{\"version_id\":1,\"version_name\":\"" + name + "\"}]}", job);
        return job.getVersionName();
    }

    private static TrainingJob job() {
        // Config must exist, since setPreVersionInfo stores the previous version there.
        TrainingJob job = new TrainingJob();
        job.setConfiguration(new TrainingJobConfiguration());
        job.getConfiguration().setConfig(new Config());
        return job;
    }
}
