/*
 * Converts any input to the given mapper's diagram and ignores the other two arguments.
 */
package com.velmetia.obf.stereotype;

import com.velmetia.diagrams.mapper.DiagramMapper;
import com.velmetia.diagrams.mapper.ValueConverter;

public class ValueResolver implements ValueConverter {

	public Object convert(DiagramMapper context, Object preferredContext,
			Object contextProvider) {
		return context.getDiagram();
	}
}
