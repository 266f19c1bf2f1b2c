/*
 * Builds the explorer panel: a tree whose root holds one node per training job, newest first, and
 * whose job nodes get version children only when expanded. Jobs come from TrainingService once
 * login has succeeded and are cached in jobInfoMap by id. Version lists are fetched per job on
 * first need and cached in versionListMap, and both caches are cleared whenever the job list is
 * reloaded. Double-clicking a version leaf opens or refocuses a tab in a bottom detail tool
 * window. Right-clicking while a non-root node is selected shows a popup that opens the deploy
 * dialog.
 */
package com.huawei.ui;

import com.huawei.instance.SingleInstance;
import com.huawei.instance.explorer.JobInfo;
import com.huawei.instance.explorer.JobVersionInfo;
import com.huawei.service.GeneralService;
import com.huawei.service.TrainingService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;
import com.intellij.ui.treeStructure.Tree;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;

public class ExplorerToolWindow {
    private static final String ROOT_NODE_NAME = "Training Jobs";
    private final Project project;
    /**
     * 设计器生成的具体组件.
     */
    private JPanel contentPanel;
    private Tree trainingJobsTree;

    /**
     * Registered on the first double-click of a version and reused afterwards; it stays null until
     * then, which clearToolWindow checks.
     */
    private ToolWindow jobDetailToolWindow;
    /**
     * Loaded jobs keyed by job id; getJobInfo scans the values by name, so if two jobs share a
     * name the first one iterated wins.
     */
    private Map<Long, JobInfo> jobInfoMap;
    /**
     * Version lists keyed by job id, filled on first request by getJobVersionList and emptied by
     * clearWindowData; a non-null empty list from the service is cached too.
     */
    private Map<Long, List<JobVersionInfo>> versionListMap;
    //弹出菜单
    private JPopupMenu popMenu;

    public ExplorerToolWindow(ToolWindow toolWindow, @NotNull Project project) {
        // setupUI must run first because initTree and addListener use trainingJobsTree, and the
        // maps must exist before initTree reads jobInfoMap.
        setupUI();
        jobInfoMap = new HashMap<>();
        versionListMap = new HashMap<>();
        this.project = project;
        initTree();
        addListener();
    }

