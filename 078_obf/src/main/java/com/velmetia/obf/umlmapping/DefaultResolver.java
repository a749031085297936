/*
 * Resolves any source and target to the mapping context's current diagram, ignoring both
 * arguments.
 */
package com.velmetia.obf.umlmapping;

import com.velmetia.diagrams.mapper.ValueConverter;
import com.velmetia.diagrams.mapper.DiagramMapper;

public class DefaultResolver
implements ValueConverter
{

	public Object convert( DiagramMapper mappingContext, Object source, Object target )
	{
		return mappingContext.getDiagram();
	}
	
}
