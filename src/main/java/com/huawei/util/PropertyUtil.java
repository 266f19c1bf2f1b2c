/*
 * Looks up the cloudType property in a classpath resource and returns it only when it is one of
 * the accepted values; any other outcome gives the default.
 */
package com.huawei.util;

import com.intellij.openapi.diagnostic.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Reads the cloud type (HEC or ROMA) from a plugin property file.
 */
public class PropertyUtil {
    private static Logger logger = Logger.getInstance(PropertyUtil.class);

    private static final String DEFAULT_CLOUD_TYPE = "HEC";

    /**
     * Matching against these values is exact and case sensitive.
     */
    static Set<String> cloudTypeSet = new HashSet<>();

    private PropertyUtil() {
    }

    static {
        cloudTypeSet.add("HEC");
        cloudTypeSet.add("ROMA");
    }

    /**
     * A missing resource gives a null stream, which Properties.load rejects with an exception
     * caught below. A missing key gives null, which the set does not contain. Both give "HEC". The
     * stream is closed in finally, and a close failure is only logged.
     */
    public static String getCloudTypeFromFile(final String fileName) {
        InputStream inStream = PropertyUtil.class.getClassLoader().getResourceAsStream(fileName);
        try {
            Properties prop = new Properties();
            prop.load(inStream);
            String key = prop.getProperty("cloudType");
            if (cloudTypeSet.contains(key)) {
                return key;
            }
            return DEFAULT_CLOUD_TYPE;
        } catch (Exception e) {
            logger.info("Get cloud type error from plugin property file. " + e.getMessage());
            return DEFAULT_CLOUD_TYPE;
        } finally {
            if (null != inStream) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    logger.info("Close inStream resource error when get cloud type. " + e.getMessage());
                }
            }
        }
    }
}
