// Stand-in for the object-storage SDK's object listing result.
package com.obs.services.model;

import java.util.List;

public class ObjectListing {
    private final List<ObsObject> objects;

    public ObjectListing(List<ObsObject> objects) {
        this.objects = objects;
    }

    public List<ObsObject> getObjects() {
        return objects;
    }
}
