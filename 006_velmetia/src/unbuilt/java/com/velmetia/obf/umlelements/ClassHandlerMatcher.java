/*
 * Base for value mappings that accept a class handler by comparing it with one target handler,
 * either exactly or including subtypes. The target is resolved from an EClass during construction,
 * or from a class name on the first accepts call, and is then cached in classHandler.
 */
package com.velmetia.obf.umlelements;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.uml.messages.UmlLabPlugin;

import org.eclipse.emf.ecore.EClass;

public abstract class ClassHandlerMatcher implements ValueMapping
{
	private final String className;

	private final boolean matchSubtypes;

	/**
	 * Null until resolved; set once by the EClass constructor or by the first successful name
	 * lookup.
	 */
	private ClassHandler classHandler;

	public ClassHandlerMatcher( String className, boolean matchSubtypes )
	{
		this.className = className;
		this.matchSubtypes = matchSubtypes;
	}

	public ClassHandlerMatcher( EClass eClass, boolean matchSubtypes )
	{
		try {
			this.classHandler = this.getFeatureAccessModule().getClassHandlerForType( eClass );
			this.className = null;
			this.matchSubtypes = matchSubtypes;
		}
		catch ( ClassNotFoundException ex ) {
			throw new RuntimeException( "Classloader problems?!", ex );
		}
	}

	protected FeatureAccessModule getFeatureAccessModule()
	{
		return UmlLabPlugin.getInstance().getFeatureAccessModule();
	}


	@Override
	public boolean accepts( ClassHandler handler )
	{
		if ( this.classHandler == null && this.className != null ) {
			try {
				this.classHandler = this.getFeatureAccessModule().getClassHandler( this.className );
			}
			catch ( ClassNotFoundException ex ) {
				// An unresolvable name rejects the handler, and the lookup is retried on the next
				// call.
				return false;
			}
		}

		if ( this.classHandler != null ) {
			return this.matchSubtypes ? this.classHandler.isAssignableFrom( handler ) : this.classHandler.equals( handler );
		}
		return false;
	}


}
