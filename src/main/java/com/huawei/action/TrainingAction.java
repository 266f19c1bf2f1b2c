/*
 * Starts a ModelArts training task for the current project and switches the button between a run
 * icon and a restart icon. actionPerformed checks the login flag and the project, then calls
 * getStart. getStart saves all documents, refuses to start while a task is active, and requires a
 * job with a configuration. It then creates a ViewTask under the project's sync lock, registers it
 * and updates the train status. Finally it attaches the project's event log view and runs the task
 * in the background.
 */
package com.huawei.action;

import com.huawei.instance.MAEventLogWindow;
import com.huawei.instance.SingleInstance;
import com.huawei.service.GeneralService;
import com.huawei.task.ViewTask;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.progress.PerformInBackgroundOption;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.IconLoader;

import org.jetbrains.annotations.NotNull;

/**
 * 重新训练按钮样式
 *
 */
public class TrainingAction extends AnAction {
    /**
     * 按钮更新策略(按钮样式)
     *
     * @param e Action事件(在哪个按钮进入)
     *
     */
    @Override
    public void update(@NotNull final AnActionEvent e) {
        ViewTask task = SingleInstance.getInstance().getTask(e.getProject());
        // A task counts as active when it exists and is neither stopped nor finished; in every
        // other case, including no task, the run icon is shown.
        if (task != null && !task.isStop() && !task.isFinish()) {
            // 重新训练按钮
            e.getPresentation().setIcon(IconLoader.getIcon("/icons/restart_dark.svg"));
        } else {
            // 开始训练按钮
            e.getPresentation().setIcon(IconLoader.getIcon("/icons/run.svg"));
        }
    }

    /**
     * 开始训练任务
     *
     * @param e .
     */
    public static void getStart(AnActionEvent e) {
        // Saves every open document before any check, so the save happens even when the start is
        // refused below.
        FileDocumentManager.getInstance().saveAllDocuments();
        //如果存在Task并且未完成，不能继续运行
        if (SingleInstance.getInstance().getTask(e.getProject()) != null
                && !SingleInstance.getInstance().getTask(e.getProject()).isStop()
                && !SingleInstance.getInstance().getTask(e.getProject()).isFinish()) {
            // The refusal applies per project, because getTask is looked up with this event's
            // project.
            GeneralService.showErrorDialog("Only one job can be trained at the same time.");
            return;
        }
        // Drops the stopped or finished task reference for this project, even if the configuration
        // check that follows fails.
        SingleInstance.getInstance().setTask(e.getProject(), null);
        /*未配置作业时提示先编辑配置*/
        if (SingleInstance.getInstance().getJob(e.getProject()) == null
                || SingleInstance.getInstance().getJob(e.getProject()).getConfiguration() == null) {
            GeneralService.showErrorDialog("Please edit training configuration first.");
            return;
        }
        ViewTask task = null;
        // The task is created and registered, and the train status changed, while holding the
        // project's sync object. Other code that locks the same object therefore sees the task and
        // the status together.
        synchronized (SingleInstance.getInstance().getSyncObj(e.getProject())) {
            // 创建训练任务
            task = new ViewTask(
                    SingleInstance.getInstance().getJob(e.getProject()),        /*作业*/
                    SingleInstance.getInstance().getCurrentModule(e),          /*module名称*/
                    "ModelArts Training",                                       /*任务标题*/
                    false,
                    PerformInBackgroundOption.ALWAYS_BACKGROUND);               /*任务在后台运行*/
            SingleInstance.getInstance().setTask(e.getProject(), task);

            // 更新训练状态
            GeneralService.changeTrainStatus();
        }

        // 获取WINDOW(开始打印Log)
        final MAEventLogWindow window = SingleInstance.getInstance().getMAEventLogWindow(e.getProject());
        // The log view is attached before run, so the task has somewhere to write from its first
        // output.
        task.setMainView(window.getView());

        // 在后台运行训练任务
        ProgressManager.getInstance().run(task);
    }

    /**
     * 登录并存在项目时开始训练
     *
     * @param e event.
     */
    @Override
    public void actionPerformed(AnActionEvent e) {
        // The login check comes first, so a user who is not logged in sees the login message even
        // when no project is open.
        if (!SingleInstance.getInstance().LOGIN_SUCCESS) {
            GeneralService.showErrorDialog("Please Log in HuaWei ModelArts First.");
            return;
        }
        if (e.getProject() == null) {
            GeneralService.showErrorDialog("Create or Choose a project first.");
            return;
        }
        getStart(e);
    }
}
