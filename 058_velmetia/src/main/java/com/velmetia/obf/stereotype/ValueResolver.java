package com.velmetia.obf.stereotype;

import com.velmetia.obf.mapping.SyncContext;
import com.velmetia.obf.mapping.ValueFunction;

public class ValueResolver implements ValueFunction {

	/**
	 * Both other arguments are ignored; the result is always the context's diagram.
	 */
	public Object getContextValue(SyncContext context, Object preferredContext,
			Object contextProvider) {
		return context.getDiagram();
	}
}
