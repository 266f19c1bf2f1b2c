package com.huawei.service;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Derives storage keys that do not reveal the id they come from.
 */
public class EncodeService {
    /**
     * Lowercase hex SHA-256 of the project id; "" for a blank id, so nothing is stored before a
     * login.
     */
    public static String getEncodeKey(String projectId) {
        if (StringUtils.isBlank(projectId)) {
            return "";
        }
        // The same id always yields the same 64-character key, so a key computed later matches the
        // one stored earlier.
        return DigestUtils.sha256Hex(projectId);
    }
}
