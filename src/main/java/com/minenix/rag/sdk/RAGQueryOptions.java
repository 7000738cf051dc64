/*
 * Holds the settings that one query may override, using wrapper types so that each field can stay
 * unset. Every setter returns this, so calls chain, as in new
 * RAGQueryOptions().setModel("small").setTimeout(30). A new object starts with only outputFormat
 * set, to "text". The copy constructor copies field by field, so changing a field on the copy
 * leaves the original's fields as they were.
 */
package com.minenix.rag.sdk;

import java.util.Map;

/**
 * 单次查询选项
 * <p>
 * 为 null 的字段表示使用 RAGConfig 中的值
 * </p>
 */
public class RAGQueryOptions {
    private String model;
    private String modelFile;
    private Boolean agentic;
    private String productMode;
    /**
     * In seconds.
     */
    private Integer timeout;
    private Map<String, String> envs;
    /**
     * Never null: "text", "json" or "stream-json".
     */
    private String outputFormat = "text";

    /**
     * Every field except outputFormat stays null, so a fresh object overrides nothing.
     */
    public RAGQueryOptions() {
    }

    /**
     * 复制构造函数
     *
     * @param other 要复制的选项
     */
    public RAGQueryOptions(RAGQueryOptions other) {
        this.model = other.model;
        this.modelFile = other.modelFile;
        this.agentic = other.agentic;
        this.productMode = other.productMode;
        this.timeout = other.timeout;
        // Only the map reference is copied, so both objects share one map and a change to its
        // entries shows in both.
        this.envs = other.envs;
        this.outputFormat = other.outputFormat;
    }

    public String getModel() {
        return model;
    }

    public RAGQueryOptions setModel(String model) {
        this.model = model;
        return this;
    }

    public String getModelFile() {
        return modelFile;
    }

    public RAGQueryOptions setModelFile(String modelFile) {
        this.modelFile = modelFile;
        return this;
    }

    public Boolean getAgentic() {
        return agentic;
    }

    /**
     * Boolean rather than boolean keeps three states: true, false, or null for not set.
     */
    public RAGQueryOptions setAgentic(Boolean agentic) {
        this.agentic = agentic;
        return this;
    }

    public String getProductMode() {
        return productMode;
    }

    public RAGQueryOptions setProductMode(String productMode) {
        this.productMode = productMode;
        return this;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public RAGQueryOptions setTimeout(Integer timeout) {
        this.timeout = timeout;
        return this;
    }

    public Map<String, String> getEnvs() {
        return envs;
    }

    public RAGQueryOptions setEnvs(Map<String, String> envs) {
        this.envs = envs;
        return this;
    }

    public String getOutputFormat() {
        return outputFormat;
    }

    public RAGQueryOptions setOutputFormat(String outputFormat) {
        this.outputFormat = outputFormat;
        return this;
    }
}
