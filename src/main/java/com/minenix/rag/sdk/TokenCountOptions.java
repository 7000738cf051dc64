/*
 * Mutable option set for a token count whose setters return this so calls chain, e.g. new
 * TokenCountOptions().setTimeout(30).setEnvs(map).
 */
package com.minenix.rag.sdk;

import java.util.Map;

/**
 * Token 计算选项
 */
public class TokenCountOptions {
    private String tokenizerPath;
    /**
     * Defaults to 60, while tokenizerPath and envs stay null until set, and no setter checks its
     * argument.
     */
    private int timeout = 60;
    private Map<String, String> envs;

    public String getTokenizerPath() {
        return tokenizerPath;
    }

    public TokenCountOptions setTokenizerPath(String tokenizerPath) {
        this.tokenizerPath = tokenizerPath;
        return this;
    }

    public int getTimeout() {
        return timeout;
    }

    public TokenCountOptions setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public Map<String, String> getEnvs() {
        return envs;
    }

    public TokenCountOptions setEnvs(Map<String, String> envs) {
        this.envs = envs;
        return this;
    }
}
