/*
 * A property tester that answers the "debugEnabled" property by comparing the platform debug
 * option named by the single argument against the expected boolean value.
 */
package com.velmetia.emf.util;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.runtime.Platform;

/**
 * An expression property tester that can query OSGi debug options.
 */
public class DebugOptionTester extends PropertyTester {

	@Override
	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
		if ("debugEnabled".equals(property) && (args.length == 1)) {
			String enablementProperty = Platform.getDebugOption((String)args[0]);
			// An option that is not set always tests false, even when false is expected.
			return (enablementProperty != null) &&
					Boolean.parseBoolean(enablementProperty) == ((Boolean)expectedValue).booleanValue();
		}

		return false;
	}

}
