/*
 * Exercises RAGClient end to end against the external command. Most tests write two small
 * documents into a per-test temporary folder and build a client from that folder, a config, one
 * text or a list of texts. They then check the plain answer, raw and parsed streams, JSON and
 * collected responses, version and availability, token counting, input validation and error
 * reporting. Results are compared with fixed strings, so the tests depend on the exact document
 * text. clientOnScript replaces the command with a shell script whose output each test chooses.
 */
package com.minenix.rag.sdk;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * 通过 stubs/ 中的替身工具测试 RAGClient 的每项功能
 */
class RAGClientTest {
    private static final String QUESTION = "Who made Python?";
    /**
     * ANSWER is also the first sentence of b.txt, which is why answers are expected to equal it
     * and contexts to start with it.
     */
    private static final String ANSWER = "Python is a programming language made by Guido.";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * JUnit creates a fresh folder for each test and removes it afterwards, so files written by
     * one test never reach another.
     */
    @TempDir
    Path dir;

    /**
     * Writes two documents into the temporary folder and returns its path.
     */
    private String docs() throws Exception {
        Files.write(dir.resolve("a.md"), "Cats sleep all day.\n\nDogs guard the house.\n".getBytes(StandardCharsets.UTF_8));
        // The text after ANSWER, " Snakes are reptiles." plus the newline, is 22 characters, and
        // countsTokensPerFileOfFolder relies on that number.
        Files.write(dir.resolve("b.txt"), (ANSWER + " Snakes are reptiles.\n").getBytes(StandardCharsets.UTF_8));
        return dir.toString();
    }

    @Test
    void opensClientOnFolder() throws Exception {
        // Builds the client from a RAGConfig, whereas other tests pass the folder string straight
        // to the constructor.
        assertEquals(ANSWER, new RAGClient(new RAGConfig(docs())).query(QUESTION));
    }

    @Test
    void clientFromOneText() throws Exception {
        RAGClient client = RAGClient.fromText("Rust was started at Mozilla.\n\nGo came from Google.");
        // fromText chooses its own folder, exposed by getDocDir, and names the single file
        // document.md.
        assertTrue(Files.exists(Paths.get(client.getDocDir(), "document.md")));
        // Only the second of the two paragraphs mentions Go, and the expected answer is that
        // paragraph alone.
        assertEquals("Go came from Google.", client.query("Where did Go come from?"));
    }

    @Test
    void clientFromSeveralDocumentsInTheirEncodings() throws Exception {
        List<TextDocument> texts = Arrays.asList(
                new TextDocument("The moon orbits the earth.", "moon.md"),
                TextDocument.builder("北京是中国的首都。").filename("city.txt").encoding("GBK").build());
        // The second argument names the output folder, and the GBK document must land as GBK
        // bytes, so the byte comparison fails if it were written as UTF-8.
        RAGClient client = RAGClient.fromTexts(texts, dir.resolve("docs").toString());
        assertArrayEquals("北京是中国的首都。".getBytes(Charset.forName("GBK")),
                Files.readAllBytes(dir.resolve("docs/city.txt")));
        assertEquals("The moon orbits the earth.", client.query("What orbits the earth?"));
    }

    @Test
    void queryPassesConfigAndOptionsToTheTool() throws Exception {
        RAGConfig config = new RAGConfig(docs());
        config.setRagContextWindowLimit(1000);
        // The timeout is in seconds; only the answer is checked, so this test shows that the
        // options are accepted, not how the tool uses them.
        RAGQueryOptions options = new RAGQueryOptions().setModel("small").setTimeout(30)
                .setEnvs(Collections.singletonMap("LANG", "C.UTF-8"));
        assertEquals(ANSWER, new RAGClient(config).query(QUESTION, options));
    }

    @Test
    void streamsRawAnswerLines() throws Exception {
        // try-with-resources closes the stream, and the whole answer is expected as exactly one
        // raw output line.
        try (Stream<String> lines = new RAGClient(docs()).queryStream(QUESTION)) {
            assertEquals(Collections.singletonList(ANSWER), lines.collect(Collectors.toList()));
        }
    }

    @Test
    void answersAsJson() throws Exception {
        // The answer here is the tool's JSON text, so it is parsed again to read the answer and
        // contexts fields.
        RAGResponse response = new RAGClient(docs()).queryWithContexts(QUESTION);
        JsonNode json = MAPPER.readTree(response.getAnswer());
        assertTrue(response.isSuccess());
        assertEquals(ANSWER, json.get("answer").asText());
        assertTrue(json.get("contexts").get(0).asText().startsWith(ANSWER));
    }

