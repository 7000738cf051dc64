package com.minenix.rag.sdk;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * 流式事件消息
 * <p>
 * auto-coder.rag 的 stream-json 输出中每行一个 JSON 对象，格式如下：
 * </p>
 * <pre>
 * {"event":"start"}
 * {"event":"stage","stage":"retrieval","message":"...","tokens":{"input":120,"generated":0}}
 * {"event":"contexts","contexts":["...","..."]}
 * {"event":"content","content":"a piece of the answer "}
 * {"event":"end","metadata":{...}}
 * </pre>
 * <p>
 * tokens 字段可选，可出现在任何事件中。
 * </p>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class Message {
    /**
     * Jackson binds the private fields directly and ignores getters, so the isX() methods never
     * become JSON properties and unknown keys are dropped. One mapper serves every line.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * 事件类型：start、stage、contexts、content 或 end
     */
    private String event;
    private String stage;
    private String content;
    private List<String> contexts;
    private Map<String, Object> metadata;
    private TokenInfo tokens;

    /**
     * 从一行 JSON 解析消息
     *
     * @param line stream-json 输出的一行
     * @return 消息
     * @throws IOException 当该行不是事件 JSON 时
     */
    public static Message fromJson(String line) throws IOException {
        // Malformed JSON throws a JsonProcessingException, which is an IOException, so callers
        // handle every bad line through one exception type.
        Message message = MAPPER.readValue(line, Message.class);
        // A JSON null or an object without "event" is not a stream event.
        if (message == null || message.event == null) {
            throw new IOException("Not a stream event: " + line);
        }
        return message;
    }

    public boolean isStage() {
        return "stage".equals(event);
    }

    /**
     * 阶段类型，非 stage 事件返回 null
     */
    public StageType getStageType() {
        // Only stage events map to a StageType. Other events get null even when they carry a stage
        // field.
        return isStage() ? StageType.fromString(stage) : null;
    }

    public boolean isContent() {
        return "content".equals(event);
    }

    public String getContent() {
        return content;
    }

    public boolean isContexts() {
        return "contexts".equals(event);
    }

    public List<String> getContexts() {
        return contexts;
    }

    public boolean isEnd() {
        return "end".equals(event);
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    /**
     * Token 信息，事件不带 tokens 时为 null
     */
    public TokenInfo getTokens() {
        return tokens;
    }
}
