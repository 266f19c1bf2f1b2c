// Stand-in for the object-storage SDK's bucket description.
package com.obs.services.model;

public class ObsBucket {
    private final String bucketName;
    private final String location;

    public ObsBucket(String bucketName, String location) {
        this.bucketName = bucketName;
        this.location = location;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getLocation() {
        return location;
    }
}
