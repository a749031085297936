/*
 * Stand-in for the QVT Operational engine's black-box annotation (org.eclipse.m2m.qvt.oml), which
 * no registry serves: it marks the Java methods that a transformation may call.
 */
package org.eclipse.m2m.qvt.oml.blackbox.java;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Operation {

	enum Kind {
		QUERY
	}

	boolean contextual() default false;

	Kind kind() default Kind.QUERY;
}
