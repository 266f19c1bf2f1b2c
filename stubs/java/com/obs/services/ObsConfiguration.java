// Stand-in for the object-storage SDK's client configuration.
package com.obs.services;

public class ObsConfiguration {
    private String endPoint;

    public String getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    // Timeouts and proxy do not apply to local files.
    public void setSocketTimeout(int socketTimeout) {
    }

    public void setConnectionTimeout(int connectionTimeout) {
    }

    public void setHttpProxy(String host, int port, String username, String password) {
    }
}
