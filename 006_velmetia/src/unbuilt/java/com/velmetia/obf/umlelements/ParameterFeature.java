/*
 * Builds UML parameters inside a behavioral feature from the name, type, upper and eContainer
 * parameters. With a type, the builder gets an owned parameter with that name and classifier type,
 * creating it when absent; without a type, it only looks up an existing parameter by name. A found
 * or created parameter then takes its upper bound from the upper value.
 */
package com.velmetia.obf.umlelements;

import com.velmetia.features.ClassHandler;
import com.velmetia.obf.ast.Variable;
import com.velmetia.modelmapping.Diagnostics;
import com.velmetia.modelmapping.EvaluationOptions;
import com.velmetia.modelmapping.InfoNode;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.values.Value;

import org.eclipse.uml2.uml.BehavioralFeature;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.UMLPackage;

public class ParameterFeature extends ClassHandlerMatcher
{

	/**
	 * Same key as the typed element type feature used by PropertyFeature; OperationFeature reads
	 * parameter builder types under this key too.
	 */
	public static final String TYPE = PropertyFeature.TYPE;

	/**
	 * Key for the upper multiplicity bound, given as text and parsed as an int.
	 */
	public static final String UPPER = UMLPackage.eINSTANCE.getMultiplicityElement_Upper().getName();

	/**
	 * Default constructor
	 */
	public ParameterFeature()
	{
		super( Parameter.class.getName(), true );
	}

	@Override
	public Object createAccess( ClassHandler handler, Variable feature, InfoNode node )
	{
		return new ParameterEvaluator( handler );
	}


	private final class ParameterEvaluator extends AbstractMarkedBuilder
	{

		/**
		 * @param handler type of the object
		 */
		private ParameterEvaluator( ClassHandler handler )
		{
			super( handler );
		}

		@Override
		protected Object build( InfoNode node, EvaluationOptions options, Diagnostics diags )
		{
			Parameter parameter = null;

			ObjectValue containerRef = (ObjectValue) this.getParameters().get( "eContainer" );
			Value nameV = (Value) this.getParameters().get( ParameterFeature.NAME_KEY );
			// Both the container and the name are required; without either the result is null.
			if ( containerRef != null && nameV != null ) {
				Object container = containerRef.getValue();
				String name = nameV.getStringValue();
				ObjectValue typeV = (ObjectValue) this.getParameters().get( ParameterFeature.TYPE );
				if ( typeV != null ) {
					Object type = typeV.getValue();
					// A type that is not a classifier, or a container that is not a behavioral
					// feature, yields no parameter.
					if ( type instanceof Classifier && container instanceof BehavioralFeature ) {
						parameter = ( (BehavioralFeature) container ).getOwnedParameter( name, (Type) type, false, true );
					}
				}
                else if ( container instanceof BehavioralFeature ) {
                    // No creation on this path: a missing parameter leaves the result null.
                    parameter = ( (BehavioralFeature) container ).getOwnedParameter( name, null );
                }
				if ( parameter != null ) {
					//We might have multiplicity information
					Value upper = (Value) this.getParameters().get( UPPER );
					if ( upper != null ) {
						// Integer.parseInt throws on non-numeric text; an existing parameter's
						// upper bound is overwritten too.
						parameter.setUpper( Integer.parseInt( upper.getStringValue() ) );
					}
				}
			}
			return parameter;
		}

		@Override
		public boolean acceptsParameter( String parameter )
		{
			if ( ParameterFeature.NAME_KEY.equals( parameter )
					|| ParameterFeature.TYPE.equals( parameter )
					|| ParameterFeature.UPPER.equals( parameter )
					|| "eContainer".equals( parameter ) ) {
				return true;
			}
			return false;
		}
	}

}
