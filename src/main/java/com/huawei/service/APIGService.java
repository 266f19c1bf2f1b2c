/*
 * Builds signed REST calls for a cloud training and model service and returns each reply's status
 * and body as a ResponseMessage. Each public method builds a URL with GeneralService, mostly from
 * the credential's region and project id. It then adds optional query parameters or a JSON body
 * and hands them to getHttpResponse, deleteHttpResponse or postHttpResponse. Those go through
 * getCommonRequest for keys, method, query string and headers, then sendRequest, which opens one
 * HttpClient per call and applies the proxy shared through SingleInstance. Errors while building
 * or sending come back as code 0 with GeneralService.ERROR_COMREQ_str, so callers test the code
 * rather than catch.
 */
package com.huawei.service;

import com.cloud.apigateway.sdk.utils.Client;
import com.cloud.apigateway.sdk.utils.Request;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.instance.Credential;
import com.huawei.instance.CustProxy;
import com.huawei.instance.ResponseMessage;
import com.huawei.instance.SingleInstance;
import com.huawei.instance.train.TrainingJob;
import com.intellij.openapi.diagnostic.Logger;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;


import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class APIGService {
    /**
     * Shared by every static method; failures are logged at info level with the URL and exception
     * message rather than rethrown.
     */
    private static Logger logger = Logger.getInstance(APIGService.class);

    //Get IAM project
    public static ResponseMessage getIAMProject(Credential credential, Map<String, String> param) {
        // The caller's map becomes the query string; a null map sends the GET with no query
        // parameters.
        return getHttpResponse(GeneralService.getIAMProjectURL(credential.getRegion()), param, credential);
    }

    //delete a job model
    public static ResponseMessage deleteJobModel(Credential credential, String modelID){
        // The model id lives only in the URL path, so no query parameters are passed.
        return deleteHttpResponse(GeneralService.getDeleteJobModelURL(credential.getRegion(), credential.getProjectId(), modelID), null, credential);
    }

    //Get Deduce Service Status
    public static ResponseMessage getDeduceServiceStatus(Credential credential, String serviceID){
        return getHttpResponse(GeneralService.getDeduceServiceStatusURL(credential.getRegion(), credential.getProjectId(), serviceID), null, credential);
    }

    //Get job model detail
    public static ResponseMessage getDetailJobModel(Credential credential, String modelID){
        return getHttpResponse(GeneralService.getDetailJobModelURL(credential.getRegion(), credential.getProjectId(), modelID), null, credential);
    }

    //Deploy a job model
    public static ResponseMessage deployJobModel(Credential credential, String body) {
        // The body string is sent as the JSON request body; no query parameters are added.
        return postHttpResponse(GeneralService.getDeployJobModelURL(credential.getRegion(), credential.getProjectId()), credential, null, body);
    }

    //Import a train model
    public static ResponseMessage importJobModel(Credential credential, String body) {
        return postHttpResponse(GeneralService.getImportJobModelURL(credential.getRegion(), credential.getProjectId()), credential, null, body);
    }

    //stop a train job
    public static ResponseMessage stopTrainJob(Credential credential, TrainingJob job){
        // An empty body makes getPOSTRequest skip setBody, so this POST goes out without a body.
        return postHttpResponse(GeneralService.getStopTrainJobURL(credential.getRegion(), credential.getProjectId(), job), credential, null, "");
    }

    //create a new train job, or a new version of an existing train job
    public static ResponseMessage createTrainJob(Credential credential, TrainingJob job) {
        String configStr;
        ObjectMapper mapper = new ObjectMapper();
        try {
            // The job configuration is serialized as pretty-printed JSON and used as the POST body
            // for both the new-job and new-version URLs; a serialization error returns code 500
            // and a fixed text without sending anything.
            configStr = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(job.getConfiguration());
            //create a new train job
            if(job.getJobId() == null){
                return postHttpResponse(GeneralService.getCreateNewTrainJobURL(credential.getRegion(), credential.getProjectId()), credential, null, configStr);
            }else {
                //Note: a non-null job id means a new version of the existing train job is created with the new configuration
                return postHttpResponse(GeneralService.getCreateVersionTrainJobURL(credential.getRegion(), credential.getProjectId(), job), credential, null, configStr);
            }

        } catch (JsonProcessingException e) {
            logger.info("[MA-PyCharm-Plugin] createTrainJob exception: "+e.getMessage());
            return new ResponseMessage(500,"Parse the Config Dialog message Error");
        }
    }

    //query for job list
    public static ResponseMessage getTrainingJobList(Credential credential) {
        return getHttpResponse(GeneralService.getTrainProjectJobInfoURL(credential.getRegion(), credential.getProjectId()), null, credential);
    }

    //Get spec info
    public static ResponseMessage getSpecInfo(Credential credential) {
        return getHttpResponse(GeneralService.getSpecInfoURL(credential.getRegion(), credential.getProjectId()), null, credential);
    }
    //Get spec info by a engine id
    public static ResponseMessage getSpecInfoByEngine(Credential credential, long engineId) {
        Map<String, String> param = new HashMap<>();
        // The numeric id is sent as its decimal text, so engineId 3 becomes engine_id=3 on the
        // same spec URL that getSpecInfo uses without a filter.
        param.put("engine_id", String.valueOf(engineId));
        return getHttpResponse(GeneralService.getSpecInfoURL(credential.getRegion(), credential.getProjectId()), param, credential);
    }
    //Get engine info
    public static ResponseMessage getEngineInfo(Credential credential) {
        return getHttpResponse(GeneralService.getEngineInfoURL(credential.getRegion(), credential.getProjectId()), null, credential);
    }

    //query for train job version detail
    public static ResponseMessage getTrainJobVersionDetail(Credential credential, TrainingJob job){
        return getHttpResponse(GeneralService.getTrainJobVersionDetailURL(credential.getRegion(), credential.getProjectId(), job), null, credential);
    }

    //Get waiting train job detail
    public static ResponseMessage getWaitingTrainJobDetail(String versionUid){
        // Unlike most methods here, the credential comes from the shared SingleInstance rather
        // than a parameter, so it must be set before this is called.
        Credential credential = SingleInstance.getInstance().getCredential();
        String url = GeneralService.getTrainWaitingJobURL(credential.getRegion(), credential.getProjectId());
        Map<String, String> param = new HashMap<>();
        param.put("version_uid", versionUid);
        return getHttpResponse(url, param, credential);
    }

    //Delete a waiting train job
    public static ResponseMessage deleteWaitingTrainJob(String versionUid){
        Credential credential = SingleInstance.getInstance().getCredential();
        // Uses the same URL as getWaitingTrainJobDetail; only the DELETE method and the
        // version_uid query parameter pick the job.
        String url = GeneralService.getTrainWaitingJobURL(credential.getRegion(), credential.getProjectId());
        Map<String, String> param = new HashMap<>();
        param.put("version_uid", versionUid);
        return deleteHttpResponse(url, param, credential);
    }

    //query for train job log name
    public static ResponseMessage getTrainJobLogName(Credential credential, TrainingJob job){
        return getHttpResponse(GeneralService.getTrainJobLogNameURL(credential.getRegion(), credential.getProjectId(), job), null, credential);
    }

    //query for train job log content
    public static ResponseMessage getTrainJobLogContent(Credential credential, TrainingJob job, String logName, String baseLine){
        // The capacity is only a sizing hint; the map grows to hold the three or four entries put
        // below.
        Map<String, String> param = new HashMap<>(2);
        param.put("log_file", logName);
        // With a non-empty baseLine the query is log_file, base_line, order=desc and lines=500;
        // with a null or empty one it is log_file, order=asc and lines=500.
        if(StringUtils.isNotEmpty(baseLine)){
            param.put("base_line",baseLine);
            param.put("order", "desc");
        }else{
            param.put("order", "asc");
        }
        param.put("lines", "500");
        return getHttpResponse(GeneralService.getTrainJobLogContentURL(credential.getRegion(), credential.getProjectId(), job), param, credential);
    }

    //get train job version info list
    public static ResponseMessage getTrainJobVersionInfo(Credential credential, long jobId){
        return getHttpResponse(GeneralService.getTrainJobVersionInfoURL(credential.getRegion(), credential.getProjectId(), jobId), null, credential);
    }

    private static ResponseMessage getHttpResponse(String url, Map<String, String> param, Credential credential){
        try{
            // Building the request and sending it share one try block, so errors from either step
            // reach the catch below.
            return sendRequest(getGETRequest(url, param, credential));
        }catch (Exception e){
            logger.info("[MA-PyCharm-Plugin] getHttpResponse exception: " + url);
            logger.info("[MA-PyCharm-Plugin] getHttpResponse exception: " + e.getMessage());
            // Code 0 is used here instead of an HTTP status, so a failed call can be told apart
            // from any status the server returns.
            return new ResponseMessage(0, GeneralService.ERROR_COMREQ_str);
        }
    }

    private static ResponseMessage deleteHttpResponse(String url, Map<String, String> param, Credential credential){
        try{
            return sendRequest(getDELETERequest(url, param, credential));
        }catch (Exception e){
            logger.info("[MA-PyCharm-Plugin] deleteHttpResponse exception: " + url);
            logger.info("[MA-PyCharm-Plugin] deleteHttpResponse exception: " + e.getMessage());
            return new ResponseMessage(0, GeneralService.ERROR_COMREQ_str);
        }
    }

    private static ResponseMessage postHttpResponse(String url, Credential credential, Map<String, String> param, String body){
        try{
            return sendRequest(getPOSTRequest(url, param, body, credential));
        }catch (Exception e){
            logger.info("[MA-PyCharm-Plugin] postHttpResponse exception: " + url);
            logger.info("[MA-PyCharm-Plugin] postHttpResponse exception: " + e.getMessage());
            return new ResponseMessage(0, GeneralService.ERROR_COMREQ_str);
        }
    }

    /**
     * GET, DELETE and POST builders differ only in the method string passed on and, for POST, the
     * optional body.
     */
    private static Request getGETRequest(String url, Map<String, String> param, Credential credential) throws Exception {
        return getCommonRequest(GeneralService.GET_STR, url, param, credential);
    }

    private static Request getDELETERequest(String url, Map<String, String> param, Credential credential) throws Exception {
        return getCommonRequest(GeneralService.DELETE_STR, url, param, credential);
    }

    private static Request getPOSTRequest(String url, Map<String, String> param, String body, Credential credential) throws Exception {
        Request request = getCommonRequest(GeneralService.POST_STR, url, param, credential);
        // The body is attached only when non-empty; the empty string from stopTrainJob leaves the
        // POST with no body.
        if(!body.equals("")){
            request.setBody(body);
        }
        return request;
    }

    private static Request getCommonRequest(String method, String url, Map<String, String> param, Credential credential) throws Exception {
        Request request = new Request();

        // Key and secret are copied only when non-empty, so a credential without them yields a
        // Request with neither set.
        if(StringUtils.isNotEmpty(credential.getAk())){
            request.setKey(credential.getAk());
        }
        if(StringUtils.isNotEmpty(credential.getSk()) ){
            request.setSecret(credential.getSk());
        }
        request.setMethod(method);
        request.setUrl(url);
        if (param!= null) {
            // Each map entry becomes one query parameter; with the HashMaps used by callers their
            // order is not defined.
            for(Map.Entry<String, String> entry : param.entrySet()){
                request.addQueryStringParam(entry.getKey(), entry.getValue());
            }
        }

        // Every request, including GET and DELETE, carries JSON Content-Type and Accept headers.
        request.addHeader("Content-Type", "application/json");
        request.addHeader("Accept", "application/json");
        // When isRoma is set, the app token goes out under both App-Token and csb-token, with the
        // app id, W3-Account and region as further headers.
        if(credential.isRoma()){
            request.addHeader("App-Token",credential.getAppToken());
            /** 初始化租户AppToken */
            request.addHeader("csb-token",credential.getAppToken());
            request.addHeader("App-ID", credential.getAppId());
            request.addHeader("W3-Account", credential.getW3Account());
            request.addHeader("Region", credential.getRegion());
        }

        return request;
    }

    private static ResponseMessage sendRequest(Request request) throws Exception {
        CloseableHttpClient client = null;
        try {
            // Each call makes a new client and closes it in the finally block; a failure on close
            // is only logged, so an already built message is still returned.
            client = getHttpClient();
            HttpResponse response = getHttpResponse(request, client);
            // Statuses other than 200 do not throw; they flow into the message just like a
            // success.
            int code = response.getStatusLine().getStatusCode();

            ResponseMessage message = new ResponseMessage();

            // Both branches store the status and the body decoded as UTF-8, so a 404 yields code
            // 404 with the server's error body and 200 yields code 200 with the payload.
            switch (code) {
                case HttpStatus.SC_OK:
                    message.setCode(200);
                    message.setMessage(EntityUtils.toString(response.getEntity(), "UTF-8"));
                    break;
                default:
                    message.setCode(code);
                    message.setMessage(EntityUtils.toString(response.getEntity(), "UTF-8"));
                    break;
            }
            return message;
        } finally {
            if (client != null) {
                try {
                    client.close();
                } catch (IOException e) {
                    logger.info("APIGService getHttpResponse close client exception."+e.getMessage());
                }
            }
        }
    }

    private static CloseableHttpClient getHttpClient() throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        CloseableHttpClient client;
        CustProxy custProxy = SingleInstance.getInstance().getProxy();
        if(custProxy != null){
            // When a proxy is configured the client gets the default SSL socket factory; the proxy
            // host and login are applied per request in getHttpResponse below.
            SSLConnectionSocketFactory sslSocketFactory = SSLConnectionSocketFactory.getSocketFactory();
            client = HttpClients.custom().setSSLSocketFactory(sslSocketFactory).build();
        }else{
            client = HttpClients.custom().build();
        }
        return client;
    }

    private static HttpResponse getHttpResponse(Request request, CloseableHttpClient client) throws Exception {
        HttpRequestBase httpRequestBase;
        // Whether to sign is decided by the isHec flag of the credential held in SingleInstance,
        // not the one used to build the Request; Client.sign produces a signed request, otherwise
        // RestClient converts it unsigned.
        if(SingleInstance.getInstance().getCredential().isHec()){
            httpRequestBase = Client.sign(request);
        }else{
            httpRequestBase = RestClient.getHttpRequestBase(request);
        }
        CloseableHttpResponse response;
        CustProxy custProxy = SingleInstance.getInstance().getProxy();
        if(custProxy != null){
            // The proxy is reached over plain http at its host and port, and its username and
            // password are offered only for that proxy's AuthScope through a context made for this
            // one request.
            HttpHost proxy = new HttpHost(custProxy.getHost(), custProxy.getPort(), "http");
            RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
            CredentialsProvider credsProvider = new BasicCredentialsProvider();
            credsProvider.setCredentials(new AuthScope(proxy), new UsernamePasswordCredentials(custProxy.getUsername(), custProxy.getPassword()));

            HttpClientContext context = HttpClientContext.create();
            context.setCredentialsProvider(credsProvider);
            httpRequestBase.setConfig(config);
            response = client.execute(httpRequestBase, context);
        }else{
            // Without a proxy the request runs on the client's defaults with no extra context.
            response = client.execute(httpRequestBase);
        }
        return response;
    }

    public static ResponseMessage getRomaS3ObjContent(String fileServerAddress, String bucket, String objName){
        // The credential comes from SingleInstance, as in the waiting-job methods.
        Credential credential = SingleInstance.getInstance().getCredential();
        // URL-safe Base64 without padding uses '-' and '_' in place of '+' and '/', so an object
        // name containing slashes still fits in a single path segment.
        String encodeObjectName = Base64.encodeBase64URLSafeString(objName.getBytes());
        // Region, app token, bucket and encoded object name form the path under the given file
        // server address; no query parameters are sent.
        String url = fileServerAddress + "/rest/boto3/s3/HEC/" + credential.getRegion() + "/" +
                credential.getAppToken() + "/" + bucket + "/" + encodeObjectName;
        return getHttpResponse(url, null, credential);
    }

    public static ResponseMessage getRomaS3BucketList(Credential credential){
        String url = GeneralService.getRomaS3EndPoint() + "/listbuckets";
        Map<String, String> param = new HashMap<>();
        // The bucket list is filtered only by the credential's app id passed as the appid query
        // parameter.
        param.put("appid", credential.getAppId());
        return getHttpResponse(url, param, credential);
    }

    public static ResponseMessage getRomaS3FileServerAddress(Credential credential, String bucketId){
        String url = GeneralService.getRomaEndPoint() + "/api/userconsole/get/hec/fileserver/ip/and/port";
        Map<String, String> param = new HashMap<>();
        // The bucket id is sent as the id query parameter to fetch the file server address used by
        // getRomaS3ObjContent.
        param.put("id", bucketId);
        return getHttpResponse(url, param, credential);
    }

    public static ResponseMessage getRomaS3FileList(Credential credential, String bucketId, String path){
        String url = GeneralService.getRomaS3EndPoint() + "/bucket/filelist";
        // These fields are not sent as an HTTP body: they are turned into JSON, Base64 URL-safe
        // encoded and passed in the requestbody query parameter of a GET. The pointer is fixed at
        // "/" and the page size at 100.
        Map<String, String> body = new HashMap<>();
        body.put("id", bucketId);
        body.put("path", path);
        body.put("pointer", "/");
        body.put("size", "100");

        ObjectMapper mapper = new ObjectMapper();
        String bodyJson;
        ResponseMessage responseMessage = new ResponseMessage();
        try {
            bodyJson = mapper.writeValueAsString(body);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            // A serialization failure returns code 50 with the exception text and sends no
            // request.
            responseMessage.setCode(50);
            responseMessage.setMessage("Failed to get roma s3 file list. Error message: " + e.getMessage());
            return responseMessage;
        }
        // Base64 encode
        String bodyBase64 = Base64.encodeBase64URLSafeString(bodyJson.getBytes());
        Map<String, String> param = new HashMap<>();
        param.put("appid", credential.getAppId());
        // Alongside appid, this one parameter carries the whole encoded listing request.
        param.put("requestbody", bodyBase64);
        return getHttpResponse(url, param, credential);
    }

    public static ResponseMessage getRomaS3Metadata(Credential credential, String bucketId, String path){
        String url = GeneralService.getRomaS3EndPoint() + "/object/metadata";
        // Here the bucket id goes in the query string while the object key travels as a JSON POST
        // body.
        Map<String, String> param = new HashMap<>();
        param.put("id", bucketId);
        Map<String, String> body = new HashMap<>();
        body.put("objectKey", path);

        ObjectMapper mapper = new ObjectMapper();
        String bodyJson;
        ResponseMessage responseMessage = new ResponseMessage();
        try {
            bodyJson = mapper.writeValueAsString(body);
        } catch (JsonProcessingException e) {
            String errorMessage = "Failed to get roma s3 metadata. Error message: " + e.getMessage();
            logger.info("[MA-PyCharm-Plugin] getRomaS3Metadata " + errorMessage);
            // As in getRomaS3FileList, code 50 marks a local JSON failure before any request is
            // made.
            responseMessage.setCode(50);
            responseMessage.setMessage(errorMessage);
            return responseMessage;
        }

        // Unlike the other bucket calls this uses POST, so bodyJson is attached only because it is
        // non-empty.
        return postHttpResponse(url, credential, param, bodyJson);
    }
}
