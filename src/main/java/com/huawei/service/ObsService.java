/*
 * Moves local project files to object storage and queries buckets and objects there. Each
 * operation goes either through the OBS SDK client or through Roma S3 REST calls made by
 * APIGService, depending on credential.isRoma(). getAvailableFiles builds a map from object key to
 * local file, and uploadFile sends that map to the chosen backend. Roma operations first turn a
 * bucket name into an id using the region's bucket list, then look up the file server address
 * before any content is transferred. Every OBS call builds a fresh client from the current
 * credential and proxy, and closes it after use.
 */
package com.huawei.service;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.instance.Credential;
import com.huawei.instance.CustProxy;
import com.huawei.instance.ResponseMessage;
import com.huawei.instance.SingleInstance;
import com.huawei.instance.roma.Bucket;
import com.huawei.instance.train.Config;
import com.huawei.task.ViewTask;
import com.huawei.util.JsonUtil;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.obs.services.ObsClient;
import com.obs.services.ObsConfiguration;
import com.obs.services.model.ListBucketsRequest;
import com.obs.services.model.ListObjectsRequest;
import com.obs.services.model.ObjectListing;
import com.obs.services.model.ObsBucket;
import com.obs.services.model.ObsObject;
import com.obs.services.model.ProgressListener;
import com.obs.services.model.ProgressStatus;
import com.obs.services.model.PutObjectRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ObsService {
    private static Logger logger = Logger.getInstance(ObsService.class);


    /**
     * Walks the local tree recursively and maps each file to an object key under the job's OBS
     * code directory. preLength is the length of the root local path. With root "/home/p", code
     * dir "/b/code/" and file "/home/p/src/a.py", the key is "code/src/a.py". Directories whose
     * names contain ".idea", the log directory name or "venv" are not entered. Files are added
     * whatever their names are.
     */
    public static void getAvailableFiles(Project project, Map<String, File> map, String filePath, int preLength) throws IOException {
        String bucket = SingleInstance.getInstance().getJob(project).getConfiguration().getConfig().getObsBucket();
        String codeDir = SingleInstance.getInstance().getJob(project).getConfiguration().getConfig().getCodeDirOnObs();

        // Strips the leading "/", the bucket name and the next "/" from the code directory.
        // "/b/code/" becomes "code/".
        String preStr = codeDir.substring(bucket.length() + 2);
        File file = new File(filePath);
        File[] flist = file.listFiles();
        if (flist != null) {
            for (File temp : flist) {
                if (temp.isFile()) {
                    // The + 1 also removes the separator after the root path. Every recursive call
                    // passes the same preLength, so keys stay relative to the original root.
                    String path = temp.getCanonicalPath().substring(preLength + 1);
                    if (SingleInstance.getInstance().isWinOS()) {
                        // The regex matches a single backslash, so Windows separators become "/"
                        // in object keys.
                        path = path.replaceAll("\\\\", "/");
                    }
                    path = preStr + path;
                    map.put(path, temp);
                } else if (temp.getName().contains(".idea") || temp.getName().contains(GeneralService.Log_Dir_Name) || temp.getName().contains("venv")) {
                    continue;
                } else {
                    getAvailableFiles(project, map, temp.getCanonicalPath(), preLength);
                }
            }
        }
    }

    public static void createObsDir(String bucketName, String dirPath) throws IOException {
        try (ObsClient client = getObsClient(SingleInstance.getInstance().getCredential())) {
            // Writes a zero-byte object at dirPath, which stands as the directory entry.
            client.putObject(bucketName, dirPath, new ByteArrayInputStream(new byte[0]));
        }
    }

    public static void uploadFile(Map<String, File> localFileMap, Config config, ViewTask task) throws IOException {
        if (SingleInstance.getInstance().getCredential().isRoma()) {
            uploadFileToRomaS3(localFileMap, config.getObsBucket(), config.getObsBucketId(), task);
        } else {
            uploadFileToObs(localFileMap, config.getObsBucket(), task);
        }
    }

    static List<String> getObjectsNameList(String bucket, String prefix) {
        if (SingleInstance.getInstance().getCredential().isRoma()) {
            return getRomaS3ObjectsNameList(bucket, prefix);
        }
        return getObsObjectsNameList(bucket, prefix);
    }

    /**
     * Returns null on a non-200 response, when "success" is false, or when parsing fails.
     * Otherwise it returns the "objectKey" value of each entry under "objects".
     */
    private static List<String> getRomaS3ObjectsNameList(String bucket, String prefix) {
        List<String> ret = new ArrayList<>();
        Credential credential = SingleInstance.getInstance().getCredential();
        String bucketId = ObsService.getRomaS3BucketId(bucket);
        ResponseMessage message = APIGService.getRomaS3FileList(credential, bucketId, prefix);
        if (message.getCode() != 200) {
            logger.info("Get S3 object name list failed. Code : " + message.getCode() + ", message: " + message.getMessage());
            return null;
        }

        ObjectMapper objectMapper = new ObjectMapper();
        try {
            JsonNode json = JsonUtil.readTree(objectMapper, message.getMessage());
            boolean isSuccess = json.get("success").asBoolean();
            if (!isSuccess) {
                return null;
            }

            List<Map> list = objectMapper.convertValue(json.get("objects"), List.class);
            for (Map<String, String> map : list) {
                ret.add(map.get("objectKey"));
            }
            return ret;
        } catch (IOException e) {
            return null;
        }
    }

    private static List<String> getObsObjectsNameList(String bucket, String prefix) {
        // Sends one listObjects request filtered by prefix and collects the keys it returns. A
        // close failure is printed but does not discard the result.
        ObsClient client = getObsClient(SingleInstance.getInstance().getCredential());
        ListObjectsRequest request = new ListObjectsRequest(bucket);
        request.setPrefix(prefix);
        ObjectListing result = client.listObjects(request);

        List<String> ret = new ArrayList<>();
        for (ObsObject object : result.getObjects()) {
            ret.add(object.getObjectKey());
        }

        try {
            client.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * On the Roma path, the bucket name is resolved to an id and then to a file server address. An
     * empty string is returned if no address is found or the content request is not 200. Other
     * credentials read the object directly through the OBS client.
     */
    static String downLoadFile(String bucket, String objName) {
        String ret = "";
        Credential credential = SingleInstance.getInstance().getCredential();
        if (credential.isRoma()) {
            String bucketId = getRomaS3BucketId(bucket);
            String fileServerAddress = getRomaS3FileServerAddress(credential, bucketId);
            if (StringUtils.isEmpty(fileServerAddress)) {
                return ret;
            }
            ResponseMessage message = APIGService.getRomaS3ObjContent(fileServerAddress, bucket, objName);
            if (message.getCode() == 200) {
                ret = message.getMessage();
            }

        } else {
            ret = ObsService.downLoadObsFile(bucket, objName);
        }
        return ret;
    }

    private static String downLoadObsFile(String bucket, String objName){
        String ret;
        try (ObsClient obsClient = getObsClient(SingleInstance.getInstance().getCredential());
             InputStream input = obsClient.getObject(bucket, objName).getObjectContent()) {
            // Copies the stream in 1 KB chunks and decodes the bytes with the platform default
            // charset. Any exception, including a missing object, yields an empty string.
            byte[] b = new byte[1024];

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int len;
            while ((len = input.read(b)) != -1) {
                bos.write(b, 0, len);
            }
            ret = new String(bos.toByteArray());
            bos.close();
        } catch (Exception e) {
            ret = "";
        }

        return ret;
    }


    private static void uploadFileToObs(Map<String, File> localFileMap, String bucketName, ViewTask task) throws IOException {
        try (ObsClient client = getObsClient(SingleInstance.getInstance().getCredential())) {
            for (Map.Entry<String, File> entry : localFileMap.entrySet()) {
                // The stop check runs before each file, so stopping mid-way leaves the files
                // already sent in the bucket and skips the rest.
                if (task.isFinish() || task.isStop()) {
                    break;
                }
                final PutObjectRequest request = new PutObjectRequest(bucketName, entry.getKey());
                request.setFile(entry.getValue());
                request.setProgressListener(new ProgressListener() {
                    @Override
                    public void progressChanged(ProgressStatus status) {
                        task.printOnView(entry.getKey() + ": " + status.getTransferPercentage() + "%", ConsoleViewContentType.NORMAL_OUTPUT);
                    }
                });
                // Progress is reported to the console about once per 1 MiB transferred.
                request.setProgressInterval(1024 * 1024L);
                client.putObject(request);
            }
        }
    }

    private static void uploadFileToRomaS3(Map<String, File> localFileMap, String bucketName, String bucketId, ViewTask task)
            throws IOException {
        Credential credential = SingleInstance.getInstance().getCredential();
        // An address is required before any file is sent. Without one, the whole upload fails with
        // an IOException.
        String fileServerAddress = getRomaS3FileServerAddress(credential, bucketId);
        if (StringUtils.isEmpty(fileServerAddress)) {
            throw new IOException("Failed to get roma s3 file server.");
        }
        String url = fileServerAddress + "/rest/boto3/s3/HEC/" + credential.getRegion() + "/" + credential.getAppToken() + "/" + bucketName
                + "/";
        Response response = null;
        for (Map.Entry<String, File> entry : localFileMap.entrySet()) {
            if (task.isFinish() || task.isStop()) {
                break;
            }
            // The object key travels as a URL-safe Base64 path segment without padding, so "/"
            // inside the key cannot split the URL path.
            String objectKey = Base64.encodeBase64URLSafeString(entry.getKey().getBytes());
            String finalUrl = String.format("%s%s", url, objectKey);
            RequestBody body = RequestBody.create(MediaType.parse("text/plain"), entry.getValue());
            Request request = new Request.Builder().url(finalUrl).put(body).build();
            // A new client with 30-second connect, read and write timeouts is built for each file.
            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30000, TimeUnit.MILLISECONDS)
                    .readTimeout(30000, TimeUnit.MILLISECONDS)
                    .writeTimeout(30000, TimeUnit.MILLISECONDS)
                    .build();
            try {
                response = client.newCall(request).execute();
                // A failed response throws at once. The loop stops, and the error text carries the
                // key, the request URL, the status code and the response body.
                if (!response.isSuccessful()) {
                    String errorMsg = entry.getKey() + " upload failed! S3 request url: " + finalUrl + System.lineSeparator() + "S3 Error Code: " + response.code() + ". Response Message:" + response.body().string();
                    throw new IOException(errorMsg);
                }
                task.printOnView(entry.getKey() + ": 100%", ConsoleViewContentType.NORMAL_OUTPUT);
            } finally {
                // Closes the response on both success and failure, so each file's connection is
                // released before the next request.
                if (response != null) {
                    response.close();
                }
            }
        }
    }

    /**
     * Lists buckets with their locations and keeps only the names whose location equals the
     * credential's region. The result is null if listing throws before the list is built.
     */
    private static List<String> getObsBucket(Credential credential) {
        List<String> ret = null;
        try (ObsClient client = getObsClient(credential)) {
            ListBucketsRequest request = new ListBucketsRequest();
            request.setQueryLocation(true);
            List<ObsBucket> list = client.listBuckets(request);
            ret = new ArrayList<>();
            for (ObsBucket obsBucket : list) {
                if (StringUtils.equals(obsBucket.getLocation(), credential.getRegion())) {
                    ret.add(obsBucket.getBucketName());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    private static ObsClient getObsClient(Credential credential) {
        ObsConfiguration config = new ObsConfiguration();
        // Sets a 30-second socket timeout and a 10-second connect timeout, with the endpoint
        // derived from the region.
        config.setSocketTimeout(30000);
        config.setConnectionTimeout(10000);
        config.setEndPoint(GeneralService.getObsEndPoint(credential.getRegion()));
        CustProxy proxy = SingleInstance.getInstance().getProxy();
        if (proxy != null) {
            if (proxy.getUsername() != null) {
                config.setHttpProxy(proxy.getHost(), proxy.getPort(), proxy.getUsername(), proxy.getPassword());
            } else {
                // A proxy without a username is configured with empty username and password
                // strings.
                config.setHttpProxy(proxy.getHost(), proxy.getPort(), "", "");
            }
        }
        return new ObsClient(credential.getAk(), credential.getSk(), config);
    }

    /**
     * 判断桶是否存在, 兼容对接roma的OBS/S3存储桶
     *
     * @param bucketName obs存储桶名称
     * @return boolean
     */
    public static boolean isBucketExist(String bucketName, Bucket bucket) {
        // On the Roma path, a found bucket also has its id written into the given Bucket, when one
        // is passed. On the OBS path, the bucket must be listed in the credential's region.
        if (StringUtils.isBlank(bucketName)) {
            return false;
        }
        Credential credential = SingleInstance.getInstance().getCredential();
        if (credential.isRoma()) {
//            Roma接口统一为S3相关接口
            String bucketId = getRomaS3BucketId(bucketName);
            if (bucketId != null && bucket != null) {
                bucket.setId(bucketId);
            }
            return bucketId != null;
        } else {
            List<String> bucketNameList = getObsBucket(credential);
            return bucketNameList != null && bucketNameList.contains(bucketName);
        }
    }

    /**
     * 判断对象是否在obs桶存在, 兼容对接roma的OBS/S3存储桶
     *
     * @param bucketName 桶名
     * @param bucketId   桶ID，roma S3桶适用
     * @param objectName obs对象名
     * @return boolean
     */
    public static boolean isObjectExist(String bucketName, String bucketId, String objectName) {
        // The object name is required, plus at least one of bucket name or id. The Roma path uses
        // only bucketId, and the OBS path uses only bucketName.
        if ((StringUtils.isBlank(bucketName) && StringUtils.isBlank(bucketId)) || StringUtils.isBlank(objectName)) {
            return false;
        }
        Credential credential = SingleInstance.getInstance().getCredential();
        if (credential.isRoma()) {
            return isRomaS3ObjectExist(credential, bucketId, objectName);
        }
        try (ObsClient obsClient = getObsClient(credential)) {
            // Any exception from the metadata request, such as a missing object or a network
            // error, is reported as "does not exist".
            obsClient.getObjectMetadata(bucketName, objectName);
            return true;
        } catch (Exception e) {
            return false;
        }

    }

    private static boolean isRomaS3ObjectExist(Credential credential, String bucketId, String objectName) {
        ResponseMessage responseMessage = APIGService.getRomaS3Metadata(credential, bucketId, objectName);
        if (responseMessage.getCode() != 200) {
            logger.info("[MA-Pycharm-Plugin] Failed to get roma s3 object metadata. Error code:" + responseMessage.getCode()
                    + ". Error message: " + responseMessage.getMessage());
            return false;
        }
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            JsonNode json = JsonUtil.readTree(objectMapper, responseMessage.getMessage());
            // If "success" is false, the object counts as missing only when "msg" contains
            // "ResponseStatus: Not Found". Any other failure message is treated as existing.
            boolean isSuccess = json.get("success").asBoolean();
            if (isSuccess) {
                return true;
            }
            String msg = json.get("msg").toString();
            if (StringUtils.isNotEmpty(msg) && msg.contains("ResponseStatus: Not Found")) {
                return false;
            }
            return true;
        } catch (Exception e) {
            logger.info("[MA-PyCharm-Plugin] Failed to parse roma s3 metadata response json. Exception: " + e.getMessage());
            return false;
        }
    }

    /**
     * 获取roma S3桶ID
     *
     * @param bucketName 桶名
     * @return 桶ID
     */
    public static String getRomaS3BucketId(String bucketName) {
        // Returns the id of the first bucket in the region whose name matches exactly. It returns
        // null if the list is unavailable, empty, or has no match.
        List<Bucket> bucketList = getRomaS3RegionBucketList(SingleInstance.getInstance().getCredential());
        if (CollectionUtils.isEmpty(bucketList)) {
            return null;
        }
        for (Bucket bucket : bucketList) {
            if (StringUtils.equals(bucketName, bucket.getName())) {
                return bucket.getId();
            }
        }
        return null;
    }

    /**
     * 获取S3当前region的所有存储桶列表
     *
     * @return 存储桶列表
     */
    private static List<Bucket> getRomaS3RegionBucketList(Credential credential) {
        // Filters by exact region match. The result may be an empty list, which callers treat the
        // same as null.
        List<Bucket> allBucketList = getRomaS3AllBucketList(credential);
        if (CollectionUtils.isEmpty(allBucketList)) {
            return null;
        }
        String region = credential.getRegion();
        List<Bucket> bucketList = new ArrayList<>();
        for (Bucket bucket : allBucketList) {
            if (StringUtils.equals(bucket.getRegion(), region)) {
                bucketList.add(bucket);
            }
        }
        return bucketList;
    }

    /**
     * 获取S3所有存储桶列表
     *
     * @return 存储桶列表
     */
    private static List<Bucket> getRomaS3AllBucketList(Credential credential) {
        if (credential == null || !credential.isRoma()) {
            return null;
        }
        ResponseMessage responseMessage = APIGService.getRomaS3BucketList(credential);
        if (responseMessage.getCode() != 200) {
            logger.info("[MA-Pycharm-Plugin] Failed to get roma s3 bucket list. Error code:" + responseMessage.getCode() + ". Error message: "
                    + responseMessage.getMessage());
            return null;
        }
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            JsonNode json = JsonUtil.readTree(objectMapper, responseMessage.getMessage());
            boolean isSuccess = json.get("success").asBoolean();
            if (!isSuccess) {
                String errorMessage = json.get("msg").toString();
                logger.info("[MA-PyCharm-Plugin] Failed to get roma s3 bucket list. Error message: " + errorMessage);
                return null;
            }
            // The "buckets" node is turned back into JSON text and then read as an ArrayList of
            // Bucket.
            String buckets = String.valueOf(json.get("buckets"));
            if (StringUtils.isEmpty(buckets)) {
                return null;
            }
            JavaType jt = objectMapper.getTypeFactory().constructParametricType(ArrayList.class, Bucket.class);
            return objectMapper.readValue(buckets, jt);
        } catch (IOException e) {
            logger.info(
                    "[MA-PyCharm-Plugin] Failed to parse roma s3 bucket list json. Error code:" + responseMessage.getCode() + ". Error message: "
                            + e.getMessage());
            return null;
        }
    }

    /**
     * 获取查看OBS或S3界面的URL
     *
     * @return URL
     */
    public static String getViewAddress(Credential credential) {
        // A null credential falls through to the OBS view address. The Roma address ends with the
        // credential's app id.
        if (credential != null && credential.isRoma()) {
            return "View S3：http://integration.example/csb/#/main/resource/s3/" + credential.getAppId();
        } else {
            return "View OBS：https://storage.huaweicloud.com/obs";
        }
    }

    /**
     * 获取S3桶文件服务器的IP和端口
     *
     * @param credential 运维凭证
     * @param bucketId   桶ID
     * @return 文件服务器 IP + Port
     */
    private static String getRomaS3FileServerAddress(Credential credential, String bucketId) {
        // Returns null for a null credential or bucket id, a non-200 response, "success" being
        // false, a missing "fileServerIpAndPort" field, or a parse failure. Callers treat null and
        // empty alike as "no server".
        if (credential == null || bucketId == null) {
            return null;
        }
        ResponseMessage responseMessage = APIGService.getRomaS3FileServerAddress(credential, bucketId);
        if (responseMessage.getCode() != 200) {
            logger.info("[MA-PyCharm-Plugin] Failed to get roma s3 file server address. Error code:" + responseMessage.getCode()
                    + ". Error message: " + responseMessage.getMessage());
            return null;
        }
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            JsonNode json = JsonUtil.readTree(objectMapper, responseMessage.getMessage());
            boolean isSuccess = json.get("success").asBoolean();
            if (!isSuccess) {
                String errorMessage = json.get("msg").toString();
                logger.info("[MA-PyCharm-Plugin] Failed to get roma s3 file server address. Error message: " + errorMessage);
                return null;
            }
            JsonNode addressNode = json.get("fileServerIpAndPort");
            if (addressNode == null) {
                return null;
            }
            return addressNode.asText();
        } catch (IOException e) {
            logger.info("[MA-PyCharm-Plugin] Catches IOException :" + e.getMessage());
            return null;
        }
    }
}
