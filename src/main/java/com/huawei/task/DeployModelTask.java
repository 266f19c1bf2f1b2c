/*
 * Imports a model, waits for it to publish, deploys it as a real-time service and waits for that
 * deployment, printing each step to the log window's console as a background task. Each stage
 * starts only if the one before succeeded; the first failure prints a message and returns. A
 * failed deployment deletes the model that was just imported. Every remote call uses the
 * credential held by the SingleInstance singleton. The model id from the import response drives
 * status polling, deployment and deletion. onFinished hands the project to
 * ModelService.closeResource once run ends.
 */
package com.huawei.task;

import com.huawei.instance.JobModel;
import com.huawei.instance.MAEventLogWindow;
import com.huawei.instance.ModelDeploymentObj;
import com.huawei.instance.ResponseMessage;
import com.huawei.instance.SingleInstance;
import com.huawei.instance.deploy.DeployToServiceConfiguration;
import com.huawei.service.APIGService;
import com.huawei.service.GeneralService;
import com.huawei.service.ModelService;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.progress.PerformInBackgroundOption;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class DeployModelTask extends Task.Backgroundable {
    private Project project;
    /**
     * Supplies the service name, job version info, spec name, instance count, auto-stop settings
     * and environment; only run reads it.
     */
    private DeployToServiceConfiguration configuration;
    /**
     * All progress and error lines go to this window's view.
     */
    private MAEventLogWindow logWindow;

    /**
     * The title, cancel flag and background option go to the platform task; the project is also
     * kept for onFinished.
     */
    public DeployModelTask(MAEventLogWindow window,
                           Project project, String title, boolean canBeCancelled,
                           PerformInBackgroundOption backgroundOption,
                           DeployToServiceConfiguration configuration) {
        super(project, title, canBeCancelled, backgroundOption);
        this.project = project;
        this.configuration = configuration;
        this.logWindow = window;
    }

    @Override
    public void run(@NotNull ProgressIndicator progressIndicator) {
        //导入模型
        JobModel jm = new JobModel();
        // The service name is reused as the model name, and every import uses the fixed version
        // 1.0.0.
        jm.setModel_name(configuration.getServiceName());
        jm.setModel_version("1.0.0");
        // initJobModel fills the model from the job version info; an empty initial config below is
        // reported as a missing config.json.
        ModelService.initJobModel(jm, configuration.getJobVersionInfo());
        if (jm.getInitial_config().equals("")) {
            this.logWindow.getView().print("Please make sure config.json is in your model directory." +
                    "See model package specifications: " + ModelService.MODEL_PKG_SPECIFICATIONS_URL + System.lineSeparator(), ConsoleViewContentType.ERROR_OUTPUT);
            return;
        }
        // An empty string here means the model could not be serialized to JSON.
        String body = ModelService.transJobModel2Str(jm);
        System.out.println(body);
        if (body.equals("")) {
            this.logWindow.getView().print("Failed to transfer configuration to json." +
                    System.lineSeparator(), ConsoleViewContentType.ERROR_OUTPUT);
            return;
        }
        this.logWindow.getView().print("Begin to import model." + System.lineSeparator(), ConsoleViewContentType.NORMAL_OUTPUT);
        ResponseMessage message = APIGService.importJobModel(SingleInstance.getInstance().getCredential(), body);
        if (message.getCode() != 200) {
            this.logWindow.getView().print("Import model failed." + System.lineSeparator(), ConsoleViewContentType.ERROR_OUTPUT);
            // Both the HTTP code and the response body are printed so the failure can be
            // diagnosed.
            this.logWindow.getView().print(message.getCode() + System.lineSeparator(), ConsoleViewContentType.ERROR_OUTPUT);
            this.logWindow.getView().print(message.getMessage() + System.lineSeparator(), ConsoleViewContentType.ERROR_OUTPUT);
            return;
        }
        //获取模型id
        String id = ModelService.getModelID(message.getMessage());
        if (id.equals("")) {
            this.logWindow.getView().print("Parse import model response failed." +
                    System.lineSeparator(), ConsoleViewContentType.ERROR_OUTPUT);
            return;
        }
        this.logWindow.getView().print("Import model success." + System.lineSeparator(), ConsoleViewContentType.NORMAL_OUTPUT);
        this.logWindow.getView().print("Begin to publish model." + System.lineSeparator(), ConsoleViewContentType.NORMAL_OUTPUT);
        //获取模型状态接口
        int i = 1;
        // Only failed status requests advance i, so up to 3 HTTP failures are tolerated. A model
        // that keeps reporting "publishing" is polled every 3 seconds until the task is interrupted.
        while (i <= 3) {
            message = APIGService.getDetailJobModel(SingleInstance.getInstance().getCredential(), id);
            if (message.getCode() == 200) {
                String status = ModelService.getModelStatus(message.getMessage());
                if ("".equals(status)) {
                    this.logWindow.getView().print("Parse model status failed, please view status on the cloud."
                            + System.lineSeparator(), ConsoleViewContentType.ERROR_OUTPUT);
                    return;
                }
                // isModelPublished returns 1 for failed, 0 for published, and any other value
                // means still publishing; for example, 2 prints the wait line and sleeps.
                int modelStatus = ModelService.isModelPublished(status);
                if (modelStatus == 1) {
                    this.logWindow.getView().print("Publish model failed." +
                            System.lineSeparator(), ConsoleViewContentType.ERROR_OUTPUT);
                    return;
                }
                if (modelStatus == 0) {
                    this.logWindow.getView().print("Publish model success." + System.lineSeparator(),
                            ConsoleViewContentType.NORMAL_OUTPUT);
                    break;
                }
                this.logWindow.getView().print("Model is publishing, please wait..." +
                        System.lineSeparator(), ConsoleViewContentType.NORMAL_OUTPUT);
            } else {
                this.logWindow.getView().print("Get model status failed." +
                        System.lineSeparator(), ConsoleViewContentType.ERROR_OUTPUT);
                // A zero code is not printed, so only responses that carry a real code show one.
                if (message.getCode() != 0) {
                    this.logWindow.getView().print(message.getCode() + System.lineSeparator(), ConsoleViewContentType.ERROR_OUTPUT);
                }
                this.logWindow.getView().print(message.getMessage() + System.lineSeparator(), ConsoleViewContentType.ERROR_OUTPUT);
                this.logWindow.getView().print("Retry to get model status. Retry times: " + i +
                        System.lineSeparator(), ConsoleViewContentType.ERROR_OUTPUT);
                i++;
            }

            // An interrupt ends the task and keeps the thread's interrupt status.
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        // The loop can only leave with i at 4 after three failed requests (fail, fail, fail gives
        // i = 4); a publish success breaks out with i of 3 or less.
        if (i > 3) {
            this.logWindow.getView().print("Get model status failed." +
                    System.lineSeparator(), ConsoleViewContentType.ERROR_OUTPUT);
            return;
        }
        //部署服务接口
        String duration = "";
        if (configuration.isAutoStop()) {
            duration = configuration.getAutoStopHours();
        }
        // deduceSpec maps the configured spec name to the spec value that the deployment request
        // carries.
        String spec = GeneralService.deduceSpec.get(configuration.getSpecName());
        // The service is named after the model, which carries the configured service name.
        ModelDeploymentObj modelDeploy = new ModelDeploymentObj(id, spec, configuration.getInstanceNumber(), duration, jm.getModel_name(), configuration.getEnv());
        this.logWindow.getView().print("Begin to deploy model to real-time service." +
                System.lineSeparator(), ConsoleViewContentType.NORMAL_OUTPUT);
        message = APIGService.deployJobModel(SingleInstance.getInstance().getCredential(), modelDeploy.toJSON());
        if (message.getCode() != 200) {
            this.logWindow.getView().print("Deploy model to service failed." +
                    System.lineSeparator(), ConsoleViewContentType.ERROR_OUTPUT);
            this.logWindow.getView().print(message.getCode() + System.lineSeparator(), ConsoleViewContentType.ERROR_OUTPUT);
            this.logWindow.getView().print(message.getMessage() + System.lineSeparator(), ConsoleViewContentType.ERROR_OUTPUT);
            // The model imported above is deleted because its deployment failed; the outcome of
            // the deletion is printed either way.
            this.logWindow.getView().print("Begin to delete model." +
                    System.lineSeparator(), ConsoleViewContentType.NORMAL_OUTPUT);
            //删除模型接口
            message = APIGService.deleteJobModel(SingleInstance.getInstance().getCredential(), id);
            if (message.getCode() != 200) {
                this.logWindow.getView().print("Delete model failed." +
                        System.lineSeparator(), ConsoleViewContentType.ERROR_OUTPUT);
                this.logWindow.getView().print(message.getCode() + System.lineSeparator(), ConsoleViewContentType.ERROR_OUTPUT);
                this.logWindow.getView().print(message.getMessage() + System.lineSeparator(), ConsoleViewContentType.ERROR_OUTPUT);
                return;
            }
            this.logWindow.getView().print("Delete model success." + System.lineSeparator(), ConsoleViewContentType.NORMAL_OUTPUT);
            return;
        }
        // An empty service id ends the task without a further message.
        String serviceId = ModelService.getServiceID(message.getMessage());
        if (serviceId.equals("")) {
            return;
        }
        this.logWindow.getView().print("Service name : " + configuration.getServiceName() + System.lineSeparator(), ConsoleViewContentType.NORMAL_OUTPUT);
        this.logWindow.getView().print("Service id : " + serviceId + System.lineSeparator(), ConsoleViewContentType.NORMAL_OUTPUT);
        // i is reused as the retry counter for service polling; flag turns true once the service
        // stops deploying.
        i = 1;
        boolean flag = false;
        // Keeps the last parsed status so it can be checked after the loop.
        String statusResp = "";
        // The sleep comes first, giving the new service time to register before the first status
        // request. Only unparseable responses advance i, so a service that stays deploying is
        // polled every 5 seconds until the task is interrupted.
        while (!flag && i <= 3) {
            try {
                Thread.sleep(5000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            //每隔5秒获取模型部署状态
            message = APIGService.getDeduceServiceStatus(SingleInstance.getInstance().getCredential(), serviceId);
            // The response code is not checked here; only an empty parsed status counts as a
            // failed attempt.
            statusResp = ModelService.getServiceStatus(message.getMessage());
            if (statusResp.equals("")) {
                // Post-increment prints the current count first: the first failure prints 1 and
                // leaves i at 2.
                this.logWindow.getView().print("Get service status failed, retry to get model status. Retry times: " + i++ + System.lineSeparator(), ConsoleViewContentType.ERROR_OUTPUT);
                continue;
            }
            String viewMessage;
            if (!ModelService.isServiceDeploying(statusResp)) {
                flag = true;
                viewMessage = "Deploy service finished. Service status is " + statusResp + System.lineSeparator();
            } else {
                // Progress is read from the same response body as the status.
                viewMessage = "Deploy service progress : " +
                        ModelService.getServiceProgress(message.getMessage()) + "%." + System.lineSeparator();
            }
            this.logWindow.getView().print(viewMessage, ConsoleViewContentType.NORMAL_OUTPUT);
        }
        // Only three unparseable status responses in total bring i to 4.
        if (i > 3) {
            this.logWindow.getView().print("Get service status failed, please view it on the cloud." +
                    System.lineSeparator(), ConsoleViewContentType.ERROR_OUTPUT);
            return;
        }
        // Only the running status gets the endpoint link; any other finished status prints just
        // the status line above.
        if (statusResp.equals("running")) {
            this.logWindow.getView().print("View service on cloud : " + ModelService.getEndPointURL(),
                    ConsoleViewContentType.NORMAL_OUTPUT);
        }
    }


    /**
     * The platform calls this after run ends, whichever return path run took.
     */
    @Override
    public void onFinished() {
        ModelService.closeResource(project);
    }
}
