package com.velmetia.obf.umlmapping;

import com.velmetia.obf.mapping.Mapper;
import com.velmetia.obf.mapping.MappingContext;

public class DefaultResolver
implements Mapper
{

	/**
	 * Ignores source and target and always resolves to the context's diagram.
	 */
	public Object resolve( MappingContext mappingContext, Object source, Object target )
	{
		return mappingContext.getDiagram();
	}
	
}
