/*
 * Caches, per region of the current credential, the engines and their specs fetched through
 * APIGService, and turns specs into readable descriptions. init fetches the engine list and groups
 * engines by name. For each kept engine it also fetches specs, which getSpecsByAPI stores in
 * specMap under the engine id. getEngineMap calls init on demand, and getSpecDescription(engineId,
 * specId) reads specMap, so it only finds specs after init has run for that region.
 * getQueueJobCounts skips both caches and queries specs directly.
 */
package com.huawei.service;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.instance.ResponseMessage;
import com.huawei.instance.SingleInstance;
import com.huawei.instance.train.Engine;
import com.huawei.instance.train.Spec;
import com.huawei.util.JsonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ResourceService {

    /**
     *  区域标识
     *  key = region
     *  value =key:engine_name
     *           value:List<Engine>()
     */
    private static Map<String, Map<String, List<Engine>>> engineMap = new HashMap<>();

    /**
     *  区域标识
     *  key = region
     *  value =key:engine_id
     *           value:List<Spec>()
     */
    private static Map<String, Map<Long, List<Spec>>> specMap = new HashMap<>();

    /**
     * Returns early only when the region already holds a non-empty map. A failed or empty fetch
     * stores an empty map, and that empty map makes the next call fetch again.
     */
    public static void init() {

        String region = SingleInstance.getInstance().getCredential().getRegion();

        if (engineMap.containsKey(region) && !engineMap.get(region).isEmpty()) {
            return;
        }

        List<Engine> engineList = getEnginesByAPI();

        if (CollectionUtils.isEmpty(engineList)) {
            // An empty map is stored instead of nothing so that getEngineMap returns a map rather
            // than null for this region.
            engineMap.put(region, new HashMap<>());
            return;
        }

        Map<String, List<Engine>> tmpMap = new HashMap<>();

        for (Engine engine : engineList) {
            String engineName = engine.getEngineName();
            // In isRoma mode, engines named "Kaldi" are skipped before grouping, so they get no
            // map entry and no specs are fetched for them.
            if ("Kaldi".equals(engineName) && SingleInstance.getInstance().getCredential().isRoma()) {
                continue;
            }

            // Engines with the same name share one list, kept in the order the API returned them.
            if (tmpMap.containsKey(engineName)) {
                tmpMap.get(engineName).add(engine);
            } else {
                List<Engine> engines = new ArrayList<>();
                engines.add(engine);
                tmpMap.put(engineName,engines);
            }
            // Makes one spec request per kept engine. getSpecsByAPI also records the list in
            // specMap as a side effect, and later description lookups by id depend on that.
            engine.setSpecList(getSpecsByAPI(engine.getEngineId()));
        }

        // The region's map is replaced only after every spec request for its engines has finished.
        engineMap.put(region,tmpMap);
    }

    /**
     * Returns null on a non-200 code, on is_success false, or when parsing throws. init treats
     * null and an empty list the same way.
     */
    private static List<Engine> getEnginesByAPI() {
        ResponseMessage responseMessage = APIGService.getEngineInfo(SingleInstance.getInstance().getCredential());
        if (responseMessage.getCode() != 200) {
            return null;
        }

        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode json = JsonUtil.readTree(mapper,responseMessage.getMessage());
            boolean isSuccess = json.get("is_success").asBoolean();
            if (!isSuccess) {
                return null;
            }
            // The "engines" node is written back out as JSON text so it can be read again as an
            // ArrayList<Engine>, using the parametric type built below.
            String engines = String.valueOf(json.get("engines"));
            if (StringUtils.isEmpty(engines)) {
                return null;
            }

            JavaType jt = mapper.getTypeFactory().constructParametricType(ArrayList.class,Engine.class);

            return mapper.readValue(engines, jt);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Always stores the result under engineId for the current region, even an empty list from a
     * failed call, replacing any earlier entry for that id.
     */
    private static List<Spec> getSpecsByAPI(long engineId) {
        ResponseMessage responseMessage = APIGService.getSpecInfoByEngine(SingleInstance.getInstance().getCredential(), engineId);

        List<Spec> specList = getSpecListFromResponse(responseMessage);

        setSpecMap(engineId,specList);

        return specList;
    }

    /**
     * Never returns null. A failed call, is_success false, a parse error or an empty array all
     * give an empty list, and every spec that is returned has its description filled in.
     */
    private static List<Spec> getSpecListFromResponse(ResponseMessage responseMessage) {
        List<Spec> specList = new ArrayList<>();

        if (responseMessage.getCode() != 200) {
            return specList;
        }

        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode json = JsonUtil.readTree(mapper,responseMessage.getMessage());
            boolean isSuccess = json.get("is_success").asBoolean();
            if (!isSuccess) {
                return specList;
            }
            String specs = String.valueOf(json.get("specs"));
            if (StringUtils.isEmpty(specs)) {
                return specList;
            }

            JavaType jt = mapper.getTypeFactory().constructParametricType(ArrayList.class,Spec.class);

            specList = mapper.readValue(specs, jt);

            if (CollectionUtils.isEmpty(specList)) {
                return new ArrayList<>();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        // Descriptions are set here so callers such as getQueueJobCounts can use them directly as
        // keys.
        for (Spec spec : specList) {
            spec.setDescription(getSpecDescription(spec));
        }

        return specList;
    }

    /**
     * Only in isRoma mode, maps each spec's description to its waiting-job count. Specs with equal
     * descriptions share one key, and the last one read wins; other modes get an empty map.
     */
    public static Map<String, Integer> getQueueJobCounts() {
        if (SingleInstance.getInstance().getCredential().isRoma()) {
            ResponseMessage responseMessage = APIGService.getSpecInfo(SingleInstance.getInstance().getCredential());
            List<Spec> specList = getSpecListFromResponse(responseMessage);
            Map<String, Integer> queueJobCounts = new HashMap<>();
            for (Spec spec : specList) {
                queueJobCounts.put(spec.getDescription(), spec.getWaitingJobCount());
            }
            return queueJobCounts;
        }

        return new HashMap<>();
    }

    /**
     * Creates the region's inner map on first use, then puts engineId to specList.
     */
    private static void setSpecMap(long engineId, List<Spec> specList) {
        String region = SingleInstance.getInstance().getCredential().getRegion();
        if (specMap.containsKey(region)) {
            specMap.get(region).put(engineId,specList);
        } else {
            Map<Long,List<Spec>> tmp = new HashMap<>();
            tmp.put(engineId,specList);
            specMap.put(region,tmp);
        }
    }

    /**
     * Calls init when the region has no non-empty entry. After init the region always has an
     * entry, so the result is a map that may be empty.
     */
    public static Map<String, List<Engine>> getEngineMap() {
        String region = SingleInstance.getInstance().getCredential().getRegion();
        if (engineMap.isEmpty() || !engineMap.containsKey(region) || engineMap.get(region).isEmpty()) {
            init();
        }
        return engineMap.get(region);
    }

    /**
     * Scans linearly for the first spec with a matching id. An unknown engine or spec gives "".
     */
    public static String getSpecDescription(long engineId, long specId) {

        String region = SingleInstance.getInstance().getCredential().getRegion();
        // specMap is filled only by getSpecsByAPI during init, so a region never initialised has
        // no entry and gives an empty description.
        List<Spec> specList = specMap.getOrDefault(region, new HashMap<>()).get(engineId);

        if (CollectionUtils.isEmpty(specList)) {
            return "";
        }

        for (Spec spec : specList) {
            if (spec.getSpecId() == specId) {
                return getSpecDescription(spec);
            }
        }

        return "";
    }

    /**
     * Uses two layouts chosen by isRoma. For core 8, cpu 64, gpuNum 1 and gpuType X, isRoma gives
     * "8vCPUs | 64GiB | 1*X  <specCode>", and otherwise gives " GPU : 1*X CPU : 8vCPUs 64GiB ". A
     * null spec or a null spec code gives "".
     */
    private static String getSpecDescription(Spec spec) {
        if (spec == null || spec.getSpecCode() == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        if (SingleInstance.getInstance().getCredential().isRoma()) {
            sb.append(spec.getCore()).append("vCPUs | ")
                    .append(spec.getCpu()).append("GiB");
            if (spec.getGpuNum() != 0) {
                sb.append(" | ").append(spec.getGpuNum()).append("*").append(spec.getGpuType());
            }
            sb.append("  ").append(spec.getSpecCode());
        } else {
            if (spec.getGpuNum() != 0) {
                // Spec codes containing "d910" get the NPU label; any other spec with a nonzero
                // count is labelled GPU.
                String type = spec.getSpecCode().contains("d910") ? " NPU : " : " GPU : ";
                sb.append(type).append(spec.getGpuNum()).append("*").append(spec.getGpuType());
            }
            sb.append(" CPU : ").append(spec.getCore()).append("vCPUs ")
                    .append(spec.getCpu()).append("GiB ");
        }

        return sb.toString();
    }

}
