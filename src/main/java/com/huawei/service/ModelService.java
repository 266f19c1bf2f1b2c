/*
 * Checks whether a listing of object keys holds a deployable TensorFlow or PyTorch model, and
 * fills a JobModel from a training job's output directory. It also reads individual fields out of
 * JSON response text and tracks the project's deploying flag. isModelReady sends the key list to
 * one checker chosen by the engine name. initJobModel turns the output directory into endpoint
 * URLs through GeneralService and downloads the model config through ObsService. Each JSON reader
 * returns an empty string instead of throwing when the text cannot be parsed.
 */
package com.huawei.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.instance.Credential;
import com.huawei.instance.JobModel;
import com.huawei.instance.SingleInstance;
import com.huawei.instance.explorer.JobVersionInfo;
import com.huawei.util.JsonUtil;
import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ModelService {
    public static final String MODEL_PKG_SPECIFICATIONS_URL = "https://support.huaweicloud.com/engineers-modelarts/modelarts_23_0091.html";

    /**
     * Returns the full key of the model file when the listing is ready, otherwise an empty string.
     * An empty string also comes back for a null or empty list and for any engine name other than
     * exactly "TensorFlow" or "PyTorch".
     */
    public static String isModelReady(List<String> files, String prefix, String mType) {
        if (files == null || files.size() == 0) {
            return "";
        }

        switch (mType) {
            case "TensorFlow":
                return isTensorReady(files, prefix);
            case "PyTorch":
                return isPyTorchReady(files, prefix);
            default:
                return "";
        }
    }

    /**
     * A listing is ready only if some key is exactly prefix + "config.json" and some key ends in
     * ".pb". When several ".pb" keys exist, the last one in list order is returned.
     */
    private static String isTensorReady(List<String> files, String prefix) {
        boolean config = false;
        boolean model = false;
        String ret = "";

        for (String s : files) {
            // Keys at most one character longer than the prefix are skipped. For example, with
            // prefix "out/", "out/a" (5 <= 4 + 1) is skipped. The substring drops prefix.length()
            // characters without checking that the key really starts with the prefix.
            if (s.length() <= prefix.length() + 1) {
                continue;
            }
            String child = s.substring(prefix.length());

            if (child.equals("config.json")) {
                config = true;
            }

            if (child.endsWith(".pb")) {
                model = true;
                ret = s;
            }
        }

        if (config && model) {
            return ret;
        } else {
            return "";
        }
    }

    /**
     * Same rule as the TensorFlow check, except that the model file must end in ".pth".
     */
    private static String isPyTorchReady(List<String> files, String prefix) {
        boolean config = false;
        boolean model = false;
        String ret = "";

        for (String s : files) {
            // As in the TensorFlow check, the prefix entry itself and any key at most one character
            // longer are skipped, and the child keeps what follows the prefix.
            if (s.length() <= prefix.length() + 1) {
                continue;
            }
            String child = s.substring(prefix.length());

            if (child.equals("config.json")) {
                config = true;
            }

            if (child.endsWith(".pth")) {
                model = true;
                ret = s;
            }
        }

        if (config && model) {
            return ret;
        } else {
            return "";
        }
    }

    /**
     * The output directory must start and end with "/". For "/b/job/out/", split drops empty
     * tokens, so the bucket is "b" and pathWithoutBucket is "job/out/". The source location is
     * built from "job/out" without the trailing slash. The script path is
     * "job/out/model/customize_service.py", and the config is read from
     * "job/out/model/config.json".
     */
    public static void initJobModel(JobModel jobModel, JobVersionInfo jobVersionInfo) {
        String trainOutputDir = jobVersionInfo.getTrainOutputDirOnObs();

        String[] outputArrays = StringUtils.split(trainOutputDir, "/");

        String bucket = outputArrays[0];
        // The + 2 skips the leading "/" before the bucket name and the "/" after it.
        String pathWithoutBucket =  trainOutputDir.substring(bucket.length() + 2);

        String locationUrl = transPath2Url(bucket, pathWithoutBucket.substring(0, pathWithoutBucket.length() - 1));
        String exeUrl = transPath2Url(bucket, getInferenceScriptPath(pathWithoutBucket));

        jobModel.setSource_location(locationUrl);
        jobModel.setExecution_code(exeUrl);

        String modelPath = getModelPath(pathWithoutBucket);
        // The initial config is the text of the downloaded config.json. It is an empty string when
        // the download fails.
        jobModel.setInitial_config(ObsService.downLoadFile(bucket, getConfigPath(modelPath)));

        jobModel.setSource_job_id(String.valueOf(jobVersionInfo.getJobID()));
        jobModel.setSource_job_version(String.valueOf(jobVersionInfo.getVersionId()));
        jobModel.setModel_type(jobVersionInfo.getEngineName());

        jobModel.setDescription("");
    }

    private static String getConfigPath(String modelPath) {
        return modelPath + "config.json";
    }

    private static String getInferenceScriptPath(String outPut) {
        return outPut + "model/customize_service.py";
    }

    private static String transPath2Url(String bucket, String postfix) {
        // Prefixes the bucket-specific endpoint returned by GeneralService to the object path.
        String urlHead = GeneralService.getBucketObsEndPoint(bucket);
        return urlHead + "/" + postfix;
    }

    private static String getModelPath(String outPut) {
        return outPut + "model/";
    }

    public static String getModelOBSPath(String outPut) {
        return outPut + "model/";
    }

    /**
     * Serializes the model with Jackson's default settings. An empty string is returned when
     * serialization fails.
     */
    public static String transJobModel2Str(JobModel jm) {
        ObjectMapper objectMapper = new ObjectMapper();
        String json = "";

        try {
            json = objectMapper.writeValueAsString(jm);
        } catch (JsonProcessingException e) {
        }
        return json;
    }

    public static String getModelID(String message) {
        String id = "";
        ObjectMapper objectMapper = new ObjectMapper();

        try {
            JsonNode json = JsonUtil.readTree(objectMapper, message);
            id = json.get("model_id").asText();
        } catch (IOException e) {
        }

        return id;
    }

    public static String getServiceID(String message) {
        String id = "";
        ObjectMapper objectMapper = new ObjectMapper();

        try {
            JsonNode json = JsonUtil.readTree(objectMapper, message);
            id = json.get("service_id").asText();
        } catch (IOException e) {
        }

        return id;
    }

    /**
     * This reader catches every Exception, not only IOException, so a missing "status" field also
     * yields an empty string.
     */
    public static String getServiceStatus(String message) {
        String status = "";
        ObjectMapper objectMapper = new ObjectMapper();

        try {
            JsonNode json = JsonUtil.readTree(objectMapper, message);
            status = json.get("status").asText();
        } catch (Exception e) {
        }

        return status;
    }

    public static String getServiceProgress(String message) {
        String progress = "";
        ObjectMapper objectMapper = new ObjectMapper();

        try {
            JsonNode json = JsonUtil.readTree(objectMapper, message);
            progress = json.get("progress").asText();
        } catch (IOException e) {
        }

        return progress;
    }

    /**
     * Only the exact lowercase value "deploying" counts as deploying.
     */
    public static boolean isServiceDeploying(String status) {
        switch (status) {
            case "deploying":
                return true;
            default:
                return false;
        }
    }

    public static String getModelStatus(String message) {
        String status = "";
        ObjectMapper objectMapper = new ObjectMapper();

        try {
            JsonNode json = JsonUtil.readTree(objectMapper, message);
            status = json.get("model_status").asText();
        } catch (IOException e) {
        }

        return status;
    }

    // 1: failed, 0: published, 2: any other status
    public static int isModelPublished(String status) {
        // The "failed" test runs first, so any status containing "failed" returns 1 even if it
        // also mentions another state.
        if (status.contains("failed")) {
            return 1;
        } else if (status.equals("published")) {
            return 0;
        } else {
            return 2;
        }
    }

    /**
     * Sets the shared per-project deploying flag in SingleInstance. closeResource clears it, so
     * the two calls are meant to be paired.
     */
    public static void occupyResource(Project project) {
        SingleInstance.getInstance().setDeploying(project, true);
    }

    public static void closeResource(Project project) {
        SingleInstance.getInstance().setDeploying(project, false);
    }

    public static String getEndPointURL() {
        Credential credential = SingleInstance.getInstance().getCredential();
        // With a Roma credential, the app id replaces the "appId" token in the integration
        // address. Otherwise the region replaces the "xxx" marker in GeneralService.HEC_END_URL.
        if (credential.isRoma()) {
            return "http://integration.example/csb/#/hec/eiwizard/webservice/appId/realtime".replace("appId", credential.getAppId());
        } else {
            return GeneralService.HEC_END_URL.replace("xxx",credential.getRegion());
        }
    }

}
