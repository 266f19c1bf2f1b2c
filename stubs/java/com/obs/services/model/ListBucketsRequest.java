// Stand-in for the object-storage SDK's bucket listing request.
package com.obs.services.model;

public class ListBucketsRequest {
    private boolean queryLocation;

    public boolean isQueryLocation() {
        return queryLocation;
    }

    public void setQueryLocation(boolean queryLocation) {
        this.queryLocation = queryLocation;
    }
}
