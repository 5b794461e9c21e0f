// Stand-in for Plan (no registry serves it): only what Allay calls.
package com.djrapitops.plan.extension.annotation;

import com.djrapitops.plan.extension.icon.Color;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TableProvider {
    Color tableColor() default Color.NONE;
}
