package com.minenix.rag.sdk;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Auto-Coder RAG Java SDK 客户端
 *
 * 提供与 auto-coder.rag 集成的高级 API
 */
public class RAGClient {
    /**
     * Checked only once, when the client is built. RAGConfig has setters, so later changes to this
     * object are not rechecked.
     */
    private final RAGConfig config;

    /**
     * 使用默认配置创建 RAG 客户端
     *
     * @param docDir 文档目录路径
     */
    public RAGClient(String docDir) {
        // Uses the RAGConfig defaults. The directory must already exist, or the constructor
        // throws.
        this(new RAGConfig(docDir));
    }

    /**
     * 使用自定义配置创建 RAG 客户端
     *
     * @param config RAG 配置对象
     */
    public RAGClient(RAGConfig config) {
        this.config = config;
        // validateConfig declares no checked exception, so ValidationException is unchecked here.
        // A bad config therefore stops construction without a throws clause.
        validateConfig();
    }

    /**
     * 获取文档目录
     */
    public String getDocDir() {
        return config.getDocDir();
    }

    /**
     * 从纯文本字符串创建 RAG 客户端
     *
     * 将文本字符串保存为文件并创建客户端。
     *
     * @param text 文本内容
     * @return RAG 客户端实例
     * @throws RAGException 当创建失败时
     */
    public static RAGClient fromText(String text) throws RAGException {
        // The text is written as document.md in a new temporary directory.
        return fromText(text, "document.md", null);
    }

    /**
     * 从纯文本字符串创建 RAG 客户端
     *
     * @param text 文本内容
     * @param filename 文件名
     * @return RAG 客户端实例
     * @throws RAGException 当创建失败时
     */
    public static RAGClient fromText(String text, String filename) throws RAGException {
        return fromText(text, filename, null);
    }

    /**
     * 从纯文本字符串创建 RAG 客户端
     *
     * @param text 文本内容
     * @param filename 文件名
     * @param tempDir 临时目录路径
     * @return RAG 客户端实例
     * @throws RAGException 当创建失败时
     */
    public static RAGClient fromText(String text, String filename, String tempDir) throws RAGException {
        // Text that is only whitespace counts as empty and is rejected before anything is written
        // to disk.
        if (text == null || text.trim().isEmpty()) {
            throw new ValidationException("Text content cannot be empty");
        }

        if (filename == null || filename.isEmpty()) {
            filename = "document.md";
        }

        try {
            Path tempDirPath;
            if (tempDir == null || tempDir.isEmpty()) {
                // Each call makes a fresh directory. It becomes the client's doc dir, so it must
                // stay in place while the client is used.
                tempDirPath = Files.createTempDirectory("rag_text_");
            } else {
                tempDirPath = Paths.get(tempDir);
                // An existing directory is accepted as is. A file with the same name inside it is
                // overwritten, because FileOutputStream truncates.
                Files.createDirectories(tempDirPath);
            }

            // Subdirectories named in filename are not created. Such a name fails when the file is
            // opened, and the error is wrapped in RAGException.
            Path textFile = tempDirPath.resolve(filename);
            // Always UTF-8, whatever the platform default is. fromTexts uses each document's own
            // encoding instead.
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(textFile.toFile()), "UTF-8")) {
                writer.write(text);
            }

