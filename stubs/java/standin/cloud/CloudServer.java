// Stand-in for the cloud: identity service, AI service and integration gateway (with its S3 file server) on this machine.
package standin.cloud;

import com.cloud.apigateway.sdk.utils.Client;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudServer {
    static final ObjectMapper M = new ObjectMapper();
    private static final Pattern TRAIN_HOST = Pattern.compile("modelarts\\.([a-z0-9-]+)\\.myhuaweicloud\\.com");
    private static final String PASSWORD = "changeit";

    final File obsRoot = new File(System.getProperty("standin.obs.root", System.getProperty("user.home") + "/.standin/obs"));
    final JsonNode data;
    private final AiService ai;
    private HttpsServer https;
    private HttpServer http;
    private ExecutorService pool;

    private CloudServer() throws IOException {
        data = M.readTree(new File(System.getProperty("standin.cloud.data", "stubs/cloud-data.json")));
        ai = new AiService(this);
    }

    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }

    public static CloudServer start() throws Exception {
        CloudServer s = new CloudServer();
        File store = new File(System.getProperty("standin.keystore", System.getProperty("user.home") + "/.standin/tls.p12"));
        if (!store.exists()) {
            makeKeyStore(store);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        s.pool = Executors.newCachedThreadPool();
        // The stub listens only on the loopback address, HTTPS on 443 and plain HTTP on 80, so
        // clients reach it only if the cloud host names resolve to 127.0.0.1.
        s.https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        s.https.setHttpsConfigurator(new HttpsConfigurator(tls));
        s.https.createContext("/", ex -> s.serve(ex, true));
        s.https.setExecutor(s.pool);
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        s.http.createContext("/", ex -> s.serve(ex, false));
        s.http.setExecutor(s.pool);
        s.https.start();
        s.http.start();
        System.out.println("Cloud stand-in on 127.0.0.1: HTTPS 443, HTTP 80; OBS folder " + s.obsRoot);
        return s;
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
        pool.shutdownNow();
        ai.stopAll();
    }

    // Self-signed key pair whose SANs are the names of the hosts file.
    private static void makeKeyStore(File store) throws Exception {
        List<String> names = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of(System.getProperty("jdk.net.hosts.file", "stubs/hosts")))) {
            String[] parts = line.replaceAll("#.*", "").trim().split("\\s+");
            for (int i = 1; i < parts.length; i++) {
                names.add("dns:" + parts[i]);
            }
        }
        store.getAbsoluteFile().getParentFile().mkdirs();
        // The certificate is self-signed, so a TLS client accepts this stub only if it trusts this
        // key store, unlike the public endpoints, whose certificates chain to a public CA.
        int rc = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "standin",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", PASSWORD, "-keypass", PASSWORD, "-dname", "CN=standin", "-ext", "SAN=" + String.join(",", names))
                .inheritIO().start().waitFor();
        if (rc != 0) {
            throw new IOException("keytool failed with exit code " + rc);
        }
    }

    private void serve(HttpExchange ex, boolean tls) {
        try {
            Object out;
            int code = 200;
            try {
                out = route(ex, tls);
            } catch (Fail f) {
                code = f.code;
                out = error(f.code, f.getMessage());
            } catch (Exception e) {
                code = 500;
                out = error(500, String.valueOf(e));
            }
            byte[] bytes = out instanceof byte[] ? (byte[]) out : M.writeValueAsBytes(out);
            ex.getResponseHeaders().set("Content-Type", out instanceof byte[] ? "application/octet-stream" : "application/json");
            ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            ex.getResponseBody().write(bytes);
        } catch (IOException e) {
            System.err.println("Cloud stand-in: " + e);
        } finally {
            ex.close();
        }
    }

    private Object route(HttpExchange ex, boolean tls) throws Exception {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int i = pair.indexOf('=');
            if (!pair.isEmpty()) {
                query.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
            }
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase();
        if (tls) {
            JsonNode account = account(ex, method, path, query, body);
            if (host.equals("iam.myhuaweicloud.com") && path.equals("/v3/projects") && method.equals("GET")) {
                ArrayNode projects = M.createArrayNode();
                account.path("projects").fields().forEachRemaining(p -> {
                    if (query.get("name") == null || query.get("name").equals(p.getKey())) {
                        projects.addObject().put("id", p.getValue().asText()).put("name", p.getKey());
                    }
                });
                return M.createObjectNode().set("projects", projects);
            }
            Matcher m = TRAIN_HOST.matcher(host);
            List<String> segs = segments(path);
            if (m.matches() && segs.size() > 1 && segs.get(0).equals("v1")) {
                String project = account.path("projects").path(m.group(1)).asText();
                if (!project.equals(segs.get(1))) {
                    throw new Fail(403, "Project " + segs.get(1) + " is not the account's project in " + m.group(1));
                }
                return ai.handle(project, m.group(1), false, method, segs.subList(2, segs.size()), query, json(body));
            }
            throw new Fail(404, "No such resource: " + host + path);
        }
        if (path.startsWith("/rest/boto3/s3/HEC/")) {
            return fileServer(method, segments(path.substring(19)), body);
        }
        String appId = ex.getRequestHeaders().getFirst("App-ID");
        if (app("app_id", appId) == null || !app("app_id", appId).path("app_token").asText().equals(ex.getRequestHeaders().getFirst("App-Token"))) {
            throw new Fail(401, "Invalid App-ID or App-Token");
        }
        String region = ex.getRequestHeaders().getFirst("Region");
        List<String> segs = segments(path);
        if (path.startsWith("/csb/rest/modelarts/v1/") && segs.size() > 4) {
            return ai.handle(appId, region, true, method, segs.subList(5, segs.size()), query, json(body));
        }
        ObjectNode out = M.createObjectNode().put("success", true);
        switch (method + " " + path) {
            case "GET /csb/api/s3/listbuckets":
                ArrayNode buckets = out.putArray("buckets");
                for (File r : list(obsRoot)) {
                    for (File b : list(r)) {
                        buckets.addObject().put("id", r.getName() + "." + b.getName()).put("name", b.getName()).put("region", r.getName());
                    }
                }
                return out;
            case "GET /csb/api/userconsole/get/hec/fileserver/ip/and/port":
                // The file server address returned here is this stub itself, taken from the
                // request's Host header.
                return bucket(query.get("id")) == null ? notFound() : out.put("fileServerIpAndPort", "http://" + ex.getRequestHeaders().getFirst("Host"));
            case "GET /csb/api/s3/bucket/filelist":
                JsonNode request = json(Base64.getUrlDecoder().decode(String.valueOf(query.get("requestbody"))));
                File dir = bucket(request.path("id").asText());
                if (dir == null) {
                    return notFound();
                }
                String prefix = request.path("path").asText();
                try (Stream<Path> files = Files.walk(dir.toPath())) {
                    ArrayNode objects = out.putArray("objects");
                    files.filter(Files::isRegularFile).map(f -> dir.toPath().relativize(f).toString().replace(File.separatorChar, '/'))
                            .filter(k -> k.startsWith(prefix)).sorted().limit(request.path("size").asLong(100))
                            .forEach(k -> objects.addObject().put("objectKey", k));
                }
                return out;
            case "POST /csb/api/s3/object/metadata":
                File b = bucket(query.get("id"));
                String key = json(body).path("objectKey").asText();
                return b == null || key.isEmpty() || !new File(b, key).exists() ? notFound() : out.put("objectKey", key);
            default:
                throw new Fail(404, "No such resource: " + path);
        }
    }

    // <region>/<app token>/<bucket>/<object key as URL-safe Base64>
    private Object fileServer(String method, List<String> segs, byte[] body) throws IOException {
        if (segs.size() != 4 || app("app_token", segs.get(1)) == null) {
            throw new Fail(401, "Invalid token");
        }
        // Objects here are plain files: the region folder, then the bucket folder, then the
        // decoded key as a relative path; a PUT creates missing parent folders and overwrites any
        // existing file.
        File dir = new File(new File(obsRoot, segs.get(0)), segs.get(2));
        if (!dir.isDirectory()) {
            throw new Fail(404, "No such bucket: " + segs.get(2));
        }
        File file = new File(dir, new String(Base64.getUrlDecoder().decode(segs.get(3)), StandardCharsets.UTF_8));
        if (method.equals("PUT")) {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), body);
            return M.createObjectNode().put("success", true);
        }
        if (method.equals("GET") && file.isFile()) {
            return Files.readAllBytes(file.toPath());
        }
        throw new Fail(404, "No such object");
    }

    // The account whose key signed the request; signature scheme shared with the signing SDK replacement.
    private JsonNode account(HttpExchange ex, String method, String path, Map<String, String> query, byte[] body) {
        String key = ex.getRequestHeaders().getFirst(Client.KEY_HEADER);
        String date = ex.getRequestHeaders().getFirst(Client.DATE_HEADER);
        String signature = ex.getRequestHeaders().getFirst(Client.SIGNATURE_HEADER);
        for (JsonNode account : data.path("accounts")) {
            if (account.path("ak").asText().equals(key) && date != null
                    && Client.signature(account.path("sk").asText(), method, path, query, date, body).equals(signature)) {
                return account;
            }
        }
        throw new Fail(401, "Incorrect access key or signature");
    }

    private JsonNode app(String field, String value) {
        for (JsonNode app : data.path("roma_apps")) {
            if (app.path(field).asText().equals(value)) {
                return app;
            }
        }
        return null;
    }

    // Bucket ids are "<region>.<bucket>".
    private File bucket(String id) {
        int i = id == null ? -1 : id.indexOf('.');
        File dir = i < 0 ? null : new File(new File(obsRoot, id.substring(0, i)), id.substring(i + 1));
        return dir != null && dir.isDirectory() ? dir : null;
    }

    // OBS path "/bucket/dir/..." to its file in the OBS folder.
    String local(String region, String obsPath) {
        return new File(obsRoot, region).getAbsolutePath() + (obsPath.startsWith("/") ? "" : "/") + obsPath;
    }

    private static ObjectNode notFound() {
        return M.createObjectNode().put("success", false).put("msg", "ResponseStatus: Not Found");
    }

    static ObjectNode error(int code, String message) {
        return M.createObjectNode().put("is_success", false).put("error_code", String.valueOf(code)).put("error_msg", message);
    }

    private static JsonNode json(byte[] body) {
        try {
            return body.length == 0 ? M.createObjectNode() : M.readTree(body);
        } catch (IOException e) {
            throw new Fail(400, "Body is not JSON: " + e.getMessage());
        }
    }

    private static File[] list(File dir) {
        File[] files = dir.listFiles(File::isDirectory);
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    private static List<String> segments(String path) {
        return Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
