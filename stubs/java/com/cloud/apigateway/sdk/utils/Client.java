// Stand-in for the API-gateway signing SDK's signer (this project's own HMAC-SHA256 scheme).
package com.cloud.apigateway.sdk.utils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;

public class Client {
    public static final String DATE_HEADER = "X-Stub-Date";
    public static final String KEY_HEADER = "X-Stub-Key";
    public static final String SIGNATURE_HEADER = "X-Stub-Signature";

    public static HttpRequestBase sign(Request request) throws Exception {
        String query = canonicalQuery(request.getQueryStringParams());
        String url = request.getUrl() + (query.isEmpty() ? "" : "?" + query);
        String method = request.getMethod().toUpperCase();
        HttpRequestBase http;
        switch (method) {
            case "GET":
                http = new HttpGet(url);
                break;
            case "POST":
                http = new HttpPost(url);
                break;
            case "PUT":
                http = new HttpPut(url);
                break;
            case "DELETE":
                http = new HttpDelete(url);
                break;
            default:
                throw new Exception("Unsupported method: " + method);
        }
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            http.addHeader(header.getKey(), header.getValue());
        }
        byte[] body = new byte[0];
        if (request.getBody() != null && http instanceof HttpEntityEnclosingRequestBase) {
            body = request.getBody().getBytes(StandardCharsets.UTF_8);
            ((HttpEntityEnclosingRequestBase) http).setEntity(new StringEntity(request.getBody(), StandardCharsets.UTF_8));
        }
        // The date, key and signature go into this stub's own X-Stub headers, which the real
        // signing SDK does not use.
        String date = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC).format(Instant.now());
        http.addHeader(DATE_HEADER, date);
        http.addHeader(KEY_HEADER, request.getKey());
        http.addHeader(SIGNATURE_HEADER, signature(request.getSecret(), method, http.getURI().getRawPath(),
                request.getQueryStringParams(), date, body));
        return http;
    }

    public static String signature(String secret, String method, String path, Map<String, String> query, String date, byte[] body) {
        String stringToSign = method + "\n" + path + "\n" + canonicalQuery(query) + "\n" + date + "\n" + DigestUtils.sha256Hex(body);
        return new HmacUtils(HmacAlgorithms.HMAC_SHA_256, secret.getBytes(StandardCharsets.UTF_8)).hmacHex(stringToSign);
    }

    // Pairs sorted by name (names are unique), each encoded, joined by "&".
    public static String canonicalQuery(Map<String, String> query) {
        List<String> pairs = new ArrayList<>();
        if (query != null) {
            for (Map.Entry<String, String> entry : new TreeMap<>(query).entrySet()) {
                pairs.add(encode(entry.getKey()) + "=" + encode(entry.getValue()));
            }
        }
        return String.join("&", pairs);
    }

    private static String encode(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
