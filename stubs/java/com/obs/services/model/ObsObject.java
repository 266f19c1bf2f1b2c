// Stand-in for the object-storage SDK's object (key and content).
package com.obs.services.model;

import java.io.InputStream;

public class ObsObject {
    private final String objectKey;
    private final InputStream objectContent;

    public ObsObject(String objectKey, InputStream objectContent) {
        this.objectKey = objectKey;
        this.objectContent = objectContent;
    }

    public String getObjectKey() {
        return objectKey;
    }

    public InputStream getObjectContent() {
        return objectContent;
    }
}
