/*
 * Lets the model plan a sequence of annotated node methods and then runs them. orchestrateGraph
 * scans the supplied beans for @AiNode methods and builds both a name-to-method map and a text
 * catalogue of names and descriptions. It then asks the model for a JSON plan, which
 * extractAndParsePlan turns into ExecutionStep objects. Each step is invoked by reflection against
 * one shared mutable map that holds the request, the planned params and every node's result.
 * Failures go through onNodeException, whose strategy decides whether a step is retried, dropped
 * or the whole run is aborted.
 */
package com.ralsarex.agents.graph;

import com.ralsarex.agent.annotation.AiNode;
import com.ralsarex.agent.core.AbstractGraphAgent;
import com.ralsarex.agent.enumeration.NodeExceptionStrategy;
import com.ralsarex.api.AiInvocationContext;
import com.ralsarex.common.exception.AiGraphExecutionException;
import com.ralsarex.common.exception.RalsaRexException;
import com.ralsarex.common.util.AiAnnotationUtils;
import com.ralsarex.core.client.model.Message;
import com.ralsarex.core.client.model.PromptContext;
import com.ralsarex.core.client.model.Response;
import com.ralsarex.core.client.model.Role;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 动态工作流编排智能体。
 * 
 * 该智能体结合了 @AiNode 自动发现机制和 LLM 的规划能力。
 * 它能够分析用户的自然语言请求，从可用的 @AiNode 资源中动态生成一个多步骤的执行计划，
 * 然后按照计划依次执行一系列节点，并在节点间传递上下文数据。
 */
public class DynamicWorkflowGraphAgent extends AbstractGraphAgent<Object, Object, Object> {

    private static final Logger logger = LoggerFactory.getLogger(DynamicWorkflowGraphAgent.class);
    /**
     * Used both to parse the plan and to convert context values into node parameters. It keeps
     * default settings, so an unknown property in a plan step makes parsing fail.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * 节点元数据包装类
     */
    private static class NodeMetadata {
        final Object instance;
        final Method method;
        
        NodeMetadata(Object instance, Method method, AiNode annotation) {
            this.instance = instance;
            this.method = method;
        }
    }

