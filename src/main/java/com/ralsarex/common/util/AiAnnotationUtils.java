package com.ralsarex.common.util;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

public final class AiAnnotationUtils {

    private AiAnnotationUtils() {
    }

    /**
     * The method's annotation of the given type, or null when it has none.
     */
    public static <A extends Annotation> A findAnnotation(Method method, Class<A> annotationType) {
        return method.getAnnotation(annotationType);
    }
}
