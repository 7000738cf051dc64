/*
 * Checked exception that records the failed command's exit code; the message-only constructor
 * stores -1.
 */
package com.minenix.rag.sdk;

/**
 * 执行异常
 * <p>
 * 命令超时或以非零退出码结束时抛出
 * </p>
 */
public class ExecutionException extends RAGException {
    /**
     * 退出码，超时时为 -1
     */
    private final int exitCode;

    public ExecutionException(String message) {
        this(message, -1);
    }

    public ExecutionException(String message, int exitCode) {
        super(message);
        this.exitCode = exitCode;
    }

    public int getExitCode() {
        return exitCode;
    }
}
