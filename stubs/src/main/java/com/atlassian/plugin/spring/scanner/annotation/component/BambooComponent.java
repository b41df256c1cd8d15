// Stand-in for the host's BambooComponent type, with only the members the plug-in uses.
package com.atlassian.plugin.spring.scanner.annotation.component;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import org.springframework.core.annotation.AliasFor;
import org.springframework.stereotype.Component;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Component
public @interface BambooComponent {
    /**
     * The bean name.
     */
    @AliasFor(annotation = Component.class)
    String value() default "";
}
