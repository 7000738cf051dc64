/*
 * Carries the outcome of one token count: per-file results, totals for characters and tokens, and
 * the command's raw output. All of these are fixed in the constructor and only read through
 * getters.
 */
package com.minenix.rag.sdk;

import java.util.List;

/**
 * Token 计算结果
 */
public class TokenCountResult {
    /**
     * 每个文件的结果
     */
    private final List<TokenCountFileResult> files;

    /**
     * 总字符数
     */
    private final int totalCharacters;

    /**
     * 总 token 数
     */
    private final int totalTokens;

    /**
     * 命令的原始输出
     */
    private final String rawOutput;

    /**
     * Values are stored as passed, and the totals are not recomputed from files, so the caller
     * must keep them consistent.
     */
    public TokenCountResult(List<TokenCountFileResult> files, int totalCharacters, int totalTokens, String rawOutput) {
        this.files = files;
        this.totalCharacters = totalCharacters;
        this.totalTokens = totalTokens;
        this.rawOutput = rawOutput;
    }

    public List<TokenCountFileResult> getFiles() {
        return files;
    }

    public int getTotalCharacters() {
        return totalCharacters;
    }

    public int getTotalTokens() {
        return totalTokens;
    }

    public String getRawOutput() {
        return rawOutput;
    }
}
