/*
 * Maps handlers of the given class or its subtypes to a fresh instance created by the handler; any
 * creation failure is rethrown unchecked.
 */
package com.velmetia.obf.umlelements;

import com.velmetia.features.ClassHandler;
import com.velmetia.obf.ast.Variable;
import com.velmetia.modelmapping.InfoNode;

import org.eclipse.emf.ecore.EClass;

public class InstanceFeature extends ClassHandlerMatcher
{

	public InstanceFeature(String className )
	{
		super( className, true );
	}

	public InstanceFeature(EClass eClass )
	{
		super( eClass, true );
	}


	@Override
	public Object createAccess( ClassHandler handler, Variable feature, InfoNode node )
	{
		try {
			return handler.newInstance();
		}
		catch ( Exception ex ) {
			throw new RuntimeException( ex );
		}
	}

}
