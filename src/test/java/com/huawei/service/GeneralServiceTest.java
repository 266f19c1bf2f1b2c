/*
 * Checks that GeneralService.getUploadFile keeps only files that are new or changed since the
 * files it last recorded for the project. The test clears that record first and restores it at the
 * end.
 */
package com.huawei.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.StandIn;
import com.huawei.instance.SingleInstance;
import com.intellij.openapi.project.Project;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class GeneralServiceTest {
    @Test
    void uploadsOnlyChangedOrNewFiles() throws Exception {
        Project project = StandIn.start();
        Map<File, Long> saved = SingleInstance.getInstance().getUploadFiles(project);
        // A null record makes every file count as new.
        SingleInstance.getInstance().setUploadFiles(project, null);
        try {
            File dir = Files.createTempDirectory("upload").toFile();
            File a = new File(dir, "a.py");
            File b = new File(dir, "b.py");
            File c = new File(dir, "c.py");
            for (File f : new File[] {a, b, c}) {
                Files.write(f.toPath(), new byte[] {1});
                // Same fixed last-modified time for all files, so only an explicit setLastModified
                // makes a file count as changed.
                f.setLastModified(1000000L);
            }
            Map<String, File> upload = new HashMap<>();
            upload.put("k/a.py", a);
            upload.put("k/b.py", b);
            // When every file is new, the given map instance itself comes back.
            assertSame(upload, GeneralService.getUploadFile(upload, project));
            // The same files again, with no change, give an empty result.
            assertTrue(GeneralService.getUploadFile(new HashMap<>(upload), project).isEmpty());

            // a is touched and c is new, so b alone is dropped.
            a.setLastModified(1200000L);
            upload.put("k/c.py", c);
            Map<String, File> expected = new HashMap<>(upload);
            expected.remove("k/b.py");
            assertEquals(expected, GeneralService.getUploadFile(new HashMap<>(upload), project));

            Map<String, File> onlyB = new HashMap<>();
            onlyB.put("k/b.py", b);
            // b alone, still unchanged, gives an empty map.
            assertTrue(GeneralService.getUploadFile(onlyB, project).isEmpty());
            upload.remove("k/b.py");
            assertEquals(upload, GeneralService.getUploadFile(new HashMap<>(upload), project));
        } finally {
            SingleInstance.getInstance().setUploadFiles(project, saved);
        }
    }
}
