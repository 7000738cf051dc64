/*
 * Builds a client over two in-memory documents and asks one question twice: once for a plain
 * answer and once for a collected response with contexts and token metadata. It then counts tokens
 * per file in the folder the client wrote and prints the totals.
 */
import com.minenix.rag.sdk.RAGClient;
import com.minenix.rag.sdk.RAGResponse;
import com.minenix.rag.sdk.TextDocument;
import com.minenix.rag.sdk.TokenCountFileResult;
import com.minenix.rag.sdk.TokenCountResult;

import java.util.Arrays;

/**
 * 快速入门示例：从两段文本创建客户端，提问并统计 token
 */
public class QuickStart {
    public static void main(String[] args) throws Exception {
        // One document uses the constructor and the other the builder, and both give their file
        // name.
        RAGClient client = RAGClient.fromTexts(Arrays.asList(
                new TextDocument("The Eiffel Tower is in Paris. It was finished in 1889.", "paris.md"),
                TextDocument.builder("The Colosseum stands in Rome. It held about 50,000 people.")
                        .filename("rome.md").build()));

        String question = "In which city is the Eiffel Tower?";
        System.out.println("Q: " + question);
        System.out.println("A: " + client.query(question));

        RAGResponse response = client.queryCollectMessages(question);
        System.out.println("Contexts: " + response.getContexts());
        System.out.println("Tokens: " + response.getMetadata().get("tokens"));

        // countTokens is static, so passing getDocDir counts the two files that fromTexts wrote.
        TokenCountResult count = RAGClient.countTokens(client.getDocDir());
        for (TokenCountFileResult file : count.getFiles()) {
            System.out.println(file);
        }
        System.out.println("Total: " + count.getTotalCharacters() + " characters, " + count.getTotalTokens() + " tokens");
    }
}