    private void addListener() {
        trainingJobsTree.addMouseListener(new MouseListener() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a left double-click acts; single clicks just change the selection.
                if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
                    System.out.println("---------------tree selection listener enter------");
                    DefaultMutableTreeNode lastSelectedNode = (DefaultMutableTreeNode) trainingJobsTree
                            .getLastSelectedPathComponent();
                    if (lastSelectedNode == null) {
                        return;
                    }
                    // The model is built with asksAllowsChildren set, so only version nodes
                    // (allowsChildren false) count as leaves. That keeps the JobVersionInfo cast
                    // in openTrainingJobDetailToolWindow valid, and job nodes with no children yet
                    // are not treated as leaves.
                    if (trainingJobsTree.getModel().isLeaf(lastSelectedNode)) {
                        openTrainingJobDetailToolWindow(lastSelectedNode);
                    }
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                if (e.getButton() != MouseEvent.BUTTON3) {
                    return;
                }
                // The popup is placed by the current selection, not by the point clicked, so a
                // right-click acts on whatever node was already selected.
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) trainingJobsTree.getLastSelectedPathComponent();

                if (node != null && !node.isRoot()) {
                    Rectangle bounds = trainingJobsTree.getPathBounds(trainingJobsTree.getSelectionPath());
                    // Anchors the menu 1 pixel right of the selected row and 5 pixels below its
                    // top; e.g. bounds x=20, width 80, y=40 give (101, 45). Without bounds it
                    // falls back to (1, 5).
                    int x = (bounds != null ? bounds.x + (int) bounds.getWidth() + 1 : 1);
                    int y = (bounds != null ? bounds.y + 5 : 5);
                    popMenu.show(trainingJobsTree, x, y);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
            }

            @Override
            public void mouseEntered(MouseEvent e) {
            }

            @Override
            public void mouseExited(MouseEvent e) {
            }
        });


        trainingJobsTree.addTreeExpansionListener(new TreeExpansionListener() {
            @Override
            public void treeExpanded(TreeExpansionEvent event) {
                DefaultMutableTreeNode jobNode = (DefaultMutableTreeNode) event.getPath().getLastPathComponent();
                if (jobNode == null) {
                    return;
                }
                // Expanding the root rebuilds the whole model through initTree, which reloads jobs
                // from the service when logged in and otherwise reuses the cached jobs.
                if (jobNode.isRoot()) {
                    initTree();
                    return;
                }

                // Any non-root node reaching this listener is a job node, since version nodes
                // cannot expand, so its user object is a JobInfo.
                JobInfo jobInfo = (JobInfo) jobNode.getUserObject();
                List<JobVersionInfo> jobVersionInfoList = getJobVersionList(jobInfo.getJobName());
                // An empty list leaves any existing children in place.
                if (CollectionUtils.isEmpty(jobVersionInfoList)) {
                    return;
                }

                // Clears old version children before inserting fresh ones, so repeated expansion
                // doesn't duplicate them. The count is read once and index 0 is removed each time,
                // because every removal shifts the rest down; e.g. three children go after three
                // removals at index 0.
                if (jobNode.getChildCount() != 0) {
                    DefaultTreeModel model = (DefaultTreeModel) trainingJobsTree.getModel();
                    int childrenCount = jobNode.getChildCount();
                    for (int i = 0; i < childrenCount; i++) {
                        model.removeNodeFromParent((MutableTreeNode) jobNode.getChildAt(0));
                    }
                }

                for (JobVersionInfo jobVersionInfo : jobVersionInfoList) {
                    DefaultTreeModel model = (DefaultTreeModel) trainingJobsTree.getModel();
                    DefaultMutableTreeNode versionNode = new DefaultMutableTreeNode(jobVersionInfo);
                    versionNode.setAllowsChildren(false);
                    // Inserting through the model fires the events that make the tree show the new
                    // rows; each version is appended at the end, keeping the service's order.
                    model.insertNodeInto(versionNode, jobNode, jobNode.getChildCount());
                    // Scrolls each new version into view, so after the loop the last version is
                    // the one left visible.
                    trainingJobsTree.scrollPathToVisible(new TreePath(versionNode.getPath()));
                }
            }

            @Override
            public void treeCollapsed(TreeExpansionEvent event) {
            }
        });
    }

    /**
     * 版本列表中先检查用名称查询到的缓存。
     */
    public List<JobVersionInfo> getJobVersionList(String jobName) {
        // Resolves the name through the loaded jobs; an unknown name yields a fresh empty list
        // that is not cached.
        JobInfo job = getJobInfo(jobName);
        if (job == null) {
            return new ArrayList<>();
        }
        long jobId = job.getJobId();
        // 检查版本列表缓存
        List<JobVersionInfo> versionList = versionListMap.get(jobId);
        if (versionList != null) {
            return versionList;
        }
        // 获取训练任务版本列表.
        versionList = TrainingService.getTrainJobVersionList(jobId);

        if (versionList == null) {
            return new ArrayList<>();
        }
        // Stamps each version with its owning job's name and id, so later code, such as the detail
        // tab title, can read them from the version alone.
        for (JobVersionInfo versionInfo : versionList) {
            versionInfo.setJobName(jobName);
            versionInfo.setJobID(jobId);
        }
        setVersionListMap(jobId, versionList);
        return versionList;
    }

    private void openTrainingJobDetailToolWindow(DefaultMutableTreeNode lastSelectedNode) {
        ToolWindowManager toolWindowManager = ToolWindowManager.getInstance(this.project);
        // Registers the detail window once per explorer instance and reuses it for every later
        // open.
        if (jobDetailToolWindow == null) {
            jobDetailToolWindow = toolWindowManager
                    .registerToolWindow("ModelArts Training Job", true, ToolWindowAnchor.BOTTOM);
        }

        JobVersionInfo version = (JobVersionInfo) lastSelectedNode.getUserObject();
        // The title doubles as the tab key, e.g. job "train" with version "V1" gives "train | V1";
        // a tab with that name is selected and shown instead of adding a second one.
        String displayName = version.getJobName() + " | " + version.getVersionName();

        ContentManager contentManager = jobDetailToolWindow.getContentManager();
        Content[] contents = contentManager.getContents();
        for (Content content : contents) {
            if (content.getDisplayName().equals(displayName)) {
                contentManager.setSelectedContent(content);
                jobDetailToolWindow.show(null);
                return;
            }
        }
        // No tab matched, so a new detail view is built for this version, added as a tab and
        // selected, and the window is shown.
        final TrainingJobDetailToolWindow trainingJobDetailToolWindow = new TrainingJobDetailToolWindow(version);
        trainingJobDetailToolWindow.setDisplayName(displayName);
        final Content newContent = contentManager.getFactory()
                .createContent(trainingJobDetailToolWindow.getContentPanel(),
                        trainingJobDetailToolWindow.getDisplayName()
                        , false);
        contentManager.addContent(newContent);
        contentManager.setSelectedContent(newContent);
        jobDetailToolWindow.show(null);
    }

    public void initTree() {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(ROOT_NODE_NAME);
        // 创建并设置数据模型.
        if (SingleInstance.getInstance().LOGIN_SUCCESS) {
            setJobInfoList();
        }
        // 比较排序，最近创建的排在上面.
        if (CollectionUtils.isNotEmpty(jobInfoMap.values())) {
            List<JobInfo> jobInfoList = getOrderJobInfoList();
            for (JobInfo jobInfo : jobInfoList) {
                DefaultMutableTreeNode job = new DefaultMutableTreeNode(jobInfo);
                root.add(job);
            }
        }

        // Passing true makes the model decide leaves by allowsChildren, so job nodes show an
        // expand handle before their versions are loaded, and the expansion listener then fills
        // them in.
        trainingJobsTree.setModel(new DefaultTreeModel(root, true));

        // The popup menu is rebuilt on every call, replacing the one mousePressed shows.
        popMenu = new JPopupMenu();
        JMenuItem addItem = new JMenuItem("Deploy to Service");

        // Each click opens a new deploy dialog for the project; it is packed, positioned, then
        // given a fixed 800 by 450 size.
        addItem.addActionListener(e -> {
            DeployToServiceDialog dialog = new DeployToServiceDialog(project);
            dialog.setTitle(GeneralService.getDeduceDialogTitle());
            dialog.pack();
            dialog.setLocationRelativeTo(null);
            dialog.setSize(800,450);
            dialog.setVisible(true);
        });
        popMenu.add(addItem);
    }

    private void setJobInfoList() {
        // Clears both caches first so versions of vanished jobs don't linger; a null or empty
        // result leaves them empty.
        clearWindowData();
        // 获取训练任务列表并缓存在变量里.
        List<JobInfo> jobList = TrainingService.getTrainProjectJobInfo();
        if (jobList == null || jobList.size() == 0) {
            return;
        }
        for (JobInfo jobInfo : jobList) {
            // Jobs sharing an id overwrite each other, keeping the last one.
            jobInfoMap.put(jobInfo.getJobId(), jobInfo);
        }
    }


    public JPanel getContent() {
        return this.contentPanel;
    }

    /**
     * 用任务名称获取任务信息对象.
     */
    private JobInfo getJobInfo(String jobName) {
        for (JobInfo job : jobInfoMap.values()) {
            if (job.getJobName().equals(jobName)) {
                return job;
            }
        }
        return null;
    }

    /**
     * 内部任务列表排序处理,最新创建的在前。
     */
    public List<JobInfo> getOrderJobInfoList() {
        // 排序.
        List<JobInfo> list = new ArrayList<>(jobInfoMap.values());
        // Orders by createTime descending with explicit comparisons; e.g. times 100 and 200 put
        // the 200 job first. Ties keep the map's iteration order, since Collections.sort is
        // stable.
        Collections.sort(list, new Comparator<JobInfo>() {
            @Override
            public int compare(JobInfo o1, JobInfo o2) {
                if (o1.getCreateTime() < o2.getCreateTime()) {
                    return 1;
                }
                if (o1.getCreateTime() > o2.getCreateTime()) {
                    return -1;
                }
                return 0;
            }
        });
        return list;
    }



    public Tree getTrainingJobsTree() {
        return trainingJobsTree;
    }


    public void setVersionListMap(Long jobId, List<JobVersionInfo> versionList) {
        versionListMap.put(jobId, versionList);
    }


    public JobVersionInfo getJobSelectedVersion(String jobName, String versionName) {
        // Goes through the cached version list, fetching it if needed, and returns null when the
        // job is unknown or no version has that name.
        List<JobVersionInfo> versionList = getJobVersionList(jobName);
        for (JobVersionInfo version : versionList) {
            if (version.getVersionName().equals(versionName)) {
                return version;
            }
        }
        return null;
    }

    /**
     * 用于刷新窗口时，清空训练任务和版本列表缓存数据.
     */
    public void clearWindowData() {
        // Only cached data is cleared; the tree keeps its nodes until initTree runs again.
        jobInfoMap.clear();
        versionListMap.clear();
    }

    /**
     * 清除训练任务详情窗口.
     */
    public void clearToolWindow() {
        if (jobDetailToolWindow == null) {
            return;
        }
        ContentManager contentManager = jobDetailToolWindow.getContentManager();
        // Passing true disposes each removed tab's content as well as removing it.
        contentManager.removeAllContents(true);
    }

    /**
     * 清除选项.
     */
    public void clearSelection() {
        if (trainingJobsTree == null) {
            return;
        }
        trainingJobsTree.clearSelection();
    }

    /**
     * 初始化设计器生产的界面对象.
     */
    private void setupUI() {
        final JPanel panel1 = new JPanel();
        this.contentPanel = panel1;
        // A single-cell grid whose scroll pane fills, shrinks and grows with the panel and holds
        // the tree as its viewport.
        panel1.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        final JScrollPane scrollPane1 = new JScrollPane();
        panel1.add(scrollPane1,
                new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW
                                | GridConstraints.SIZEPOLICY_WANT_GROW,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW
                                | GridConstraints.SIZEPOLICY_WANT_GROW,
                        null, null, null));
        scrollPane1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), null,
                TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
                this.getFont(null, -1, -1, scrollPane1.getFont()), null));
        final Tree tree1 = new Tree();
        trainingJobsTree = tree1;
        scrollPane1.setViewportView(tree1);
    }

    /**
     * Explorer 窗口中的所有组件的根元素组件
     *
     * @return 窗口的根组件实例
     */
    public JComponent $$$getRootComponent$$$() {
        return contentPanel;
    }

    /**
     * Builds a font from the given parts, keeping currentFont's value for any that is null or
     * negative; a requested name is used only if that font can display 'a' and '1'. Returns null
     * when currentFont is null.
     */
    private Font getFont(String fontName, int style, int size, Font currentFont) {
        if (currentFont == null) {
            return null;
        }
        String resultName;
        if (fontName == null) {
            resultName = currentFont.getName();
        } else {
            Font testFont = new Font(fontName, Font.PLAIN, 10);
            if (testFont.canDisplay('a') && testFont.canDisplay('1')) {
                resultName = fontName;
            } else {
                resultName = currentFont.getName();
            }
        }
        return new Font(resultName, style >= 0 ? style : currentFont.getStyle(),
                size >= 0 ? size : currentFont.getSize());
    }
}
