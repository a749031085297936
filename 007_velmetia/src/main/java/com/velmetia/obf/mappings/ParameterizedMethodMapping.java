package com.velmetia.obf.mappings;

import com.velmetia.conventions.rules.ElementConventionRule;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.MethodHandler;

/**
 * A method of a text that takes arguments of another kind, such as subString with its two
 * integers: the call follows the convention of the text it is called on (or of the argument at
 * the given place), never that of its other arguments.
 */
public class ParameterizedMethodMapping extends ElementConventionRule {

	public ParameterizedMethodMapping(ClassHandler type, MethodHandler method, int argument, ClassHandler[] parameterTypes) {
		super(type, method, argument, parameterTypes);
	}
}
