/*
 * Carries the outcome of one query: a success flag, the answer text, retrieved contexts, an error
 * message and free-form metadata. The factories fill either the success fields or the error field.
 */
package com.minenix.rag.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Auto-Coder RAG Java SDK 响应类
 *
 * 表示 RAG 查询的完整响应
 */
public class RAGResponse {
    private boolean success;
    private String answer;
    private List<String> contexts;
    private String error;
    /**
     * Responses collected from message streams include a "tokens" entry holding the summed input
     * and generated counts.
     */
    private Map<String, Object> metadata;

    public RAGResponse(boolean success, String answer, List<String> contexts, String error) {
        this(success, answer, contexts, error, null);
    }

    /**
     * Null contexts or metadata are replaced with new empty collections, so their getters never
     * return null.
     */
    public RAGResponse(boolean success, String answer, List<String> contexts, String error, Map<String, Object> metadata) {
        this.success = success;
        this.answer = answer;
        this.contexts = contexts != null ? contexts : new ArrayList<>();
        this.error = error;
        this.metadata = metadata != null ? metadata : new HashMap<>();
    }

    /**
     * 创建成功的响应
     */
    public static RAGResponse successResponse(String answer, List<String> contexts) {
        return new RAGResponse(true, answer, contexts, null, null);
    }

    /**
     * 创建带元数据的成功响应
     */
    public static RAGResponse successResponse(String answer, List<String> contexts, Map<String, Object> metadata) {
        return new RAGResponse(true, answer, contexts, null, metadata);
    }

    /**
     * 创建错误响应
     */
    public static RAGResponse errorResponse(String error) {
        // Answer is "" and contexts empty rather than null, so callers can read them without
        // checking the flag first.
        return new RAGResponse(false, "", new ArrayList<>(), error);
    }

    /**
     * 检查是否包含错误
     */
    public boolean hasError() {
        // True when the flag is false or any error text is set, so a response built with success
        // true and an error message still counts as failed.
        return !success || (error != null);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getAnswer() {
        return answer;
    }

    public List<String> getContexts() {
        return contexts;
    }

    public String getError() {
        return error;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }
}
