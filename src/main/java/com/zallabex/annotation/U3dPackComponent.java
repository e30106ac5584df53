/*
 * Runtime-retained type annotation that gives a pack class an order number; WebU3dPack declares 40
 * in place of the default 100.
 */
package com.zallabex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface U3dPackComponent {
    int order() default 100;
}
