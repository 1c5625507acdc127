/*
 * Tests the dynamic graph agent with a fake model whose reply is the plan: a JSON array of node
 * steps, which may sit inside a code fence. The nodes are the @AiNode methods of one Nodes
 * instance, which logs each call so tests can check which nodes ran and in what order. The cases
 * cover unknown node names, params, replies with no usable plan, and each failure strategy through
 * an overriding subclass.
 */
package com.ralsarex.agents;

import com.ralsarex.agent.annotation.AiNode;
import com.ralsarex.agent.enumeration.NodeExceptionStrategy;
import com.ralsarex.agents.graph.DynamicWorkflowGraphAgent;
import com.ralsarex.api.AiInvocationContext;
import com.ralsarex.common.exception.AiGraphExecutionException;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class DynamicWorkflowGraphAgentTest {

    public static class Nodes {
        final List<String> calls = new ArrayList<>();
        /**
         * Number of upcoming flaky calls that throw. Each call decrements it and fails while the
         * value before decrementing was positive.
         */
        int failuresLeft;

        @AiNode(description = "first step")
        public String first(Map<String, Object> state) {
            calls.add("first");
            return "A:" + state.get("userRequest");
        }

        /**
         * The plan names this node "second", so the name attribute replaces the method name
         * secondStep.
         */
        @AiNode(name = "second", description = "uses the first result")
        public String secondStep(Map<String, Object> state) {
            calls.add("second");
            // Reads the first node's output from first_result, the key the graph stores it under.
            return state.get("first_result") + "+B";
        }

        @AiNode(description = "fails while failuresLeft is positive")
        public String flaky() {
            calls.add("flaky");
            if (failuresLeft-- > 0) {
                throw new IllegalStateException("node down");
            }
            return "ok";
        }

        @AiNode(description = "takes its arguments by name")
        public String repeat(String word, int times) {
            return word.repeat(times);
        }
    }

    private final Nodes nodes = new Nodes();

    private Object run(DynamicWorkflowGraphAgent agent, String plan) throws Exception {
        // The context argument "go" is the user request; the fake model returns the plan whatever
        // the prompt is.
        return agent.orchestrateGraph(Map.of("nodes", nodes), new FakeModel(plan).context("go"));
    }

    private static DynamicWorkflowGraphAgent answering(NodeExceptionStrategy strategy) {
        // Anonymous subclass that answers every node failure with one fixed strategy.
        return new DynamicWorkflowGraphAgent() {
            @Override
            protected NodeExceptionStrategy onNodeException(String nodeName, Throwable cause, AiInvocationContext<?> ctx) {
                return strategy;
            }
        };
    }

    @Test
    void runsPlannedNodesInOrderAndSkipsUnknownNames() throws Exception {
        // The unknown node "missing" is skipped without an error. The result is the last node's
        // output: first gives A:go, then second appends +B.
        String plan = "Plan:\n```json\n[{\"node\": \"first\"}, {\"node\": \"missing\"}, {\"node\": \"second\", \"params\": {}}]\n```";
        assertEquals("A:go+B", run(new DynamicWorkflowGraphAgent(), plan));
        assertEquals(List.of("first", "second"), nodes.calls);
    }

    @Test
    void passesPlannedParamsToTheNodes() throws Exception {
        // Params override state: userRequest "p" replaces "go".
        assertEquals("A:p", run(new DynamicWorkflowGraphAgent(), "[{\"node\": \"first\", \"params\": {\"userRequest\": \"p\"}}]"));
        assertEquals("abab", run(new DynamicWorkflowGraphAgent(), "[{\"node\": \"repeat\", \"params\": {\"word\": \"ab\", \"times\": 2}}]"));
    }

    @Test
    void rejectsAReplyWithoutAPlan() {
        assertThrows(AiGraphExecutionException.class, () -> run(new DynamicWorkflowGraphAgent(), "I cannot plan that."));
        // An empty array also counts as no plan, and neither case calls any node.
        assertThrows(AiGraphExecutionException.class, () -> run(new DynamicWorkflowGraphAgent(), "[]"));
        assertEquals(List.of(), nodes.calls);
    }

    @Test
    void failingNodeFollowsTheStrategy() throws Exception {
        String plan = "[{\"node\": \"first\"}, {\"node\": \"flaky\"}]";
        // With two failures and then a success, RETRY calls flaky three times and returns its
        // "ok".
        nodes.failuresLeft = 2;
        assertEquals("ok", run(answering(NodeExceptionStrategy.RETRY), plan));
        assertEquals(List.of("first", "flaky", "flaky", "flaky"), nodes.calls);

        nodes.calls.clear();
        nodes.failuresLeft = 1;
        // SKIP drops the failed node, so first's A:go is the result; flaky is called once because
        // failuresLeft is 1.
        assertEquals("A:go", run(answering(NodeExceptionStrategy.SKIP), plan));
        assertEquals(List.of("first", "flaky"), nodes.calls);

        // The default ABORT wraps the node's exception as the cause of AiGraphExecutionException.
        nodes.failuresLeft = 1;
        AiGraphExecutionException e = assertThrows(AiGraphExecutionException.class, () -> run(new DynamicWorkflowGraphAgent(), plan));
        assertEquals("node down", e.getCause().getMessage());
    }
}