    @Test
    void streamsParsedEvents() throws Exception {
        List<Message> messages;
        try (Stream<Message> stream = new RAGClient(docs()).queryStreamMessages(QUESTION)) {
            messages = stream.collect(Collectors.toList());
        }
        // Stage events must arrive in this order, content pieces must join to the full answer, and
        // the last event must be end.
        assertEquals(Arrays.asList(StageType.RETRIEVAL, StageType.FILTERING, StageType.GENERATION),
                messages.stream().filter(Message::isStage).map(Message::getStageType).collect(Collectors.toList()));
        assertEquals(ANSWER, messages.stream().filter(Message::isContent).map(Message::getContent)
                .collect(Collectors.joining()));
        assertTrue(messages.stream().anyMatch(m -> m.isContexts() && m.getContexts().get(0).startsWith(ANSWER)));
        assertTrue(messages.get(messages.size() - 1).isEnd());
    }

    @Test
    void collectsMessagesIntoResponse() throws Exception {
        RAGResponse response = new RAGClient(docs()).queryCollectMessages(QUESTION);
        // The collected answer and contexts must match the streamed ones, and documents must be
        // listed as bare file names with a.md before b.txt.
        assertEquals(ANSWER, response.getAnswer());
        assertTrue(response.getContexts().get(0).startsWith(ANSWER));
        assertEquals(Arrays.asList("a.md", "b.txt"), response.getMetadata().get("documents"));
    }

    @Test
    void readsToolVersion() throws Exception {
        assertTrue(new RAGClient(docs()).getVersion().startsWith("auto-coder.rag"));
    }

    @Test
    void checksToolAvailability() throws Exception {
        assertTrue(new RAGClient(docs()).checkAvailability());
    }

    @Test
    void countsTokensPerFileOfFolder() throws Exception {
        // Called only to write the files; the path comes from dir directly.
        docs();
        TokenCountResult result = RAGClient.countTokens(dir.toString());
        List<TokenCountFileResult> files = result.getFiles();
        assertEquals(2, files.size());
        // Files are reported by full path, a.md first.
        assertEquals(dir.resolve("a.md").toString(), files.get(0).getFile());
        // ANSWER is 47 characters long, so b.txt holds 47 + 22 = 69.
        assertEquals(ANSWER.length() + 22, files.get(1).getCharacters());
        // The totals must equal the per-file sums, for tokens and characters alike.
        assertEquals(files.get(0).getTokens() + files.get(1).getTokens(), result.getTotalTokens());
        assertEquals(files.get(0).getCharacters() + files.get(1).getCharacters(), result.getTotalCharacters());
    }

    @Test
    void refusesInvalidInputBeforeWriting() {
        // Each case must fail with ValidationException: an unknown product mode, a missing folder,
        // whitespace-only text, an empty list, and a list holding one blank document.
        RAGConfig badMode = new RAGConfig(dir.toString());
        badMode.setProductMode("max");
        assertThrows(ValidationException.class, () -> new RAGClient(badMode));
        assertThrows(ValidationException.class, () -> new RAGClient(dir.resolve("missing").toString()));
        assertThrows(ValidationException.class, () -> RAGClient.fromText("  \n"));
        assertThrows(ValidationException.class, () -> RAGClient.fromTexts(Collections.emptyList()));
        Path target = dir.resolve("never");
        assertThrows(ValidationException.class, () -> RAGClient.fromTexts(Arrays.asList(
                new TextDocument("fine", "a.md"), new TextDocument(" ", "b.md")), target.toString()));
        // Although the first document was valid, the target folder must not exist, so all
        // documents have to be checked before any is written.
        assertFalse(Files.exists(target));
    }

    @Test
    void queryOptionsWinOverConfigAndStayUnchanged() throws Exception {
        RAGConfig config = new RAGConfig(docs());
        config.setModel("config-model");
        // The options override the config's model and add agentic and product mode, which the tool
        // echoes back in its JSON metadata.
        RAGQueryOptions options = new RAGQueryOptions().setModel("query-model").setAgentic(true).setProductMode("pro");
        RAGResponse response = new RAGClient(config).queryWithContexts(QUESTION, options);
        JsonNode metadata = MAPPER.readTree(response.getAnswer()).get("metadata");
        assertEquals("query-model", metadata.get("model").asText());
        assertTrue(metadata.get("agentic").asBoolean());
        assertEquals("pro", metadata.get("product_mode").asText());
        // queryWithContexts asks for JSON output, yet the caller's options must still say "text"
        // afterwards, so the client must leave the given object unchanged.
        assertEquals("text", options.getOutputFormat());
    }

    @Test
    void configTuningFlagsReachTheTool() throws Exception {
        RAGConfig config = new RAGConfig(docs());
        config.setDisableAutoWindow(true);
        config.setDisableSegmentReorder(true);
        config.setEnableHybridIndex(true);
        // Relevance 10 keeps only paragraphs that hold every word of the question.
        config.setRagDocFilterRelevance(10);
        // No paragraph contains Amsterdam, so nothing passes the filter and the tool reports that
        // none of the 2 documents matched.
        assertEquals("None of the 2 documents matched the question.",
                new RAGClient(config).query("Who made Python in Amsterdam?"));
    }

