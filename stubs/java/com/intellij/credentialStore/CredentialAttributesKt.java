// Stand-in for the IDE's credential service name helper.
package com.intellij.credentialStore;

public class CredentialAttributesKt {
    /**
     * Returns "subsystem - key" without the "IntelliJ Platform" prefix the IDE adds.
     */
    public static String generateServiceName(String subsystem, String key) {
        return subsystem + " - " + key;
    }
}
