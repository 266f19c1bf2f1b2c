/*
 * Describes a real-time model deployment request and renders it as JSON. The constructor builds a
 * DeployConfig from the model id, specification, count and environment string, and adds a
 * DeploySchedule only when a duration is given. toJSON then reads both through Jackson nodes to
 * produce the request body.
 */
package com.huawei.instance;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;

public class ModelDeploymentObj {
    private String service_name;
    private String infer_type;
    private DeployConfig config;
    private DeploySchedule schedule = null;

    public ModelDeploymentObj(String modelID, String spec, int count, String duration, String name, String env){
        this.service_name = name;
        this.infer_type = "real-time";
        this.config = new DeployConfig(modelID,spec, count, env);
        // duration must be non-null. An empty string means no schedule, so toJSON leaves out the
        // schedule key.
        if (!duration.equals("")){
            this.schedule = new DeploySchedule(duration);
        }
    }

    /**
     * Example: name "svc", model "m1", spec "s", count 1, duration "2" and env "" produce
     * {"service_name":"svc","infer_type":"real-time","config":[{"model_id":"m1","instance_count":1,"weight":100,"specification":"s"}],"schedule":[{"type":"stop","time_unit":"HOURS","duration":"2"}]}.
     */
    public String toJSON(){
        String ret = "";
        try{
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode rootNode = mapper.createObjectNode();
            rootNode.put("service_name", this.service_name);
            rootNode.put("infer_type", this.infer_type);

            //config
            ArrayNode arrayConfig =mapper.createArrayNode();
            // config is written as an array that holds this single object.
            ObjectNode conNode = mapper.createObjectNode();
            conNode.put("model_id", this.config.getModel_id());
            conNode.put("instance_count", this.config.getInstance_count());
            conNode.put("weight", this.config.getWeight());
            conNode.put("specification", this.config.getSpecification());
            arrayConfig.add(conNode);
            if(this.config.getEnv() != null){
                ObjectNode envNode = mapper.createObjectNode();
                for(Map.Entry<String, String> envEntry : this.config.getEnv().entrySet()){
                    envNode.put(envEntry.getKey(),envEntry.getValue());
                }
                // envs is added to conNode after conNode has joined the array, and it still
                // appears in the output because the array holds that same node.
                conNode.put("envs",envNode);
            }
            rootNode.put("config", arrayConfig);
            //schedule
            if(this.schedule != null){
                ArrayNode arraySche =mapper.createArrayNode();
                ObjectNode sheNode = mapper.createObjectNode();
                sheNode.put("type", this.schedule.getType());
                sheNode.put("time_unit", this.schedule.getTime_unit());
                sheNode.put("duration", this.schedule.getDuration());
                arraySche.add(sheNode);
                rootNode.put("schedule", arraySche);
            }

            ret = mapper.writeValueAsString(rootNode);
        }catch (JsonProcessingException ex){

        }
        // When serialization throws JsonProcessingException, the initial empty string is returned
        // instead of JSON.
        return ret;
    }
}