    @Test
    void failingToolGivesErrors() throws Exception {
        // A blank question makes the tool exit with code 1 and an error message, which query
        // raises as ExecutionException.
        ExecutionException failed = assertThrows(ExecutionException.class, () -> new RAGClient(docs()).query(" "));
        assertEquals(1, failed.getExitCode());
        assertTrue(failed.getMessage().contains("the question is empty"));
        // queryCollectMessages reports the same failure through getError instead of throwing.
        assertTrue(new RAGClient(docs()).queryCollectMessages(" ").getError().contains("the question is empty"));

        RAGConfig config = new RAGConfig(dir.toString());
        config.setCommandPath(dir.resolve("no-such-tool").toString());
        RAGClient missing = new RAGClient(config);
        // When the command cannot start, query throws a plain RAGException rather than
        // ExecutionException, while the other calls must not throw and instead report "unknown",
        // false or a response with an error.
        RAGException notStarted = assertThrows(RAGException.class, () -> missing.query(QUESTION));
        assertFalse(notStarted instanceof ExecutionException);
        assertEquals("unknown", missing.getVersion());
        assertFalse(missing.checkAvailability());
        assertTrue(missing.queryWithContexts(QUESTION).hasError());
    }

    /**
     * Returns a client whose tool is a shell script that reads the question and then runs the given lines.
     */
    private RAGClient clientOnScript(String lines) throws Exception {
        Path tool = dir.resolve("tool.sh");
        // cat reads and discards the question from stdin, so the client's write completes before
        // the given lines run.
        Files.write(tool, ("#!/bin/sh\ncat > /dev/null\n" + lines).getBytes(StandardCharsets.UTF_8));
        // The script must be executable to act as the command, so the test stops early if the
        // permission cannot be set.
        assertTrue(tool.toFile().setExecutable(true));
        RAGConfig config = new RAGConfig(dir.toString());
        config.setCommandPath(tool.toString());
        return new RAGClient(config);
    }

    @Test
    void messagesSkipBadLinesAndKeepMissingTokensNull() throws Exception {
        // The first line is not JSON and must be skipped, and the stage event carries no tokens
        // field.
        RAGClient client = clientOnScript("echo 'not json'\necho '{\"event\":\"stage\",\"stage\":\"chunking\"}'\n"
                + "echo '{\"event\":\"content\",\"content\":\"hi\"}'\n");
        List<Message> messages = client.queryStreamMessages(QUESTION).collect(Collectors.toList());
        // Only the two JSON events remain.
        assertEquals(2, messages.size());
        assertEquals(StageType.CHUNKING, messages.get(0).getStageType());
        assertNull(messages.get(0).getTokens());
        assertEquals("hi", messages.get(1).getContent());
    }

    @Test
    void toolLoggingMuchToStderrDoesNotBlock() throws Exception {
        String event = "{\"event\":\"content\",\"content\":\"hi\"}";
        // The script writes 300,000 bytes to stderr before its one stdout line. The test fails if
        // any query method runs past 30 seconds, as would happen if stderr were left unread once
        // its pipe filled.
        RAGClient client = clientOnScript("head -c 300000 /dev/zero | tr '\\0' x >&2\necho '" + event + "'\n");
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            assertEquals(event, client.query(QUESTION));
            try (Stream<String> lines = client.queryStream(QUESTION)) {
                assertEquals(Collections.singletonList(event), lines.collect(Collectors.toList()));
            }
            assertEquals("hi", client.queryCollectMessages(QUESTION).getAnswer());
        });
    }

    @Test
    void collectedTokensSumTheEventCounts() throws Exception {
        RAGClient client = new RAGClient(docs());
        // Token counts are summed over all events of one run and compared with the totals of a
        // second, collected run, so the tool must report the same counts each time.
        int input = 0;
        int generated = 0;
        for (Message message : client.queryStreamMessages(QUESTION).collect(Collectors.toList())) {
            if (message.getTokens() != null) {
                input += message.getTokens().getInput();
                generated += message.getTokens().getGenerated();
            }
        }
        Map<?, ?> tokens = (Map<?, ?>) client.queryCollectMessages(QUESTION).getMetadata().get("tokens");
        assertTrue(input > 0 && generated > 0);
        // assertEquals compares a boxed Integer with the map value, so the totals must be stored
        // as Integer, not Long.
        assertEquals(input, tokens.get("input"));
        assertEquals(generated, tokens.get("generated"));
    }

    @Test
    void countingMissingFileOrTokenizerFails() throws Exception {
        // A missing input file makes the count fail with exit code 1.
        ExecutionException failed = assertThrows(ExecutionException.class,
                () -> RAGClient.countTokens(dir.resolve("missing.md").toString()));
        assertEquals(1, failed.getExitCode());
        // The path is joined with a slash, not the platform separator.
        String file = docs() + "/a.md";
        TokenCountOptions options = new TokenCountOptions().setTokenizerPath(dir.resolve("tokenizer.json").toString());
        // A tokenizer path that does not exist must fail with a message saying so.
        failed = assertThrows(ExecutionException.class, () -> RAGClient.countTokens(file, options));
        assertTrue(failed.getMessage().contains("no such tokenizer"));
    }
}
