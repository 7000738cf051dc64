package com.minenix.rag.sdk;

/**
 * RAG 异常
 * <p>
 * 所有查询方法声明的受检异常
 * </p>
 */
public class RAGException extends Exception {

    /**
     * Carries a message only; subclasses such as ExecutionException add detail.
     */
    public RAGException(String message) {
        super(message);
    }
}
