// Stand-in for the AndBase framework's AbIocView: marks a field that AbActivity binds to the view with the given id;
// click names a public method taking a View that is called when that view is clicked.
package com.ab.view.ioc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AbIocView {
	int id();

	String click() default "";
}