            return new RAGClient(tempDirPath.toString());
        } catch (Exception e) {
            // RAGException subtypes pass through unchanged. Any other exception is rewrapped,
            // keeping only its message and not the cause.
            if (e instanceof RAGException) {
                throw (RAGException) e;
            }
            throw new RAGException("Failed to create client from text: " + e.getMessage());
        }
    }

    /**
     * 从多个带文件名的文本文档创建 RAG 客户端
     *
     * @param texts 文档对象列表
     * @return RAG 客户端实例
     * @throws RAGException 当创建失败时
     */
    public static RAGClient fromTexts(List<TextDocument> texts) throws RAGException {
        return fromTexts(texts, null);
    }

    /**
     * 从多个带文件名的文本文档创建 RAG 客户端
     *
     * @param texts 文档对象列表
     * @param tempDir 临时目录路径
     * @return RAG 客户端实例
     * @throws RAGException 当创建失败时
     */
    public static RAGClient fromTexts(List<TextDocument> texts, String tempDir) throws RAGException {
        if (texts == null || texts.isEmpty()) {
            throw new ValidationException("At least one document is required");
        }

        // Every document is checked before the directory is created, so one empty document means
        // nothing is written.
        for (TextDocument doc : texts) {
            if (doc.getContent() == null || doc.getContent().trim().isEmpty()) {
                throw new ValidationException("Document '" + doc.getFilename() + "' content cannot be empty");
            }
        }

        try {
            Path tempDirPath;
            if (tempDir == null || tempDir.isEmpty()) {
                tempDirPath = Files.createTempDirectory("rag_texts_");
            } else {
                tempDirPath = Paths.get(tempDir);
                Files.createDirectories(tempDirPath);
            }

            // Files are written in list order. A repeated filename overwrites the earlier content,
            // so only the last one survives.
            for (TextDocument doc : texts) {
                Path textFile = tempDirPath.resolve(doc.getFilename());
                // An unknown encoding name fails on that document. Files written before it stay on
                // disk.
                try (Writer writer = new OutputStreamWriter(new FileOutputStream(textFile.toFile()), doc.getEncoding())) {
                    writer.write(doc.getContent());
                }
            }

            return new RAGClient(tempDirPath.toString());
        } catch (Exception e) {
            if (e instanceof RAGException) {
                throw (RAGException) e;
            }
            throw new RAGException("Failed to create client from texts: " + e.getMessage());
        }
    }

    /**
     * 验证配置
     */
    private void validateConfig() {
        File docDirFile = new File(config.getDocDir());
        if (!docDirFile.exists()) {
            throw new ValidationException("文档目录不存在: " + config.getDocDir());
        }

        String productMode = config.getProductMode();
        if (!productMode.equals("lite") && !productMode.equals("pro")) {
            throw new ValidationException("不支持的产品模式: " + config.getProductMode());
        }
    }

    /**
     * 构建环境变量
     */
    private Map<String, String> buildEnv(RAGQueryOptions options) {
        // Order matters, because each later putAll wins. The order is: parent environment, then
        // the Windows UTF-8 defaults, then config envs, then per-query envs. So a user can
        // override any Windows value.
        Map<String, String> env = new HashMap<>(System.getenv());

        // Applies only when the flag is set and the JVM runs on Windows.
        if (config.isWindowsUtf8Env() && EnvUtils.isWindows()) {
            env.put("PYTHONIOENCODING", "utf-8");
            env.put("LANG", "zh_CN.UTF-8");
            env.put("LC_ALL", "zh_CN.UTF-8");
            env.put("CHCP", "65001");
        }

        if (config.getEnvs() != null) {
            env.putAll(config.getEnvs());
        }

        if (options != null && options.getEnvs() != null) {
            env.putAll(options.getEnvs());
        }

        return env;
    }

    /**
     * 与子进程交换文本时使用的字符集
     */
    private Charset ioCharset() {
        // With the Windows UTF-8 variables set by buildEnv, the child reads and writes UTF-8;
        // otherwise it follows the same locale as the JVM.
        return config.isWindowsUtf8Env() && EnvUtils.isWindows()
               ? StandardCharsets.UTF_8
               : Charset.defaultCharset();
    }

    /**
     * 在后台线程中读完子进程的一个输出流，以免子进程写满管道而阻塞
     */
    private static Future<String> readAsync(InputStream stream, Charset charset) {
        FutureTask<String> task = new FutureTask<>(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, charset))) {
                return reader.lines().collect(Collectors.joining("\n"));
            }
        });
        Thread thread = new Thread(task, "rag-process-reader");
        // A daemon thread never keeps the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return task;
    }

    /**
     * 返回子进程标准输出的行流
     *
     * 读完最后一行后等待进程结束，超时或退出码非零时流以异常结束；关闭流时释放进程。
     */
    private static Stream<String> processLines(Process process, Charset charset, int timeout) {
        Future<String> errors = readAsync(process.getErrorStream(), charset);
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), charset));
        // The second part is evaluated only when stdout has ended, so the exit is checked after
        // the last line.
        Stream<String> exit = Stream.of(process).flatMap(ended -> awaitExit(ended, errors, timeout));
        return Stream.concat(reader.lines(), exit)
            .onClose(() -> release(process, reader));
    }

    /**
     * 等待流式查询的子进程结束，超时或退出码非零时抛出非受检异常
     */
    private static Stream<String> awaitExit(Process process, Future<String> errors, int timeout) {
        try {
            if (!process.waitFor(timeout, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new ExecutionException("查询执行超时");
            }
            if (process.exitValue() != 0) {
                String error = errors.get();
                throw new ExecutionException(
                    error.isEmpty() ? "命令执行失败，退出码: " + process.exitValue() : error,
                    process.exitValue()
                );
            }
            return Stream.empty();
        } catch (Exception e) {
            // Stream operations cannot throw checked exceptions, so the cause keeps the exit code.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * 关闭流时释放子进程：结束仍在运行的进程并关闭其输出
     */
    private static void release(Process process, BufferedReader reader) {
        process.destroy();
        try {
            reader.close();
        } catch (IOException e) {
            // The pipe is gone already, so there is nothing left to release.
        }
    }

    /**
     * 执行 RAG 查询并返回响应
     *
     * @param question 自然语言查询问题
     * @return 基于指定文档的 LLM 响应
     * @throws RAGException 当执行失败时
     */
    public String query(String question) throws RAGException {
        return query(question, new RAGQueryOptions());
    }

    /**
     * 执行 RAG 查询并返回响应
     *
     * @param question 自然语言查询问题
     * @param options 查询选项
     * @return 基于指定文档的 LLM 响应
     * @throws RAGException 当执行失败时
     */
    public String query(String question, RAGQueryOptions options) throws RAGException {
        // options must not be null, because it is dereferenced here and in buildCommand.
        List<String> cmd = buildCommand(options);
        // Timeout is in seconds. A per-query value wins over the config value.
        int timeout = options.getTimeout() != null ? options.getTimeout() : config.getTimeout();

        try {
            ProcessBuilder pb = new ProcessBuilder(cmd);
            pb.environment().putAll(buildEnv(options));

            Process process = pb.start();
            // Stderr is drained on its own thread, so a child that logs a lot cannot block on a
            // full pipe while stdout is read.
            Future<String> errors = readAsync(process.getErrorStream(), ioCharset());

            // 写入 prompt
            OutputStream stdin = process.getOutputStream();
            // Encoded in the charset the child uses (see ioCharset). Closing stdin gives the child
            // end-of-input, which marks the end of the prompt.
            stdin.write(question.getBytes(ioCharset()));
            stdin.close();

            // 读取输出
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), ioCharset()));
            // Stdout is read to the end before waitFor, so the child cannot block on a full stdout
            // pipe. As a result the timeout only limits the time after stdout has closed.
            String output = reader.lines().collect(Collectors.joining("\n"));

            // 等待完成
            boolean finished = process.waitFor(timeout, TimeUnit.SECONDS);
            if (!finished) {
                // The process is killed before throwing, so no child outlives a timed-out query.
                process.destroyForcibly();
                throw new ExecutionException("查询执行超时");
            }

            if (process.exitValue() != 0) {
                // The drained stderr text is the error message; if it is empty, the exit code is
                // used instead.
                String error = errors.get();
                throw new ExecutionException(
                    error.isEmpty() ? "命令执行失败，退出码: " + process.exitValue() : error,
                    process.exitValue()
                );
            }

            // Leading and trailing whitespace, including the final newline, is removed from the
            // answer.
            return output.trim();
        } catch (Exception e) {
            if (e instanceof RAGException) {
                throw (RAGException) e;
            }
            throw new RAGException("执行查询时发生错误: " + e.getMessage());
        }
    }

    /**
     * 流式执行 RAG 查询并返回响应流
     *
     * @param question 自然语言查询问题
     * @return 响应流
     * @throws RAGException 当执行失败时
     */
    public Stream<String> queryStream(String question) throws RAGException {
        return queryStream(question, new RAGQueryOptions());
    }

    /**
     * 流式执行 RAG 查询并返回响应流
     *
     * @param question 自然语言查询问题
     * @param options 查询选项
     * @return 响应流
     * @throws RAGException 当执行失败时
     */
    public Stream<String> queryStream(String question, RAGQueryOptions options) throws RAGException {
        List<String> cmd = buildCommand(options);
        int timeout = options.getTimeout() != null ? options.getTimeout() : config.getTimeout();

        try {
            ProcessBuilder pb = new ProcessBuilder(cmd);
            pb.environment().putAll(buildEnv(options));

            Process process = pb.start();

            // 写入 prompt
            OutputStream stdin = process.getOutputStream();
            stdin.write(question.getBytes(ioCharset()));
            stdin.close();

            // 返回输出流
            // The stream is lazy and tied to the live process. After the last line the exit code
            // and timeout are checked, and the caller should consume or close the stream.
            return processLines(process, ioCharset(), timeout);
        } catch (Exception e) {
            throw new RAGException("流式查询时发生错误: " + e.getMessage());
        }
    }

    /**
     * 执行 RAG 查询并返回带上下文的完整响应
     *
     * @param question 自然语言查询问题
     * @return 包含响应和元数据的 RAGResponse
     * @throws RAGException 当执行失败时
     */
    public RAGResponse queryWithContexts(String question) throws RAGException {
        return queryWithContexts(question, new RAGQueryOptions());
    }

    /**
     * 执行 RAG 查询并返回带上下文的完整响应
     *
     * @param question 自然语言查询问题
     * @param options 查询选项
     * @return 包含响应和元数据的 RAGResponse
     * @throws RAGException 当执行失败时
     */
    public RAGResponse queryWithContexts(String question, RAGQueryOptions options) throws RAGException {
        // The json format is set on a new options object built from options, not on the caller's
        // object.
        RAGQueryOptions jsonOptions = new RAGQueryOptions(options);
        jsonOptions.setOutputFormat("json");

        try {
            // The answer is the raw JSON text, not parsed. Any failure becomes an error response,
            // so this method does not throw.
            String result = query(question, jsonOptions);
            // 注意：contexts 目前返回空列表
            return RAGResponse.successResponse(result, new ArrayList<>());
        } catch (Exception e) {
            return RAGResponse.errorResponse(e.getMessage());
        }
    }

    /**
     * 构建 auto-coder.rag 命令
     */
    private List<String> buildCommand(RAGQueryOptions options) {
        List<String> cmd = new ArrayList<>();
        // Fixed arguments come first. In the options checks below, a null field means "use the
        // config value".
        cmd.add(config.getCommandPath());
        cmd.add("run");
        cmd.add("--doc_dir");
        cmd.add(config.getDocDir());

        // Model
        String model = options.getModel() != null ? options.getModel() : config.getModel();
        // An empty model string from options is still chosen over the config value. The --model
        // flag is then left out; the code does not fall back to the config.
        if (model != null && !model.isEmpty()) {
            cmd.add("--model");
            cmd.add(model);
        }

        // Model file
        String modelFile = options.getModelFile() != null ? options.getModelFile() : config.getModelFile();
        if (modelFile != null && !modelFile.isEmpty()) {
            cmd.add("--model_file");
            cmd.add(modelFile);
        }

        // Output format
        cmd.add("--output_format");
        // The format is always passed and must be non-null. ProcessBuilder.start throws
        // NullPointerException if any argument is null.
        cmd.add(options.getOutputFormat());

        // Agentic mode
        boolean agentic = options.getAgentic() != null
                        ? options.getAgentic()
                        : config.isAgentic();
        if (agentic) {
            cmd.add("--agentic");
        }

        // Product mode
        String productMode = options.getProductMode() != null
                           ? options.getProductMode()
                           : config.getProductMode();
        // Only "pro" and "lite" add a flag. validateConfig limits the config value to these two,
        // so other values can only come from options, and they add no flag.
        if ("pro".equals(productMode)) {
            cmd.add("--pro");
        } else if ("lite".equals(productMode)) {
            cmd.add("--lite");
        }

        // 可选参数
        cmd.add("--rag_context_window_limit");
        // The tuning values come only from config and are always passed. For example, the defaults
        // give "56000", "0.7", "0.2" and "0.0".
        cmd.add(String.valueOf(config.getRagContextWindowLimit()));

        cmd.add("--full_text_ratio");
        cmd.add(String.valueOf(config.getFullTextRatio()));

        cmd.add("--segment_ratio");
        cmd.add(String.valueOf(config.getSegmentRatio()));

        cmd.add("--rag_doc_filter_relevance");
        cmd.add(String.valueOf(config.getRagDocFilterRelevance()));

        if (config.isEnableHybridIndex()) {
            cmd.add("--enable_hybrid_index");
        }
        if (config.isDisableAutoWindow()) {
            cmd.add("--disable_auto_window");
        }
        if (config.isDisableSegmentReorder()) {
            cmd.add("--disable_segment_reorder");
        }

        return cmd;
    }

    /**
     * 流式执行 RAG 查询并返回解析后的消息流
     *
     * 支持完整的流事件协议，包括：
     * - content: LLM 响应内容的增量片段
     * - contexts: 检索到的文档上下文
     * - tokens: Token 使用统计
     * - end: 流结束事件，包含元数据
     *
     * @param question 自然语言查询问题
     * @return 解析后的消息流
     * @throws RAGException 当执行失败时
     */
    public Stream<Message> queryStreamMessages(String question) throws RAGException {
        return queryStreamMessages(question, new RAGQueryOptions());
    }

    /**
     * 流式执行 RAG 查询并返回解析后的消息流
     *
     * 支持完整的流事件协议，包括：
     * - content: LLM 响应内容的增量片段
     * - contexts: 检索到的文档上下文
     * - tokens: Token 使用统计
     * - end: 流结束事件，包含元数据
     *
     * @param question 自然语言查询问题
     * @param options 查询选项
     * @return 解析后的消息流
     * @throws RAGException 当执行失败时
     */
    public Stream<Message> queryStreamMessages(String question, RAGQueryOptions options) throws RAGException {
        // 强制使用 stream-json 输出格式以获取完整事件
        RAGQueryOptions streamOptions = new RAGQueryOptions(options);
        // Forcing stream-json makes each stdout line one JSON event for Message.fromJson.
        streamOptions.setOutputFormat("stream-json");

        List<String> cmd = buildCommand(streamOptions);
        int timeout = options.getTimeout() != null ? options.getTimeout() : config.getTimeout();

        try {
            ProcessBuilder pb = new ProcessBuilder(cmd);
            pb.environment().putAll(buildEnv(streamOptions));

            Process process = pb.start();

            // 写入 prompt
            OutputStream stdin = process.getOutputStream();
            stdin.write(question.getBytes(ioCharset()));
            stdin.close();

            // 逐行解析 JSON 事件
            return processLines(process, ioCharset(), timeout)
                .filter(line -> !line.trim().isEmpty())
                .map(line -> {
                    try {
                        return Message.fromJson(line);
                    } catch (Exception e) {
                        // 解析失败时跳过
                        return null;
                    }
                })
                .filter(message -> message != null);
        } catch (Exception e) {
            throw new RAGException("流式查询时发生错误: " + e.getMessage());
        }
    }

    /**
     * 收集消息流并返回完整的响应
     *
     * 此方法内部使用 queryStreamMessages 来获取流式事件，
     * 然后将它们收集起来返回包含完整信息的 RAGResponse。
     *
     * @param question 自然语言查询问题
     * @return 包含响应和上下文的完整 RAGResponse
     * @throws RAGException 当执行失败时
     */
    public RAGResponse queryCollectMessages(String question) throws RAGException {
        return queryCollectMessages(question, new RAGQueryOptions());
    }

    /**
     * 收集消息流并返回完整的响应
     *
     * 此方法内部使用 queryStreamMessages 来获取流式事件，
     * 然后将它们收集起来返回包含完整信息的 RAGResponse。
     *
     * @param question 自然语言查询问题
     * @param options 查询选项
     * @return 包含响应和上下文的完整 RAGResponse
     * @throws RAGException 当执行失败时
     */
    public RAGResponse queryCollectMessages(String question, RAGQueryOptions options) throws RAGException {
        // 临时存储收集到的数据
        final List<String> contentParts = new ArrayList<>();
        final List<String> contexts = new ArrayList<>();
        final Map<String, Object> metadata = new HashMap<>();
        final Map<String, Integer> tokensInfo = new HashMap<>();
        // Totals start at 0, so the tokens entry exists even when no token event arrives.
        tokensInfo.put("input", 0);
        tokensInfo.put("generated", 0);

        // Closing the stream releases the child process. A failed run ends the stream with its
        // error, which becomes an error response below.
        try (Stream<Message> messageStream = queryStreamMessages(question, options)) {
            // 使用 forEach 来处理流，收集所有事件
            messageStream.forEach(message -> {
                // The branches exclude each other. Token counts are added only from messages that
                // are not content, contexts or end.
                if (message.isContent()) {
                    // 收集内容片段
                    String content = message.getContent();
                    if (content != null) {
                        contentParts.add(content);
                    }
                } else if (message.isContexts()) {
                    // 收集上下文
                    List<String> messageContexts = message.getContexts();
                    if (messageContexts != null) {
                        contexts.addAll(messageContexts);
                    }
                } else if (message.isEnd()) {
                    // 收集元数据
                    Map<String, Object> messageMetadata = message.getMetadata();
                    if (messageMetadata != null) {
                        metadata.putAll(messageMetadata);
                    }
                } else if (message.getTokens() != null) {
                    // Token 信息在收集过程中累积
                    TokenInfo tokens = message.getTokens();
                    // Counts add up across events. For example, 10/5 and then 3/2 give input 13
                    // and generated 7.
                    tokensInfo.put("input", tokensInfo.get("input") + tokens.getInput());
                    tokensInfo.put("generated", tokensInfo.get("generated") + tokens.getGenerated());
                }
            });

            // 构建最终的响应
            String answer = String.join("", contentParts);
            // Put after the end metadata is merged, so it replaces any "tokens" key that came from
            // the end event.
            metadata.put("tokens", tokensInfo);

            return RAGResponse.successResponse(answer, contexts, metadata);
        } catch (Exception e) {
            // Failures from starting the query or from the stream become an error response instead
            // of being thrown.
            return RAGResponse.errorResponse(e.getMessage());
        }
    }

    /**
     * 获取 RAG 版本信息
     */
    public String getVersion() {
        try {
            ProcessBuilder pb = new ProcessBuilder(config.getCommandPath(), "--version");
            // With null options, only the config envs and the Windows defaults are added.
            pb.environment().putAll(buildEnv(null));
            Process process = pb.start();
            // Waits before reading stdout, with a fixed 60 s limit. A timeout, a non-zero exit or
            // any exception all give "unknown".
            boolean finished = process.waitFor(60, TimeUnit.SECONDS);
            if (!finished) {
                process.destroyForcibly();
                return "unknown";
            }
            if (process.exitValue() != 0) {
                return "unknown";
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            return reader.lines().collect(Collectors.joining("\n")).trim();
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * 检查 auto-coder.rag 是否可用
     */
    public boolean checkAvailability() {
        try {
            ProcessBuilder pb = new ProcessBuilder(config.getCommandPath(), "--help");
            pb.environment().putAll(buildEnv(null));
            Process process = pb.start();
            boolean finished = process.waitFor(60, TimeUnit.SECONDS);
            // True only if the child exits with code 0 within 60 s.
            return finished && process.exitValue() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 计算文件中的token数量
     *
     * @param filePath 文件路径
     * @return Token计数结果
     * @throws RAGException 当执行失败时
     */
    public static TokenCountResult countTokens(String filePath) throws RAGException {
        return countTokens(filePath, new TokenCountOptions());
    }

    /**
     * 计算文件中的token数量，支持自定义选项
     *
     * @param filePath 文件路径
     * @param options  Token计数选项
     * @return Token计数结果
     * @throws RAGException 当执行失败时
     */
    public static TokenCountResult countTokens(String filePath, TokenCountOptions options) throws RAGException {
        // Static, so no RAGConfig is used. The command path is fixed, and the Windows UTF-8
        // variables are not added.
        String commandPath = "auto-coder.rag";
        int timeout = options.getTimeout();

        List<String> cmd = new ArrayList<>();
        cmd.add(commandPath);
        cmd.add("tools");
        cmd.add("count");

        cmd.add("--file");
        cmd.add(filePath);

        // Always use JSON output format
        cmd.add("--output_format");
        cmd.add("json");

        if (options.getTokenizerPath() != null && !options.getTokenizerPath().isEmpty()) {
            cmd.add("--tokenizer_path");
            cmd.add(options.getTokenizerPath());
        }

        try {
            ProcessBuilder pb = new ProcessBuilder(cmd);

            // Set environment
            Map<String, String> env = new HashMap<>(System.getenv());
            if (options.getEnvs() != null) {
                env.putAll(options.getEnvs());
            }
            pb.environment().putAll(env);

            Process process = pb.start();
            // Stderr is drained on its own thread while stdout is read, so neither pipe can fill
            // up.
            Future<String> errors = readAsync(process.getErrorStream(), Charset.defaultCharset());

            // Read stdout
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Both streams are read to the end before waitFor. The timeout only limits the time
            // after both streams have closed.
            String output = reader.lines().collect(Collectors.joining("\n"));

            // Read stderr
            String errorOutput = errors.get();

            // Wait for completion
            boolean finished = process.waitFor(timeout, TimeUnit.SECONDS);
            if (!finished) {
                process.destroyForcibly();
                throw new ExecutionException("Token count execution timeout");
            }

            if (process.exitValue() != 0) {
                throw new ExecutionException(
                    errorOutput.isEmpty() ? "Command execution failed, exit code: " + process.exitValue() : errorOutput,
                    process.exitValue()
                );
            }

            // Stdout must be the JSON layout that parseTokenCountJsonOutput expects.
            return parseTokenCountJsonOutput(output.trim());
        } catch (Exception e) {
            if (e instanceof RAGException) {
                throw (RAGException) e;
            }
            throw new RAGException("Error executing token count: " + e.getMessage());
        }
    }

    /**
     * Parse JSON output from token count command
     */
    private static TokenCountResult parseTokenCountJsonOutput(String output) throws RAGException {
        try {
            // Simple index-based parsing of the expected output layout
            List<TokenCountFileResult> files = new ArrayList<>();
            int totalCharacters = 0;
            int totalTokens = 0;

            // Extract totalCharacters
            int tcStart = output.indexOf("\"totalCharacters\":");
            if (tcStart != -1) {
                // The value ends at the next comma. Only when no comma follows does it end at the
                // next '}'.
                int tcEnd = output.indexOf(",", tcStart);
                if (tcEnd == -1) tcEnd = output.indexOf("}", tcStart);
                // 18 is the length of "totalCharacters" with its quotes and colon. For example,
                // "totalCharacters": 1200, leaves " 1200", which trims to 1200.
                String tcStr = output.substring(tcStart + 18, tcEnd).trim();
                totalCharacters = Integer.parseInt(tcStr);
            }

            // Extract totalTokens
            int ttStart = output.indexOf("\"totalTokens\":");
            if (ttStart != -1) {
                int ttEnd = output.indexOf(",", ttStart);
                if (ttEnd == -1) ttEnd = output.indexOf("}", ttStart);
                // 14 is the length of "totalTokens" with its quotes and colon.
                String ttStr = output.substring(ttStart + 14, ttEnd).trim();
                totalTokens = Integer.parseInt(ttStr);
            }

            // Extract files array (simplified parsing)
            int filesStart = output.indexOf("\"files\":");
            if (filesStart != -1) {
                int arrayStart = output.indexOf("[", filesStart);
                // The array ends at the first ']' after '['. File entries must therefore contain
                // no ']'.
                int arrayEnd = output.indexOf("]", arrayStart);
                if (arrayStart != -1 && arrayEnd != -1) {
                    String filesJson = output.substring(arrayStart + 1, arrayEnd);
                    // Parse individual file entries (simplified)
                    int pos = 0;
                    while (true) {
                        int objStart = filesJson.indexOf("{", pos);
                        if (objStart == -1) break;
                        // Each entry ends at its first '}'. Entries must be flat objects with no
                        // nested braces.
                        int objEnd = filesJson.indexOf("}", objStart);
                        if (objEnd == -1) break;

                        String objJson = filesJson.substring(objStart, objEnd + 1);
                        String fileName = extractJsonString(objJson, "file");
                        int chars = extractJsonInt(objJson, "characters");
                        int tokens = extractJsonInt(objJson, "tokens");

                        files.add(new TokenCountFileResult(fileName, chars, tokens));
                        pos = objEnd + 1;
                    }
                }
            }

            // The raw output is kept next to the parsed values.
            return new TokenCountResult(files, totalCharacters, totalTokens, output);
        } catch (Exception e) {
            throw new RAGException("Failed to parse JSON output: " + e.getMessage() +
                                  ". Output was: " + output.substring(0, Math.min(200, output.length())));
        }
    }

    /**
     * Simple JSON string extractor
     */
    private static String extractJsonString(String json, String key) {
        String searchKey = "\"" + key + "\":";
        int start = json.indexOf(searchKey);
        if (start == -1) return "";
        // The value must be a quoted string with no escaped quote inside. A missing key or quote
        // gives "".
        int valueStart = json.indexOf("\"", start + searchKey.length());
        if (valueStart == -1) return "";
        int valueEnd = json.indexOf("\"", valueStart + 1);
        if (valueEnd == -1) return "";
        return json.substring(valueStart + 1, valueEnd);
    }

    /**
     * Simple JSON int extractor
     */
    private static int extractJsonInt(String json, String key) {
        String searchKey = "\"" + key + "\":";
        int start = json.indexOf(searchKey);
        if (start == -1) return 0;
        int valueStart = start + searchKey.length();
        int valueEnd = valueStart;
        // Only digits and spaces are accepted. For example, "tokens": -5 reads as "", which fails
        // to parse and gives 0; a missing key also gives 0.
        while (valueEnd < json.length() && (Character.isDigit(json.charAt(valueEnd)) || json.charAt(valueEnd) == ' ')) {
            valueEnd++;
        }
        String value = json.substring(valueStart, valueEnd).trim();
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
