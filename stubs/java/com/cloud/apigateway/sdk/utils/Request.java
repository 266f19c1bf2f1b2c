// Stand-in for the API-gateway signing SDK's request description.
package com.cloud.apigateway.sdk.utils;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class Request {
    private String key;
    private String secret;
    private String method;
    private String url;
    private String body;
    private Map<String, String> queryStringParams = new LinkedHashMap<>();
    private Map<String, String> headers = new LinkedHashMap<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getUrl() {
        return url;
    }

    // A query string in the URL is moved into the query parameters.
    public void setUrl(String url) {
        int i = url.indexOf('?');
        this.url = i < 0 ? url : url.substring(0, i);
        if (i >= 0) {
            for (String pair : url.substring(i + 1).split("&")) {
                if (!pair.isEmpty()) {
                    int j = pair.indexOf('=');
                    addQueryStringParam(decode(j < 0 ? pair : pair.substring(0, j)), j < 0 ? "" : decode(pair.substring(j + 1)));
                }
            }
        }
    }

    public Map<String, String> getQueryStringParams() {
        return queryStringParams;
    }

    public void addQueryStringParam(String name, String value) {
        queryStringParams.put(name, value);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
