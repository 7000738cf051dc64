/*
 * Maps five pipeline stage kinds to lowercase string values and back, and fromString resolves a
 * string only by exact, case-sensitive equality with one of those values.
 */
package com.minenix.rag.sdk;

/**
 * 执行阶段类型（链式结构）
 */
public enum StageType {
    /**
     * 预处理阶段
     */
    PROCESSING("processing"),

    /**
     * 检索阶段
     */
    RETRIEVAL("retrieval"),

    /**
     * 筛选阶段
     */
    FILTERING("filtering"),

    /**
     * 分块阶段
     */
    CHUNKING("chunking"),

    /**
     * 生成阶段
     */
    GENERATION("generation");

    private final String value;

    StageType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 从字符串解析枚举值
     */
    public static StageType fromString(String value) {
        // Scans every constant in declaration order, so a null or differently cased input such as
        // "Retrieval" matches nothing and reaches the exception.
        for (StageType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown stage type: " + value);
    }
}
