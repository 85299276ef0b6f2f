/*
 * Stand-in for the ActiveAndroid ORM (which no registry here serves): marks a Model field as a
 * stored column. The column name defaults to the field's name.
 */
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    /**
     * Only name is declared; ActiveAndroid's Column also has constraint elements such as notNull
     * and unique.
     */
    String name() default "";
}
