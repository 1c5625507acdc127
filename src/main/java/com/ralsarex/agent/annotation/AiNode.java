package com.ralsarex.agent.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记一个可被图智能体编排的节点方法。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AiNode {

    /**
     * The node's name; empty means the method's name.
     */
    String name() default "";

    String description() default "";
}
