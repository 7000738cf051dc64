package com.minenix.rag.sdk;

/**
 * Token 信息
 * <p>
 * 记录输入和生成的 token 数量
 * </p>
 */
public class TokenInfo {
    /**
     * 输入 token 数量
     */
    private int input = 0;

    /**
     * 生成 token 数量
     */
    private int generated = 0;

    /**
     * Both counts start at zero, so an empty TokenInfo reports no tokens.
     */
    public TokenInfo() {
    }

    /**
     * No range check; negative counts are stored as given.
     */
    public TokenInfo(int input, int generated) {
        this.input = input;
        this.generated = generated;
    }

    public int getInput() {
        return input;
    }

    public void setInput(int input) {
        this.input = input;
    }

    public int getGenerated() {
        return generated;
    }

    public void setGenerated(int generated) {
        this.generated = generated;
    }
}
