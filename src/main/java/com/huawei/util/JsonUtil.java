/*
 * Thin static wrappers over ObjectMapper.readTree and readValue; the caller's mapper and its
 * settings do the parsing, and bad JSON surfaces as IOException.
 */
package com.huawei.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Reads JSON text with a given mapper.
 */
public class JsonUtil {
    private JsonUtil() {
    }

    public static JsonNode readTree(ObjectMapper mapper, String text) throws IOException {
        return mapper.readTree(text);
    }

    public static <T> T readValue(ObjectMapper mapper, String text, Class<T> type) throws IOException {
        return mapper.readValue(text, type);
    }
}
