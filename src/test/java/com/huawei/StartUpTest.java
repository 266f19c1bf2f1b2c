package com.huawei;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.huawei.instance.SingleInstance;
import com.huawei.instance.train.TrainingJobStore;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.wm.ToolWindowManager;

import org.junit.jupiter.api.Test;

/**
 * Job 1: plugin.xml registrations load and the stored credential logs in by itself.
 */
class StartUpTest {
    @Test
    void storedCredentialLogsInAtStartUp() throws Exception {
        StandIn.start();
        for (String id : new String[] {"MAToolkit.EditCredential", "MAToolkit.EditTrainingConfig",
                "MAToolkit.startMATrain", "MAToolkit.stopMATrain"}) {
            assertNotNull(ActionManager.getInstance().getAction(id), id);
        }
        assertNotNull(ServiceManager.getService(TrainingJobStore.class));
        assertNotNull(ToolWindowManager.getInstance(StandIn.start()).getToolWindow("ModelArts Explorer"));
        StandIn.waitFor(() -> SingleInstance.getInstance().LOGIN_SUCCESS, 20000);
        assertEquals("0d5a7c3e1f2b4a6c8e9d0b1a2c3d4e5f", SingleInstance.getInstance().getCredential().getProjectId());
    }
}
