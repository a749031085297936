package com.velmetia.obf.umlmapping;

import com.velmetia.diagrams.Diagram;
import com.velmetia.diagrams.StereotypeInstance;
import com.velmetia.features.ClassHandler;
import com.velmetia.obf.logging.ErrorLog;
import com.velmetia.obf.mapping.ElementMapping;
import com.velmetia.obf.mapping.MappingContext;
import com.velmetia.obf.mapping.MappingNode;
import com.velmetia.obf.umlmappers.StereotypeBaseMapper;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.uml2.uml.util.UMLUtil;

/**
 * A mapping context that builds a mapping on demand for stereotype applications when none is
 * registered.
 */
public class StereotypeAwareMapper extends MappingContext
{
	
	public StereotypeAwareMapper()
	{
		super();
	}

	public StereotypeAwareMapper( Diagram diagram )
	{
		super( diagram );
	}

	@Override
	protected ElementMapping findMapping( Object element, Object diagram )
	{
		ElementMapping stmap = super.findMapping( element, diagram );
		
		// Only dynamic EMF objects that UMLUtil recognises as stereotype applications get a
		// fallback mapping. Other unmapped elements still yield null.
		if ( stmap == null && element instanceof DynamicEObjectImpl && UMLUtil.getStereotype( (EObject) element ) != null )
		{
			stmap = createStereotypeMapping( (EObject) element );
		}
		
		return stmap;
	}

	/**
	 * Returns null if a class handler cannot be resolved; the error is logged, not thrown.
	 */
	protected ElementMapping createStereotypeMapping( EObject element )
	{
		MappingNode stmap = null;
		ClassHandler handler = null;
		try
		{
			handler = classHandlerProvider.getClassHandler( element );
			stmap = createMapping( true, handler, classHandlerProvider.getClassHandlerForType( StereotypeInstance.class ), new String[0] );
		}
		catch ( ClassNotFoundException e )
		{
			ErrorLog.getInstance().log( e );
		}
		
		if ( stmap != null )
		{
			stmap.getMappers().add( new StereotypeBaseMapper() );
			// Registering it lets later lookups for the same handler find it through
			// super.findMapping instead of building it again.
			registerMapping( handler, stmap );
		}
		
		return stmap;
	}
}
