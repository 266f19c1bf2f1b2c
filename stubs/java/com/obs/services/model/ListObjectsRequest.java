// Stand-in for the object-storage SDK's object listing request.
package com.obs.services.model;

public class ListObjectsRequest {
    private final String bucketName;
    private String prefix;

    public ListObjectsRequest(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }
}
