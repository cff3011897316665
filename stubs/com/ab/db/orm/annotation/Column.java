// Stand-in for the AndBase framework's ORM annotation Column: the column name of a field and, optionally, its SQL type
// (empty = derived from the field's Java type).
package com.ab.db.orm.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
	String name();

	String type() default "";
}