    @Override
    public Object orchestrateGraph(Map<String, Object> nodeResources, AiInvocationContext<?> ctx) throws RalsaRexException {
        // This runs before scanning, so listeners see the graph start even when planning fails
        // later.
        onGraphStart(ctx);

        // 1. 扫描并分析当前注册的节点
        Map<String, NodeMetadata> metadataMap = new HashMap<>();
        StringBuilder schemaBuilder = new StringBuilder("Available Nodes:\n");
        
        for (Map.Entry<String, Object> entry : nodeResources.entrySet()) {
            Object bean = entry.getValue();
            // getMethods yields only public methods, inherited ones included, so non-public
            // methods never become nodes.
            for (Method method : bean.getClass().getMethods()) {
                AiNode aiNode = AiAnnotationUtils.findAnnotation(method, AiNode.class);
                if (aiNode != null) {
                    String nodeName = aiNode.name();
                    // An empty annotation name falls back to the Java method name; for example, a
                    // method summarize becomes node "summarize".
                    if (nodeName.isEmpty()) {
                        nodeName = method.getName();
                    }
                    // A repeated node name replaces the earlier entry, so the copy scanned last is
                    // the one that runs, while the catalogue still lists every copy.
                    metadataMap.put(nodeName, new NodeMetadata(bean, method, aiNode));
                    
                    // 将节点信息和描述写入 Schema
                    schemaBuilder.append(String.format("- Node: %s, Description: %s\n", nodeName, aiNode.description()));
                }
            }
        }

        // 2. 获取用户输入
        Object[] args = ctx.getArgs();
        // With no arguments or a null first argument the planner gets a fixed default request;
        // otherwise the first argument is used through toString.
        String userRequest = args != null && args.length > 0 && args[0] != null ? args[0].toString() : "Execute default workflow";

        // 3. 利用 LLM 自动生成执行计划 (JSON)
        String systemPrompt = "You are a workflow orchestrator. Based on the user's request and the available nodes, generate a sequence of tasks to execute. " +
                "Return ONLY a valid JSON array where each object has a 'node' (string, the node name) and 'params' (object, the parameters to pass, if any).\n" +
                schemaBuilder.toString();
                
        Message userMsg = new Message(Role.USER, "Request: " + userRequest);
        PromptContext promptCtx = new PromptContext(systemPrompt, Collections.singletonList(userMsg));

        logger.info("RalsaRex: Requesting execution plan from LLM for graph agent '{}'", ctx.getAgentName());
        Response response = getAiOperations(ctx).prompt(ctx.getAgentName(), promptCtx);
        
        String content = response.message().content();
        // A reply that cannot be parsed gives null, and "[]" gives an empty list. Either one
        // aborts the run here, before any node executes.
        List<ExecutionStep> plan = extractAndParsePlan(content);
        
        if (plan == null || plan.isEmpty()) {
            throw new AiGraphExecutionException("Failed to parse a valid execution plan from LLM response.");
        }

        logger.info("RalsaRex: Received plan with {} steps. Starting execution.", plan.size());

        // 4. 按顺序执行动态生成的计划
        Map<String, Object> globalContext = new HashMap<>();
        globalContext.put("userRequest", userRequest);
        if (args != null && args.length > 0) {
            // The raw first argument is stored as given, possibly null, so nodes can read it
            // alongside the request text.
            globalContext.put("initialTopic", args[0]);
        }

        Object finalResult = null;

        for (int i = 0; i < plan.size(); i++) {
            ExecutionStep step = plan.get(i);
            String nodeName = step.node;
            
            // A step naming an unknown node is skipped before its params are merged.
            NodeMetadata metadata = metadataMap.get(nodeName);
            if (metadata == null) {
                logger.warn("RalsaRex: Planned node '{}' not found in loaded resources. Skipping.", nodeName);
                continue;
            }
            // The step's planned params join the shared state, where the node reads them.
            if (step.params != null) {
                // Merged keys persist for later steps and overwrite same-named entries, including
                // userRequest and earlier results. For example, params {"text":"a"} followed by
                // {"text":"b"} leave "b".
                globalContext.putAll(step.params);
            }

            boolean stepSuccess = false;
            // The same node runs again until it succeeds or the strategy ends or aborts the step.
            while (!stepSuccess) {
                onNodeStatusChange(nodeName, "RUNNING", ctx);
                
                try {
                    // 反射调用节点方法
                    Method method = metadata.method;
                    Object result;
                    // Because the check is isAssignableFrom(Map.class), a single Object parameter
                    // also matches and receives the whole context map. A single parameter of any
                    // other type falls through to the by-name branch.
                    if (method.getParameterCount() == 1 && method.getParameterTypes()[0].isAssignableFrom(Map.class)) {
                        // 将全局状态作为唯一参数传递，以便节点可以自由获取上游输出
                        result = method.invoke(metadata.instance, globalContext);
                    } else if (method.getParameterCount() == 0) {
                        result = method.invoke(metadata.instance);
                    } else {
                        // 其他签名按参数名从全局状态取值并转换为参数类型（节点类需以 -parameters 编译）
                        Parameter[] parameters = method.getParameters();
                        Object[] callArgs = new Object[parameters.length];
                        for (int j = 0; j < parameters.length; j++) {
                            // Each parameter reads the context entry with its own name, converted
                            // to its full generic type; for example, a parameter topic takes the
                            // value planned under "topic", and a missing key yields null.
                            callArgs[j] = MAPPER.convertValue(globalContext.get(parameters[j].getName()), MAPPER.constructType(parameters[j].getParameterizedType()));
                        }
                        result = method.invoke(metadata.instance, callArgs);
                    }
                    
                    onNodeStatusChange(nodeName, "SUCCESS", ctx);
                    
                    // 将结果保存到全局上下文中，供后续节点使用
                    globalContext.put(nodeName + "_result", result);
                    finalResult = result; // 保留最后一次执行的结果作为最终返回值
                    stepSuccess = true;
                    
                } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                    // A value that cannot be converted to its parameter, or a missing one for a
                    // primitive parameter, throws IllegalArgumentException and so lands here.
                    onNodeStatusChange(nodeName, "ERROR", ctx);
                    
                    // Reflection wraps exceptions thrown inside the node, so the cause is
                    // unwrapped before the strategy is chosen, while access and argument errors
                    // are passed on as they are.
                    Throwable cause = (e instanceof InvocationTargetException) ? e.getCause() : e;
                    NodeExceptionStrategy strategy = onNodeException(nodeName, cause, ctx);
                    logger.warn("RalsaRex: Node '{}' failed. Strategy: {}", nodeName, strategy);
                    
                    switch (strategy) {
                        // RETRY leaves the flag false, so the node runs again with the same
                        // context and reports RUNNING once more.
                        case RETRY:
                            // do nothing, while loop will retry
                            break;
                        case SKIP:
                            stepSuccess = true;
                            break;
                        // FALLBACK takes the same path as SKIP: no result is stored, and
                        // finalResult keeps the previous node's value.
                        case FALLBACK:
                            stepSuccess = true;
                            break;
                        // Any other strategy stops the whole graph, and onGraphComplete is not
                        // called.
                        default:
                            throw new AiGraphExecutionException("Graph execution aborted due to node failure: " + nodeName, cause);
                    }
                }
            }
        }

        // finalResult holds the last successful node's return value, and it stays null if no step
        // succeeded.
        onGraphComplete(ctx, finalResult);
        return finalResult;
    }

    /**
     * 从可能包含 Markdown 标记的字符串中提取并解析 JSON 数组。
     */
    private List<ExecutionStep> extractAndParsePlan(String content) {
        try {
            // 简单清理 markdown 标记
            String json = content;
            // The pattern is non-greedy with DOTALL, so it takes the body of the first fenced
            // block across lines, with or without a json tag. For example,
            // "Plan:\n```json\n[{\"node\":\"a\"}]\n```" yields [{"node":"a"}], and a reply with no
            // fence is parsed whole.
            Pattern pattern = Pattern.compile("```(?:json)?\\s*(.*?)\\s*```", Pattern.DOTALL);
            Matcher matcher = pattern.matcher(content);
            if (matcher.find()) {
                json = matcher.group(1);
            }
            return MAPPER.readValue(json, new TypeReference<List<ExecutionStep>>() {});
        } catch (JsonProcessingException e) {
            // The whole reply is logged, and the null return tells the caller the plan cannot be
            // used.
            logger.error("Failed to parse JSON execution plan: " + content, e);
            return null;
        }
    }

    /**
     * 执行步骤的数据模型
     */
    public static class ExecutionStep {
        /**
         * Jackson binds the plan's "node" and "params" keys to these public fields. A step without
         * params leaves null, which the run loop checks for.
         */
        public String node;
        public Map<String, Object> params;
    }
}
