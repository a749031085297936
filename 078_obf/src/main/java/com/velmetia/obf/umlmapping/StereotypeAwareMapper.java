/*
 * Extends the diagram mapper so stereotype applications with no registered handler get one on
 * demand. findHandler first asks the superclass. When that finds nothing for a dynamic EMF object
 * that UMLUtil reports as a stereotype application, it builds a mapping from the object's class
 * handler to NamedAttribute. It then adds a StereotypeBaseMapper to that mapping's field mappings
 * and registers it for that handler.
 */
package com.velmetia.obf.umlmapping;

import com.velmetia.diagrams.DiagramGraph;
import com.velmetia.diagrams.NamedAttribute;
import com.velmetia.features.ClassHandler;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.diagrams.mapper.MappingContext;
import com.velmetia.diagrams.mapper.DiagramMapper;
import com.velmetia.diagrams.mapper.NewInstanceMapper;
import com.velmetia.obf.umlmappers.StereotypeBaseMapper;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.uml2.uml.util.UMLUtil;

public class StereotypeAwareMapper extends DiagramMapper
{
	
	public StereotypeAwareMapper()
	{
		super();
	}

	public StereotypeAwareMapper( DiagramGraph diagram )
	{
		super( diagram );
	}

	@Override
	protected MappingContext findHandler( Object element, Object diagram )
	{
		MappingContext stmap = super.findHandler( element, diagram );
		
		if ( stmap == null && element instanceof DynamicEObjectImpl && UMLUtil.getStereotype( (EObject) element ) != null )
		{
			stmap = createStereotypeMapping( (EObject) element );
		}
		
		return stmap;
	}

	protected MappingContext createStereotypeMapping( EObject element )
	{
		NewInstanceMapper stmap = null;
		ClassHandler handler = null;
		try
		{
			handler = featureAccessModule.getClassHandler( element );
			// If either class handler lookup throws ClassNotFoundException, the error is logged
			// and null is returned without registering anything.
			stmap = addMapping( true, handler, featureAccessModule.getClassHandlerForType( NamedAttribute.class ), new String[0] );
		}
		catch ( ClassNotFoundException e )
		{
			UmlLabLogger.getInstance().logUnexpected( e );
		}
		
		if ( stmap != null )
		{
			stmap.getFieldMappings().add( new StereotypeBaseMapper() );
			registerHandler( handler, stmap );
		}
		
		return stmap;
	}
}
