/*
 * Writes records into the IDE PasswordSafe under the service name getStoredCredential reads, and
 * checks how comma-separated records of different lengths fill the Credential fields. The shared
 * Credential is given app values first, so the results show which fields a record replaces, and
 * everything is restored and stored again at the end.
 */
package com.huawei.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.StandIn;
import com.huawei.instance.Credential;
import com.intellij.credentialStore.CredentialAttributes;
import com.intellij.credentialStore.CredentialAttributesKt;
import com.intellij.credentialStore.Credentials;
import com.intellij.ide.passwordSafe.PasswordSafe;

import org.junit.jupiter.api.Test;

class CredentialServiceTest {
    private static Credential read(String record) {
        // Replaces the stored record under the MySystem/huaweiCloudCredential service name before
        // each read.
        PasswordSafe.getInstance().set(new CredentialAttributes(CredentialAttributesKt.generateServiceName(
                "MySystem", "huaweiCloudCredential")), new Credentials("default", record));
        return CredentialService.getStoredCredential();
    }

    private static String fields(Credential c) {
        return String.join("|", c.getAk(), c.getSk(), c.getRegion(), c.getProjectId(), c.getAuthType(),
                c.getAppId(), c.getAppToken(), c.getW3Account());
    }

    @Test
    void storedRecordsOfFourAndEightFields() throws Exception {
        StandIn.start();
        Credential shared = Credential.getInstance();
        shared.setAppId("app0");
        shared.setAppToken("tok0");
        shared.setW3Account("w30");
        try {
            // Four fields set ak, sk, region and project id, while auth type and app fields stay
            // from the shared instance.
            assertEquals("ak4|sk4|cn-north-1|p4|HEC|app0|tok0|w30", fields(read("ak4,sk4,cn-north-1,p4")));
            // Eight fields also set app id and token and an empty account, while auth type still
            // reads HEC.
            assertEquals("ak8|sk8|r8|p8|HEC|app8|tok8|", fields(read("ak8,sk8,r8,p8,ROMA,app8,tok8,")));
            // A five-field record changes nothing, so the values of the previous read remain.
            assertEquals("ak8|sk8|r8|p8|HEC|app8|tok8|", fields(read("x,y,z,w,v")));
        } finally {
            // Puts back the HEC login and StandIn keys and stores them, so later tests log in as
            // before.
            shared.setAuthType("HEC");
            shared.setAk(StandIn.AK);
            shared.setSk(StandIn.SK);
            shared.setRegion(StandIn.REGION);
            shared.setAppId(null);
            shared.setAppToken(null);
            shared.setW3Account(null);
            CredentialService.storeCredential(shared);
            StandIn.useHec();
        }
    }
}
