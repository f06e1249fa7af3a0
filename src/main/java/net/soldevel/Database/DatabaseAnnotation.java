/*
 * Runtime-visible annotation that marks entity classes with table names and fields with column
 * names and primary-key flags.
 */
package net.soldevel.Database;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface DatabaseAnnotation {
    String[] tableName() default {""};

    String columnName() default "";

    boolean isPrimaryKey() default false;
}
