/*
 * Checks ModelService.isModelReady, which takes a listing of object keys under a prefix and
 * returns the path of a model file when config.json and a file of the engine's kind are both
 * present, or "" when not.
 */
package com.huawei.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class ModelServiceTest {
    @Test
    void tensorFlowModelIsReadyWithConfigAndPb() {
        String prefix = "job/out/model/";
        // With two .pb files, the later one in the list, variables/b.pb, is returned; the bare
        // prefix entry counts as no file.
        assertEquals("job/out/model/variables/b.pb", ModelService.isModelReady(Arrays.asList(prefix,
                prefix + "config.json", prefix + "a.pb", prefix + "variables/b.pb"), prefix, "TensorFlow"));
        // No config.json, no model.
        assertEquals("", ModelService.isModelReady(Arrays.asList(prefix + "a.pb"), prefix, "TensorFlow"));
        assertEquals("", ModelService.isModelReady(Collections.emptyList(), prefix, "TensorFlow"));
        // Caffe gives "" even with config.json and a .pb file present.
        assertEquals("", ModelService.isModelReady(Arrays.asList(prefix + "config.json", prefix + "a.pb"),
                prefix, "Caffe"));
    }

    @Test
    void pyTorchModelIsReadyWithConfigAndPth() {
        String prefix = "job/out/model/";
        // PyTorch needs a .pth file next to config.json.
        assertEquals(prefix + "m.pth", ModelService.isModelReady(Arrays.asList(prefix, prefix + "config.json",
                prefix + "m.pth"), prefix, "PyTorch"));
    }
}
