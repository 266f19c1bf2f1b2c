// Stand-in for the IDE's credential attributes (the service name a credential is stored under).
package com.intellij.credentialStore;

public class CredentialAttributes {
    private final String serviceName;

    public CredentialAttributes(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceName() {
        return serviceName;
    }
}
