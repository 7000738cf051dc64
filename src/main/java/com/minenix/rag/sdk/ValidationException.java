/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.minenix.rag.sdk;

/**
 * 验证异常
 */
public class ValidationException extends RuntimeException {

    public ValidationException(String message) {
        super(message);
    }
}
