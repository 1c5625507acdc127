/*
 * Sends an image and a free-form instruction to the model as one multimodal user message and
 * returns the model's text reply.
 */
package com.ralsarex.agents.data;

import com.ralsarex.agent.core.AbstractUnitAgent;
import com.ralsarex.api.AiInvocationContext;
import com.ralsarex.common.exception.RalsaRexException;
import com.ralsarex.core.client.model.Message;
import com.ralsarex.core.client.model.PromptContext;
import com.ralsarex.core.client.model.Response;
import com.ralsarex.core.client.model.Role;

import java.util.Collections;

public class ImageProcessAgent extends AbstractUnitAgent<Object, String> {

    @Override
    public String execute(AiInvocationContext<Object> ctx) throws RalsaRexException {
        Object[] args = ctx.getArgs();
        // The image must arrive as a byte array in the first argument. Any other type, or no
        // argument at all, sends an empty array instead, and the bytes are always declared as
        // image/jpeg whatever their real format.
        byte[] imageBytes = args != null && args.length > 0 && args[0] instanceof byte[] ? (byte[]) args[0] : new byte[0];
        // A missing or non-String second argument leaves the instruction empty.
        String instruction = args != null && args.length > 1 && args[1] instanceof String ? (String) args[1] : "";

        String systemPrompt = "You are a multimodal AI assistant. Please process the provided image according to the user instruction.";
        // 构造带图片数据的多模态请求
        Message userMsg = new Message(Role.USER, instruction, null, null, imageBytes, "image/jpeg");
        PromptContext promptCtx = new PromptContext(systemPrompt, Collections.singletonList(userMsg));

        Response response = getAiOperations(ctx).prompt(ctx.getAgentName(), promptCtx);
        return response.message().content();
    }
}
