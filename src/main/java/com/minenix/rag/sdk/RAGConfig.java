/*
 * Holds the settings a RAGClient reads each time it builds a command line, its environment and its
 * timeout, starting from the defaults below. RAGClient keeps a reference to this object, not a
 * copy, so setters called later affect the next query, while the directory and product-mode checks
 * run only once, when the client is constructed.
 */
package com.minenix.rag.sdk;

import java.util.Map;

/**
 * Auto-Coder RAG Java SDK 配置类
 *
 * 用于配置 RAG 客户端的各种参数
 */
public class RAGConfig {
    /**
     * Must name an existing path when a RAGClient is built, or construction throws
     * ValidationException; it is passed as --doc_dir.
     */
    private String docDir;
    /**
     * Becomes the first command element for queries, --version and --help; the static token count
     * ignores it and always runs its fixed command name.
     */
    private String commandPath = "auto-coder.rag";
    private String model = "v3_chat";
    /**
     * An empty string, like null, leaves --model_file off the command; a non-null value in the
     * query options replaces this one.
     */
    private String modelFile = "";
    /**
     * Seconds to wait for the child to exit, used when the query options give no timeout.
     */
    private int timeout = 300;
    /**
     * These four numbers are always passed as text via String.valueOf, so 0.7 becomes the argument
     * "0.7".
     */
    private int ragContextWindowLimit = 56000;
    private double fullTextRatio = 0.7;
    private double segmentRatio = 0.2;
    private double ragDocFilterRelevance = 0.0;
    private boolean agentic = false;
    /**
     * Only "lite" or "pro" pass client validation; they map to --lite or --pro.
     */
    private String productMode = "lite";
    private boolean enableHybridIndex = false;
    private boolean disableAutoWindow = false;
    private boolean disableSegmentReorder = false;
    /**
     * Merged over the JVM environment and the Windows UTF-8 variables, then overridden by
     * per-query envs; null adds nothing.
     */
    private Map<String, String> envs;
    /**
     * Takes effect only on Windows, where it sets the UTF-8 variables and makes the client encode
     * the prompt and decode output as UTF-8 instead of the JVM default charset.
     */
    private boolean windowsUtf8Env = false;

    public RAGConfig(String docDir) {
        this.docDir = docDir;
    }

    public String getDocDir() {
        return docDir;
    }

    public void setDocDir(String docDir) {
        this.docDir = docDir;
    }

    public String getCommandPath() {
        return commandPath;
    }

    public void setCommandPath(String commandPath) {
        this.commandPath = commandPath;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getModelFile() {
        return modelFile;
    }

    public void setModelFile(String modelFile) {
        this.modelFile = modelFile;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getRagContextWindowLimit() {
        return ragContextWindowLimit;
    }

    public void setRagContextWindowLimit(int ragContextWindowLimit) {
        this.ragContextWindowLimit = ragContextWindowLimit;
    }

    public double getFullTextRatio() {
        return fullTextRatio;
    }

    public void setFullTextRatio(double fullTextRatio) {
        this.fullTextRatio = fullTextRatio;
    }

    public double getSegmentRatio() {
        return segmentRatio;
    }

    public void setSegmentRatio(double segmentRatio) {
        this.segmentRatio = segmentRatio;
    }

    public double getRagDocFilterRelevance() {
        return ragDocFilterRelevance;
    }

    public void setRagDocFilterRelevance(double ragDocFilterRelevance) {
        this.ragDocFilterRelevance = ragDocFilterRelevance;
    }

    public boolean isAgentic() {
        return agentic;
    }

    public void setAgentic(boolean agentic) {
        this.agentic = agentic;
    }

    public String getProductMode() {
        return productMode;
    }

    public void setProductMode(String productMode) {
        this.productMode = productMode;
    }

    public boolean isEnableHybridIndex() {
        return enableHybridIndex;
    }

    public void setEnableHybridIndex(boolean enableHybridIndex) {
        this.enableHybridIndex = enableHybridIndex;
    }

    public boolean isDisableAutoWindow() {
        return disableAutoWindow;
    }

    public void setDisableAutoWindow(boolean disableAutoWindow) {
        this.disableAutoWindow = disableAutoWindow;
    }

    public boolean isDisableSegmentReorder() {
        return disableSegmentReorder;
    }

    public void setDisableSegmentReorder(boolean disableSegmentReorder) {
        this.disableSegmentReorder = disableSegmentReorder;
    }

    public Map<String, String> getEnvs() {
        return envs;
    }

    public void setEnvs(Map<String, String> envs) {
        this.envs = envs;
    }

    public boolean isWindowsUtf8Env() {
        return windowsUtf8Env;
    }

    public void setWindowsUtf8Env(boolean windowsUtf8Env) {
        this.windowsUtf8Env = windowsUtf8Env;
    }
}
