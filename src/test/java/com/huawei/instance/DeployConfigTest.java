/*
 * Checks how ModelDeploymentObj turns its environment string into the envs object of the first
 * entry in its JSON "config" array.
 */
package com.huawei.instance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

class DeployConfigTest {
    private static JsonNode config(String env) throws Exception {
        // The environment string is the sixth constructor argument; the others stay fixed.
        return new ObjectMapper().readTree(new ModelDeploymentObj("m", "x", 1, "", "s", env).toJSON()).get("config").get(0);
    }

    @Test
    void environmentStringBecomesEnvs() throws Exception {
        // "a=1; b = 2" gives a:"1" and b:"2", with the spaces around names and values dropped.
        JsonNode envs = config("a=1; b = 2").get("envs");
        assertEquals(2, envs.size());
        assertEquals("1", envs.get("a").asText());
        assertEquals("2", envs.get("b").asText());
        // Empty pieces are skipped and a repeated key keeps its last value, so a is "3".
        envs = config("a=1;;a=3;").get("envs");
        assertEquals(1, envs.size());
        assertEquals("3", envs.get("a").asText());
        // An empty string leaves out the envs field entirely.
        assertFalse(config("").has("envs"));
    }
}
