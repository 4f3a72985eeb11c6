// Stand-in for the platform's class: marks what a function's work is bound by.
package com.torneno.core.expr.fn;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ResourceBound {
  ResourceBoundCategory value();
}
