/*
 * Asks the model for an imaginative story about an image and returns the reply text. The image
 * bytes and an instruction travel together in one multimodal user message, and the system prompt
 * sets the storytelling role and the reply language.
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

/**
 * 多模态图片故事讲述智能体。
 */
public class ImageStoryAgent extends AbstractUnitAgent<Object, String> {

    @Override
    public String execute(AiInvocationContext<Object> ctx) throws RalsaRexException {
        Object[] args = ctx.getArgs();
        // Anything but a byte array in the first argument, or no argument at all, yields an empty
        // image, which is still sent.
        byte[] imageBytes = args != null && args.length > 0 && args[0] instanceof byte[] ? (byte[]) args[0] : new byte[0];
        // Without a String second argument, a fixed Chinese story request is used. Through the
        // system prompt's same-language rule, this also steers the reply toward Chinese.
        String instruction = args != null && args.length > 1 && args[1] instanceof String ? (String) args[1] : "请看这张图片，讲一个有趣的故事。";

        String systemPrompt = "You are a creative storyteller. Please look at the provided image and tell an engaging, imaginative story based on what you see in the image. Answer in the same language as the user's prompt (or Chinese by default).";
        
        // 构造多模态 Message
        Message userMsg = new Message(
                Role.USER, 
                instruction, 
                null, 
                null, 
                imageBytes, 
                "image/jpeg");
        
        // The image is declared as image/jpeg whatever its actual encoding, and no earlier
        // conversation turns are included.
        PromptContext promptCtx = new PromptContext(systemPrompt, Collections.singletonList(userMsg));
        
        Response response = getAiOperations(ctx).prompt(ctx.getAgentName(), promptCtx);
        return response.message().content();
    }
}
