/*
 * Turns an SDK Request into an Apache HttpClient request without signing it, so only the headers
 * the caller put on the Request authenticate it.
 */
package com.huawei.service;

import com.cloud.apigateway.sdk.utils.Request;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;

/**
 * Builds unsigned HTTP requests, for the endpoints that authenticate by headers instead of an
 * AK/SK signature.
 */
public class RestClient {
    /**
     * Copies method, URL with query, headers and body of the request; only POST carries the
     * body.
     */
    public static HttpRequestBase getHttpRequestBase(Request request) throws URISyntaxException {
        URIBuilder builder = new URIBuilder(request.getUrl());
        // addParameter appends, so a key already in the URL's query keeps its old value and gains
        // a second one.
        for (Map.Entry<String, String> entry : request.getQueryStringParams().entrySet()) {
            builder.addParameter(entry.getKey(), entry.getValue());
        }
        URI uri = builder.build();
        String body = request.getBody();
        HttpRequestBase ret;
        // Upper-casing lets post or Delete match; any other method, PUT included, becomes a GET.
        switch (request.getMethod().toUpperCase()) {
            case "POST":
                HttpPost post = new HttpPost(uri);
                // A null body gives a POST with no entity; otherwise the text is sent as UTF-8.
                if (body != null) {
                    post.setEntity(new StringEntity(body, StandardCharsets.UTF_8));
                }
                ret = post;
                break;
            case "DELETE":
                ret = new HttpDelete(uri);
                break;
            default:
                ret = new HttpGet(uri);
        }
        // Headers go on last, after the method is chosen; setHeader replaces any header of the
        // same name.
        for (Map.Entry<String, String> entry : request.getHeaders().entrySet()) {
            ret.setHeader(entry.getKey(), entry.getValue());
        }
        return ret;
    }
}
