package com.huawei;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The credential stored in the password safe logs in by itself at start-up.
 */
class StartUpTest {
    @Test
    void storedCredentialLogsInAtStartUp() throws Exception {
        // StandIn.start() boots with the in-memory credential blank and returns once the start-up login succeeded.
        StandIn.start();
        // The AK and region came back from the password safe; the project id is what the start-up
        // login filled in.
        assertEquals(StandIn.AK + " " + StandIn.REGION + " 0d5a7c3e1f2b4a6c8e9d0b1a2c3d4e5f", StandIn.startUpCredential);
    }
}
