/*
 * Checks the explorer tool window's job tree. Jobs are listed newest first, and a job's versions
 * are loaded only when it is expanded and are then listed newest first. A double click on a
 * version opens a detail tab showing its data and output paths. It then switches to a region with
 * no fetched engines or specs, expects an empty spec description, and restores the HEC login
 * afterwards. The static helpers reload, expand and child find nodes by their display text, and
 * DeployJobTest reuses them.
 */
package com.huawei;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.instance.SingleInstance;
import com.huawei.instance.train.TrainingJob;
import com.huawei.service.ResourceService;
import com.intellij.openapi.project.Project;
import com.intellij.ui.content.Content;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

/**
 * The explorer tool window's job tree, versions on expand, detail tab on double click.
 */
class ExplorerJobTest {
    @Test
    void jobTreeNewestFirstVersionsOnExpandDetailOnDoubleClick() throws Exception {
        Project p = StandIn.start();
        StandIn.useHec();
        TrainingJob older = TrainingJobsTest.apiRun("t2old", null, "pass\n", "V0001");
        TrainingJobsTest.apiRun("t2old", older.getJobId(), "pass\n", "V0002");
        // The pause makes t2new's creation strictly later than t2old's, so the newest-first order
        // can be checked.
        Thread.sleep(20);
        TrainingJobsTest.apiRun("t2new", null, "pass\n", "V0001");
        JTree tree = reload(p);
        List<String> jobs = names((DefaultMutableTreeNode) tree.getModel().getRoot());
        // contains("t2old") is needed because indexOf returns -1 for a missing name, which would
        // let the < comparison pass.
        assertTrue(jobs.contains("t2old") && jobs.indexOf("t2new") < jobs.indexOf("t2old"), jobs.toString());
        DefaultMutableTreeNode job = expand(tree, "t2old");
        assertEquals(List.of("V0002", "V0001"), names(job));

        DefaultMutableTreeNode version = child(job, "V0001");
        SwingUtilities.invokeAndWait(() -> {
            // The selection is set in the same event-thread task, just before the click. The click
            // point (5,5) is not taken from the version row's bounds.
            tree.setSelectionPath(new TreePath(version.getPath()));
            tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 2,
                    false, MouseEvent.BUTTON1));
        });
        String detail = null;
        // Detail tabs are named "job | version", so only the V0001 tab of t2old is read.
        for (Content c : TrainingJobsTest.contents(p, "ModelArts Training Job")) {
            if (c.getDisplayName().equals("t2old | V0001")) {
                detail = TrainingJobsTest.text(c.getComponent());
            }
        }
        assertTrue(detail != null && detail.contains("Version: V0001") && detail.contains("Data Path: /bucket-a/data/")
                && detail.contains("Training Output Path: /bucket-a/t2old/output/V0001/"), String.valueOf(detail));

        // A region whose engines and specs were never fetched gives an empty spec description.
        SingleInstance.getInstance().getCredential().setRegion("cn-south-1");
        // The finally block puts the HEC credential back, so later tests run in the normal region
        // even if the assertion fails.
        try {
            assertEquals("", ResourceService.getSpecDescription(1, 1));
        } finally {
            StandIn.useHec();
        }
    }

    /**
     * Collapses and expands the root, which reloads the job list.
     */
    static JTree reload(Project p) throws Exception {
        JTree tree = SingleInstance.getInstance().getExplorerWindow(p).getTrainingJobsTree();
        // Collapsing and expanding the root in one event-thread task makes the tree reload its job
        // list.
        SwingUtilities.invokeAndWait(() -> {
            TreePath root = new TreePath(tree.getModel().getRoot());
            tree.collapsePath(root);
            tree.expandPath(root);
        });
        return tree;
    }

    static DefaultMutableTreeNode expand(JTree tree, String jobName) throws Exception {
        DefaultMutableTreeNode job = child((DefaultMutableTreeNode) tree.getModel().getRoot(), jobName);
        // Fails if the versions were already loaded, so the expand below is what must load them.
        assertEquals(0, job.getChildCount(), "versions load on expand");
        SwingUtilities.invokeAndWait(() -> tree.expandPath(new TreePath(job.getPath())));
        return job;
    }

    static DefaultMutableTreeNode child(DefaultMutableTreeNode parent, String name) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            // Nodes are matched by toString; when none matches, the AssertionError lists the names
            // that do exist.
            if (parent.getChildAt(i).toString().equals(name)) {
                return (DefaultMutableTreeNode) parent.getChildAt(i);
            }
        }
        throw new AssertionError("no " + name + " in " + names(parent));
    }

    private static List<String> names(DefaultMutableTreeNode parent) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < parent.getChildCount(); i++) {
            names.add(parent.getChildAt(i).toString());
        }
        return names;
    }
}
