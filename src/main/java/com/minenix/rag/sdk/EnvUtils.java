package com.minenix.rag.sdk;

/**
 * 环境工具类
 */
public final class EnvUtils {

    private EnvUtils() {
    }

    /**
     * 检查 JVM 是否运行在 Windows 上
     */
    public static boolean isWindows() {
        // The empty default turns a missing os.name into false instead of a null error.
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }
}
