/*
 * Immutable holder for document text plus a file name and encoding, built directly or through the
 * fluent Builder; every path ends in the three-argument constructor, so all share the same
 * defaulting of name and encoding.
 */
package com.minenix.rag.sdk;

import java.util.UUID;

/**
 * 文本文档模型
 * <p>
 * 封装文档内容和元数据
 * </p>
 */
public class TextDocument {
    /**
     * 文档内容
     */
    private final String content;

    /**
     * 文件名
     */
    private final String filename;

    /**
     * 编码格式
     */
    private final String encoding;

    /**
     * 构造函数
     *
     * @param content 文档内容
     */
    public TextDocument(String content) {
        // Passing null as the filename makes the constructor generate a name.
        this(content, null, "UTF-8");
    }

    /**
     * 构造函数
     *
     * @param content  文档内容
     * @param filename 文件名
     */
    public TextDocument(String content, String filename) {
        this(content, filename, "UTF-8");
    }

    /**
     * 构造函数
     *
     * @param content  文档内容
     * @param filename 文件名
     * @param encoding 编码格式
     */
    public TextDocument(String content, String filename, String encoding) {
        // Content is stored as given, including null or empty text.
        this.content = content;
        // A null or empty name becomes "doc_" plus the first eight characters of a random UUID
        // plus ".md", e.g. doc_3f2a9c1b.md, so unnamed documents get differing names with high
        // probability.
        this.filename = (filename != null && !filename.isEmpty())
                ? filename
                : "doc_" + UUID.randomUUID().toString().substring(0, 8) + ".md";
        // A null or empty encoding falls back to UTF-8, and any other string is kept without
        // checking that it names a real charset.
        this.encoding = (encoding != null && !encoding.isEmpty())
                ? encoding
                : "UTF-8";
    }

    public String getContent() {
        return content;
    }

    public String getFilename() {
        return filename;
    }

    public String getEncoding() {
        return encoding;
    }

    /**
     * 创建构建器
     *
     * @param content 文档内容
     * @return 构建器实例
     */
    public static Builder builder(String content) {
        return new Builder(content);
    }

    /**
     * 文档构建器
     */
    public static class Builder {
        private final String content;
        private String filename;
        /**
         * Calling encoding(null) on the builder still ends at UTF-8 through the constructor's
         * check.
         */
        private String encoding = "UTF-8";

        public Builder(String content) {
            this.content = content;
        }

        public Builder filename(String filename) {
            this.filename = filename;
            return this;
        }

        public Builder encoding(String encoding) {
            this.encoding = encoding;
            return this;
        }

        public TextDocument build() {
            return new TextDocument(content, filename, encoding);
        }
    }
}
