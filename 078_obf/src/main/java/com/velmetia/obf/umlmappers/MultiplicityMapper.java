/*
 * Shows the bounds of a multiplicity element or an operation on a RangeElement's cardinality
 * label. It also watches the element's bound value specifications. mapMultiplicity reads lower and
 * upper and creates the RangeLabel when it is missing. It writes min, max and the LabelFormatter
 * text only where they differ. It attaches an ElementFeatureListener for each non-null lowerValue
 * and upperValue, and detaches it when that value is null. refresh detaches both listeners.
 */
package com.velmetia.obf.umlmappers;

import com.velmetia.diagrams.DiagramsFactory;
import com.velmetia.diagrams.RangeLabel;
import com.velmetia.diagrams.RangeElement;
import com.velmetia.obf.labels.LabelFormatter;
import com.velmetia.diagrams.mapper.Handler;
import com.velmetia.diagrams.mapper.VisualElementAdapter;
import com.velmetia.obf.umlio.ElementFeatureListener;

import org.eclipse.uml2.uml.MultiplicityElement;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.ParameterDirectionKind;
import org.eclipse.uml2.uml.ValueSpecification;

/**
 * Copies the lower and upper bounds and a formatted label onto the target's RangeLabel, creating
 * the RangeLabel when it is absent.
 */
public class MultiplicityMapper extends Handler
{
	@Override
	public void apply( VisualElementAdapter element )
	{
		mapMultiplicity( element );
	}

	private void mapMultiplicity( VisualElementAdapter element )
	{
		// Both bounds stay at 1 when the element is neither a MultiplicityElement nor an
		// Operation, so the label is then formatted from 1 and 1.
		int lower = 1;
		int upper = 1;
		ValueSpecification lowerValue = null;
		ValueSpecification upperValue = null;

		RangeElement diagramElement = (RangeElement) element.getDiagramItem();
		if ( element.getElement() instanceof MultiplicityElement )
		{
			MultiplicityElement modelElement = (MultiplicityElement) element.getElement();
			lower = modelElement.getLower();
			upper = modelElement.getUpper();
			lowerValue = modelElement.getLowerValue();
			upperValue = modelElement.getUpperValue();
			if ( modelElement instanceof Parameter 
			  && ((Parameter) modelElement).getDirection() == ParameterDirectionKind.RETURN_LITERAL )
			{
				// A return parameter's bounds are shown on the container of its diagram item,
				// which must then be a RangeElement; a null container makes the method return at
				// the check below.
				diagramElement = (RangeElement) diagramElement.eContainer();
			}
		}
		else if ( element.getElement() instanceof Operation )
		{
			Operation modelElement = (Operation) element.getElement();
			lower = modelElement.getLower();
			upper = modelElement.getUpper();
		}

		if ( diagramElement == null )
			return;
		
		RangeLabel multiplicity = diagramElement.getCardinality();
		if ( multiplicity == null )
		{
			multiplicity = DiagramsFactory.eINSTANCE.createRangeLabel();
			diagramElement.setCardinality( multiplicity );
		}

		// Each setter runs only when the value changed, so an unchanged multiplicity does not set
		// any feature again.
		if ( multiplicity.getMin() != lower )
		{
			multiplicity.setMin( lower );
		}

		if ( multiplicity.getMax() != upper )
		{
			multiplicity.setMax( upper );
		}

		String label = LabelFormatter.formatMultiplicity( lower, upper );
		
		// The identity test covers the case where both texts are null, and equals then compares
		// the texts.
		if ( label != multiplicity.getLabel() && ( label == null || ! label.equals( multiplicity.getLabel() ) ) )
		{
			multiplicity.setLabel( label );
		}

		// must check value specifications for changes, or else changing them
		// after mapping won't be reflected by the multiplicity.

		if ( lowerValue != null ) ElementFeatureListener.attach( this, element, lowerValue, "lowerValue" );
			else ElementFeatureListener.detach( this, element, "lowerValue" );

		if ( upperValue != null ) ElementFeatureListener.attach( this, element, upperValue, "upperValue" );
			else ElementFeatureListener.detach( this, element, "upperValue" );
	}

	/**
	 * Only the two listeners are detached; the RangeLabel and its values are left as they are.
	 */
	public void refresh( VisualElementAdapter element )
	{
		ElementFeatureListener.detach( this, element, "lowerValue" );
		ElementFeatureListener.detach( this, element, "upperValue" );
	}

	public void dispose()
	{
	}

}
