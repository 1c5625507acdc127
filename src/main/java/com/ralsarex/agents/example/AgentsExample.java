/*
 * Command-line entry that builds a chat-completions client from environment variables, runs the
 * agent chosen by the first argument on the remaining arguments, and prints the result. When the
 * agent throws RalsaRexException, FallbackAgent.onException turns the failure into a reply, which
 * is printed instead. The workflow command passes the TextNodes example nodes to the dynamic graph
 * agent.
 */
package com.ralsarex.agents.example;

import com.ralsarex.agent.annotation.AiNode;
import com.ralsarex.agents.data.DataCleanAgent;
import com.ralsarex.agents.data.ImageProcessAgent;
import com.ralsarex.agents.data.ImageStoryAgent;
import com.ralsarex.agents.data.JsonExtractorAgent;
import com.ralsarex.agents.flow.FallbackAgent;
import com.ralsarex.agents.graph.DynamicWorkflowGraphAgent;
import com.ralsarex.agents.security.ContentModerationAgent;
import com.ralsarex.api.AiInvocationContext;
import com.ralsarex.common.exception.RalsaRexException;
import com.ralsarex.core.client.AiOperations;
import com.ralsarex.core.client.ChatCompletionsClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/**
 * 命令行示例：运行一个智能体并打印结果；智能体失败时由降级智能体回复。
 * <p>模型由环境变量 AI_BASE_URL、AI_MODEL、AI_API_KEY 指定。</p>
 */
public class AgentsExample {

    private static final String USAGE = "usage: clean TEXT | json TEXT | moderate TEXT... | image FILE [INSTRUCTION] | story FILE [INSTRUCTION] | workflow REQUEST";

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println(USAGE);
            return;
        }
        String command = args[0];
        // Copies the arguments after the command into an Object array, so that one slot can later
        // hold a byte array.
        Object[] rest = Arrays.copyOfRange(args, 1, args.length, Object[].class);
        AiOperations client = new ChatCompletionsClient(System.getenv("AI_BASE_URL"), System.getenv("AI_MODEL"), System.getenv("AI_API_KEY"));
        // This is a separate copy so that image commands can replace the file path with the file's
        // bytes while the fallback still gets the original text arguments.
        Object[] agentArgs = rest.clone();
        if ((command.equals("image") || command.equals("story")) && rest.length > 0) {
            // For example, "image cat.jpg describe" gives agentArgs of [bytes of cat.jpg,
            // "describe"].
            agentArgs[0] = Files.readAllBytes(Path.of(args[1]));
        }
        try {
            System.out.println(run(command, new AiInvocationContext<>(command, agentArgs, client)));
        } catch (RalsaRexException e) {
            // The fallback gets rest, not agentArgs, so it sees the file path and not the raw
            // image bytes.
            System.out.println(new FallbackAgent().onException(new AiInvocationContext<>(command, rest, client), e));
        }
    }

    private static Object run(String command, AiInvocationContext<Object> ctx) throws RalsaRexException {
        switch (command) {
            case "clean":
                return new DataCleanAgent().execute(ctx);
            case "json":
                return new JsonExtractorAgent().execute(ctx);
            case "moderate":
                // Moderation only checks the input: it throws when the input is judged unsafe, so
                // reaching the return means the input passed.
                new ContentModerationAgent().preExecute(ctx);
                return "Input passed moderation.";
            case "image":
                return new ImageProcessAgent().execute(ctx);
            case "story":
                return new ImageStoryAgent().execute(ctx);
            case "workflow":
                return new DynamicWorkflowGraphAgent().orchestrateGraph(Collections.singletonMap("textNodes", new TextNodes()), ctx);
            default:
                // main does not catch IllegalArgumentException, so an unknown command ends the
                // program with the usage text as the exception message.
                throw new IllegalArgumentException(USAGE);
        }
    }

    /**
     * 示例节点：第二个节点读取第一个节点的结果。
     */
    public static class TextNodes {

        @AiNode(description = "Counts the words of the user's request")
        public int wordCount(Map<String, Object> state) {
            // Counts whitespace-separated tokens. For example, " fix my bug " gives 3. A missing
            // request becomes the string "null", which counts as 1.
            return String.valueOf(state.get("userRequest")).trim().split("\\s+").length;
        }

        @AiNode(description = "Reports the word count found by the wordCount node")
        public String report(Map<String, Object> state) {
            // Reads the key made of the first node's name plus _result. It prints null if
            // wordCount has not run.
            return "The request has " + state.get("wordCount_result") + " words.";
        }
    }
}
