// Stand-in for the cloud AI service's training, model and service API; its state is kept in <obs root>/.ai-service.json.
package standin.cloud;

import static standin.cloud.CloudServer.M;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import standin.cloud.CloudServer.Fail;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

class AiService {
    private static final int RUNNING = 8;
    private static final int COMPLETED = 10;
    private static final int FAILED = 11;
    private static final int KILLED = 12;
    private static final int WAITING = 1000;
    /**
     * In this stub a service is only a stored record and nothing is deployed: it reports
     * deploying, with progress rising linearly, for this fixed time after its request, then
     * running; for example, 2,500 ms after the request it shows deploying with progress 25.
     */
    private static final long DEPLOY_MILLIS = 10000;
    // Reads and writes the state file from the fields of Job and Version.
    private static final ObjectMapper STATE = new ObjectMapper().setVisibility(PropertyAccessor.FIELD, Visibility.ANY);

    private final CloudServer cloud;
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis() / 1000);
    private final Map<Long, Job> jobs = new LinkedHashMap<>();
    // Keyed by "<tenant> <id>".
    private final Map<String, ObjectNode> models = new HashMap<>();
    private final Map<String, ObjectNode> services = new HashMap<>();

    private final File stateFile;

    // Loads the state that an earlier run left; a version that was running then has lost its processes and fails.
    AiService(CloudServer cloud) throws IOException {
        this.cloud = cloud;
        stateFile = new File(cloud.obsRoot, ".ai-service.json");
        if (!stateFile.isFile()) {
            return;
        }
        JsonNode state = STATE.readTree(stateFile);
        for (JsonNode node : state.path("jobs")) {
            Job job = STATE.treeToValue(node, Job.class);
            jobs.put(job.id, job);
            ids.accumulateAndGet(job.id, Math::max);
            for (Version v : job.versions) {
                v.job = job;
                ids.accumulateAndGet(v.id, Math::max);
                if (v.status == RUNNING) {
                    v.status = FAILED;
                    v.ended = System.currentTimeMillis();
                }
            }
        }
        TypeReference<Map<String, ObjectNode>> type = new TypeReference<>() { };
        models.putAll(STATE.convertValue(state.path("models"), type));
        services.putAll(STATE.convertValue(state.path("services"), type));
        jobs.values().forEach(j -> startNext(j.tenant));
        save();
    }

    // tenant: the project (HEC) or the app id (ROMA); segs: the path after /v1/<project>/.
    synchronized JsonNode handle(String tenant, String region, boolean roma, String method, List<String> segs,
            Map<String, String> query, JsonNode body) throws IOException {
        JsonNode out = route(tenant, region, roma, method, segs, query, body);
        if (!method.equals("GET")) {
            save();
        }
        return out;
    }

    private void save() {
        ObjectNode state = STATE.createObjectNode();
        state.set("jobs", STATE.valueToTree(jobs.values()));
        state.set("models", STATE.valueToTree(models));
        state.set("services", STATE.valueToTree(services));
        try {
            STATE.writeValue(stateFile, state);
        } catch (IOException e) {
            System.err.println("Cannot write " + stateFile + ": " + e);
        }
    }

    private JsonNode route(String tenant, String region, boolean roma, String method, List<String> segs,
            Map<String, String> query, JsonNode body) throws IOException {
        String[] s = segs.toArray(new String[0]);
        String[] shape = s.clone();
        // Ids sit at index 1 (job, model, service) and 3 (version).
        boolean hasIds = s.length > 1 && !s[0].equals("job") && !s[1].equals("waiting");
        if (hasIds) {
            shape[1] = "*";
        }
        if (hasIds && s.length > 3) {
            shape[3] = "*";
        }
        switch (method + " " + String.join("/", shape)) {
            case "GET training-jobs":
                return listJobs(tenant);
            case "POST training-jobs":
                return create(tenant, region, roma, null, body);
            case "GET training-jobs/*/versions":
                return listVersions(job(tenant, s[1]));
            case "POST training-jobs/*/versions":
                return create(tenant, region, roma, job(tenant, s[1]), body);
            case "GET training-jobs/*/versions/*":
                return json(version(job(tenant, s[1]), s[3])).put("is_success", true);
            case "GET training-jobs/*/versions/*/log/file-names":
                ObjectNode names = M.createObjectNode().put("is_success", true);
                version(job(tenant, s[1]), s[3]).logs.forEach(names.putArray("log_file_list")::add);
                return names;
            case "GET training-jobs/*/versions/*/aom-log":
                return log(version(job(tenant, s[1]), s[3]), query);
            case "POST training-jobs/*/versions/*/stop":
                return stop(version(job(tenant, s[1]), s[3]));
            case "GET job/ai-engines":
                ObjectNode engines = M.createObjectNode().put("is_success", true);
                ArrayNode list = engines.putArray("engines");
                // Engines here come from the engines list of the local data file, with spec_ids
                // removed, not from the service's own catalogue.
                cloud.data.path("engines").forEach(e -> list.add(((ObjectNode) e.deepCopy()).without("spec_ids")));
                return engines;
            case "GET job/resource-specs":
                return specs(tenant, roma, query.get("engine_id"));
            case "POST models":
                return importModel(tenant, region, body);
            case "GET models/*":
                return copy(models, tenant, s[1]);
            case "DELETE models/*":
                copy(models, tenant, s[1]);
                models.remove(tenant + " " + s[1]);
                return M.createObjectNode().put("model_id", s[1]);
            case "POST services":
                return deploy(tenant, body);
            case "GET services/*":
                ObjectNode service = copy(services, tenant, s[1]);
                long elapsed = System.currentTimeMillis() - service.path("update_time").asLong();
                return service.put("status", elapsed < DEPLOY_MILLIS ? "deploying" : "running")
                        .put("progress", Math.min(100, elapsed * 100 / DEPLOY_MILLIS));
            case "GET training-jobs/waiting/job":
            case "DELETE training-jobs/waiting/job":
                if (roma) {
                    return waiting(tenant, method, query.get("version_uid"));
                }
                // Falls through: ROMA only.
            default:
                throw new Fail(404, "No such resource: " + String.join("/", segs));
        }
    }

    private JsonNode listJobs(String tenant) {
        ObjectNode out = M.createObjectNode().put("is_success", true);
        ArrayNode list = out.putArray("jobs");
        List<Job> mine = new ArrayList<>();
        jobs.values().stream().filter(j -> j.tenant.equals(tenant)).forEach(j -> mine.add(0, j));
        mine.forEach(j -> list.addObject().put("job_id", j.id).put("job_name", j.name).put("create_time", j.created));
        return out.put("job_total_count", mine.size());
    }

    private JsonNode listVersions(Job job) {
        ObjectNode out = M.createObjectNode().put("is_success", true).put("job_id", job.id).put("job_name", job.name);
        ArrayNode list = out.putArray("versions");
        for (int i = job.versions.size() - 1; i >= 0; i--) {
            if (job.versions.get(i).status != WAITING) {
                list.add(json(job.versions.get(i)));
            }
        }
        return out.put("version_count", list.size());
    }

    // A new job (job null) or a new version of job; in ROMA mode it waits while another version of the app runs or waits.
    private JsonNode create(String tenant, String region, boolean roma, Job job, JsonNode body) throws IOException {
        if (job == null) {
            String name = body.path("job_name").asText();
            if (name.isBlank()) {
                throw new Fail(400, "job_name is required");
            }
            if (jobs.values().stream().anyMatch(j -> j.tenant.equals(tenant) && j.name.equals(name))) {
                throw new Fail(400, "Job name:" + name + " is existed");
            }
        } else if (body.path("config").has("pre_version_id")) {
            version(job, body.path("config").path("pre_version_id").asText());
        }
        ObjectNode config = body.path("config").isObject() ? (ObjectNode) body.path("config") : M.createObjectNode();
        JsonNode engine = find("engines", "engine_id", config.path("engine_id").asLong());
        JsonNode spec = find("specs", "spec_id", config.path("spec_id").asLong());
        if (engine == null || spec == null) {
            throw new Fail(400, "Unknown engine_id or spec_id");
        }
        int workers = config.path("worker_server_num").asInt(1);
        if (workers < 1 || workers > spec.path("max_num").asInt(1)) {
            throw new Fail(400, "worker_server_num must be 1 to " + spec.path("max_num").asInt(1));
        }
        for (String key : Arrays.asList("app_url", "boot_file_url", "data_url", "train_url")) {
            if (config.path(key).asText().isEmpty()) {
                throw new Fail(400, key + " is required");
            }
        }
        if (job == null) {
            job = new Job();
            job.id = ids.incrementAndGet();
            job.tenant = tenant;
            job.name = body.path("job_name").asText();
            job.created = System.currentTimeMillis();
            jobs.put(job.id, job);
        }
        Version v = new Version();
        v.job = job;
        v.id = ids.incrementAndGet();
        v.name = String.format("V%04d", job.versions.size() + 1);
        v.region = region;
        v.config = config;
        v.created = System.currentTimeMillis();
        v.status = WAITING;
        if (roma) {
            v.uid = UUID.randomUUID().toString();
        }
        boolean busy = roma && jobs.values().stream().anyMatch(j -> j.tenant.equals(tenant)
                && j.versions.stream().anyMatch(o -> o.status == RUNNING || o.status == WAITING));
        job.versions.add(v);
        if (!busy) {
            start(v);
        }
        ObjectNode out = M.createObjectNode().put("is_success", true).put("job_name", job.name).put("status", v.status);
        if (v.uid != null) {
            out.put("version_uid", v.uid);
        }
        return v.status == WAITING ? out : out.put("job_id", job.id).put("version_id", v.id)
                .put("version_name", v.name).put("create_time", v.created);
    }

    // One python3 process per worker, each writing its output to its own log file.
    private void start(Version v) throws IOException {
        v.status = RUNNING;
        v.started = System.currentTimeMillis();
        JsonNode c = v.config;
        File logDir = new File(cloud.local(v.region, c.path(c.has("log_url") ? "log_url" : "train_url").asText()), v.name);
        logDir.mkdirs();
        new File(local(v, "train_url")).mkdirs();
        // Unlike the real training service, which runs jobs on its own compute nodes, this stub
        // runs each worker as a python3 process on this machine, with the config's OBS addresses
        // mapped through CloudServer.local to folders under the OBS root and every worker given
        // the same command.
        List<String> command = new ArrayList<>(Arrays.asList("python3", local(v, "boot_file_url"),
                "--data_url=" + local(v, "data_url"), "--train_url=" + local(v, "train_url")));
        for (JsonNode p : c.path("parameter")) {
            command.add("--" + p.path("label").asText() + "=" + p.path("value").asText());
        }
        boolean started = true;
        for (int i = 0; i < c.path("worker_server_num").asInt(1); i++) {
            v.logs.add("worker-" + i);
            File log = new File(logDir, "worker-" + i + ".log");
            ProcessBuilder pb = new ProcessBuilder(command).directory(new File(local(v, "app_url")))
                    .redirectErrorStream(true).redirectOutput(log);
            pb.environment().put("PYTHONUNBUFFERED", "1");
            try {
                v.processes.add(pb.start());
            } catch (IOException e) {
                Files.writeString(log.toPath(), e.getMessage() + "\n");
                started = false;
            }
            v.logFiles.add(log);
        }
        boolean ok = started;
        Thread watcher = new Thread(() -> {
            boolean success = ok;
            for (Process p : v.processes) {
                try {
                    success &= p.waitFor() == 0;
                } catch (InterruptedException e) {
                    return;
                }
            }
            finished(v, success);
        });
        watcher.setDaemon(true);
        watcher.start();
    }

    private synchronized void finished(Version v, boolean success) {
        if (v.status == RUNNING) {
            v.status = success ? COMPLETED : FAILED;
        }
        v.ended = System.currentTimeMillis();
        startNext(v.job.tenant);
        save();
    }

    // Starts the tenant's oldest waiting version unless one of its versions runs.
    private void startNext(String tenant) {
        List<Version> mine = new ArrayList<>();
        jobs.values().stream().filter(j -> j.tenant.equals(tenant)).forEach(j -> mine.addAll(j.versions));
        if (mine.stream().noneMatch(o -> o.status == RUNNING)) {
            mine.stream().filter(o -> o.status == WAITING).min((a, b) -> Long.compare(a.id, b.id)).ifPresent(next -> {
                try {
                    start(next);
                } catch (IOException e) {
                    next.status = FAILED;
                }
            });
        }
    }

    private JsonNode stop(Version v) {
        if (v.status == WAITING) {
            throw new Fail(400, "The version is waiting; delete it instead");
        }
        if (v.status == RUNNING) {
            v.status = KILLED;
            v.processes.forEach(AiService::kill);
        }
        return M.createObjectNode().put("is_success", true);
    }

    private JsonNode waiting(String tenant, String method, String uid) {
        for (Job job : jobs.values()) {
            for (Version v : job.versions) {
                if (job.tenant.equals(tenant) && v.uid != null && v.uid.equals(uid)) {
                    if (method.equals("GET")) {
                        return M.createObjectNode().put("is_success", true).set("jobVersionInfo", json(v));
                    }
                    if (v.status != WAITING) {
                        throw new Fail(400, "The version is not waiting");
                    }
                    job.versions.remove(v);
                    if (job.versions.isEmpty()) {
                        jobs.remove(job.id);
                    }
                    return M.createObjectNode().put("is_success", true);
                }
            }
        }
        throw new Fail(404, "No waiting version " + uid);
    }

    // Complete lines of the log from base_line on, at most "lines" of them; end_line is where the next page starts.
    private JsonNode log(Version v, Map<String, String> query) throws IOException {
        int index = v.logs.indexOf(query.get("log_file"));
        if (index < 0) {
            throw new Fail(404, "No log file " + query.get("log_file"));
        }
        String text = Files.readString(v.logFiles.get(index).toPath(), StandardCharsets.UTF_8);
        List<String> lines = new ArrayList<>(Arrays.asList(text.split("\n", -1)));
        lines.remove(lines.size() - 1);
        if (v.status != RUNNING && !text.endsWith("\n") && !text.isEmpty()) {
            lines.add(text.substring(text.lastIndexOf('\n') + 1));
        }
        String baseLine = query.getOrDefault("base_line", "");
        int base = Math.min(lines.size(), baseLine.isEmpty() ? 0 : Integer.parseInt(baseLine));
        int end = Math.min(lines.size(), base + Integer.parseInt(query.getOrDefault("lines", "500")));
        return M.createObjectNode().put("is_success", true).put("content", String.join("\n", lines.subList(base, end)))
                .put("lines", end - base).put("end_line", end);
    }

    private JsonNode specs(String tenant, boolean roma, String engineId) {
        JsonNode engine = engineId == null ? null : find("engines", "engine_id", Long.parseLong(engineId));
        if (engineId != null && engine == null) {
            throw new Fail(400, "Unknown engine_id " + engineId);
        }
        ObjectNode out = M.createObjectNode().put("is_success", true);
        ArrayNode list = out.putArray("specs");
        for (JsonNode spec : cloud.data.path("specs")) {
            long id = spec.path("spec_id").asLong();
            boolean allowed = engine == null;
            for (JsonNode specId : engine == null ? M.createArrayNode() : engine.path("spec_ids")) {
                allowed |= specId.asLong() == id;
            }
            if (allowed) {
                ObjectNode o = list.addObject().setAll((ObjectNode) spec);
                if (roma) {
                    o.put("waitingJobCount", jobs.values().stream().filter(j -> j.tenant.equals(tenant))
                            .flatMap(j -> j.versions.stream())
                            .filter(v -> v.status == WAITING && v.config.path("spec_id").asLong() == id).count());
                }
            }
        }
        return out;
    }

    // Published only when model/config.json exists under the source location (an OBS address).
    private JsonNode importModel(String tenant, String region, JsonNode body) {
        URI source = URI.create(body.path("source_location").asText());
        String host = String.valueOf(source.getHost());
        if (body.path("model_name").asText().isBlank() || !host.contains(".obs.")) {
            throw new Fail(400, "model_name and an OBS source_location are required");
        }
        File dir = new File(cloud.local(region, "/" + host.substring(0, host.indexOf(".obs.")) + source.getPath()));
        String id = UUID.randomUUID().toString();
        ObjectNode model = ((ObjectNode) body.deepCopy()).put("model_id", id)
                .put("model_status", new File(dir, "model/config.json").isFile() ? "published" : "failed");
        models.put(tenant + " " + id, model);
        return M.createObjectNode().put("model_id", id).put("model_name", model.path("model_name").asText())
                .put("model_version", model.path("model_version").asText());
    }

    // A service deploys for DEPLOY_MILLIS from its request, then runs.
    private JsonNode deploy(String tenant, JsonNode body) {
        if (body.path("service_name").asText().isBlank() || body.path("config").size() == 0) {
            throw new Fail(400, "service_name and config are required");
        }
        for (JsonNode c : body.path("config")) {
            ObjectNode model = models.get(tenant + " " + c.path("model_id").asText());
            if (model == null || !model.path("model_status").asText().equals("published")) {
                throw new Fail(400, "Model " + c.path("model_id").asText() + " is not published");
            }
            if (c.path("specification").asText().isBlank()) {
                throw new Fail(400, "specification is required");
            }
        }
        String id = UUID.randomUUID().toString();
        services.put(tenant + " " + id, ((ObjectNode) body.deepCopy()).put("service_id", id).put("update_time", System.currentTimeMillis()));
        return M.createObjectNode().put("service_id", id);
    }

    synchronized void stopAll() {
        jobs.values().forEach(j -> j.versions.forEach(v -> {
            if (v.status == RUNNING || v.status == WAITING) {
                v.status = KILLED;
                v.processes.forEach(AiService::kill);
            }
        }));
        save();
    }

    private static void kill(Process p) {
        p.descendants().forEach(ProcessHandle::destroy);
        p.destroy();
    }

    private ObjectNode json(Version v) {
        JsonNode engine = find("engines", "engine_id", v.config.path("engine_id").asLong());
        long end = v.ended != 0 ? v.ended : System.currentTimeMillis();
        ObjectNode o = v.config.deepCopy().put("job_id", v.job.id).put("job_name", v.job.name).put("version_id", v.id)
                .put("version_name", v.name).put("status", v.status).put("resource_id", "job" + v.id)
                .put("engine_name", engine.path("engine_name").asText()).put("engine_version", engine.path("engine_version").asText())
                .put("create_time", v.created).put("start_time", v.started).put("duration", v.started == 0 ? 0 : end - v.started);
        return v.uid == null ? o : o.put("version_uid", v.uid);
    }

    private Job job(String tenant, String id) {
        Job job = id.matches("\\d+") ? jobs.get(Long.parseLong(id)) : null;
        if (job == null || !job.tenant.equals(tenant)) {
            throw new Fail(404, "No training job " + id);
        }
        return job;
    }

    private Version version(Job job, String id) {
        return job.versions.stream().filter(v -> String.valueOf(v.id).equals(id)).findFirst()
                .orElseThrow(() -> new Fail(404, "No version " + id + " in job " + job.id));
    }

    private static ObjectNode copy(Map<String, ObjectNode> map, String tenant, String id) {
        ObjectNode o = map.get(tenant + " " + id);
        if (o == null) {
            throw new Fail(404, "No such resource: " + id);
        }
        return o.deepCopy();
    }

    private JsonNode find(String list, String field, long id) {
        for (JsonNode n : cloud.data.path(list)) {
            if (n.path(field).asLong() == id) {
                return n;
            }
        }
        return null;
    }

    private String local(Version v, String key) {
        return cloud.local(v.region, v.config.path(key).asText());
    }

    private static class Job {
        long id;
        String tenant;
        String name;
        long created;
        final List<Version> versions = new ArrayList<>();
    }

    private static class Version {
        transient Job job;
        long id;
        String name;
        String uid;
        String region;
        ObjectNode config;
        volatile int status;
        long created;
        long started;
        long ended;
        final transient List<Process> processes = new ArrayList<>();
        final List<String> logs = new ArrayList<>();
        final List<File> logFiles = new ArrayList<>();
    }
}
