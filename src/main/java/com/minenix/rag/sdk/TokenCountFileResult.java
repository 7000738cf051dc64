/*
 * Mutable per-file record that pairs a file identifier with its character and token counts; it has
 * a no-argument constructor and setters so it can be filled field by field, and a toString that
 * prints all three fields.
 */
package com.minenix.rag.sdk;

/**
 * 单个文件的 token 计算结果
 */
public class TokenCountFileResult {
    private String file;
    /**
     * Both counts are zero when the no-argument constructor is used and no setter is called.
     */
    private int characters;
    private int tokens;

    public TokenCountFileResult() {
    }

    public TokenCountFileResult(String file, int characters, int tokens) {
        this.file = file;
        this.characters = characters;
        this.tokens = tokens;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public int getCharacters() {
        return characters;
    }

    public void setCharacters(int characters) {
        this.characters = characters;
    }

    public int getTokens() {
        return tokens;
    }

    public void setTokens(int tokens) {
        this.tokens = tokens;
    }

    @Override
    public String toString() {
        return "TokenCountFileResult{" +
                "file='" + file + '\'' +
                ", characters=" + characters +
                ", tokens=" + tokens +
                '}';
    }
}
