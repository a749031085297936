/*
 * Shows lower and upper multiplicity bounds on a range label of the shape, for multiplicity
 * elements and operations. apply reads the bounds and creates the label if it is missing. It
 * writes min, max and formatted text only when they differ. It then binds or unbinds
 * property-change listeners on the lower and upper value specifications. refresh drops both
 * bindings.
 */
package com.velmetia.obf.sync;

import com.velmetia.diagrams.DiagramsFactory;
import com.velmetia.diagrams.RangeLabel;
import com.velmetia.diagrams.RangeElement;
import com.velmetia.diagram.io.PropertyChangeBinding;
import com.velmetia.diagrams.mapper.Handler;
import com.velmetia.diagrams.mapper.VisualElementAdapter;
import com.velmetia.obf.labels.LabelFormatter;

import org.eclipse.uml2.uml.MultiplicityElement;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.ParameterDirectionKind;
import org.eclipse.uml2.uml.ValueSpecification;

public class MultiplicitySync extends Handler {
	
	@Override
	public void apply(VisualElementAdapter upd) {
		syncMultiplicity(upd);
	}

	private void syncMultiplicity(VisualElementAdapter upd) {
		// The defaults of 1..1 apply when the element is neither a MultiplicityElement nor an
		// Operation.
		int lower = 1;
		int upper = 1;
		ValueSpecification lowerValue = null;
		ValueSpecification upperValue = null;
		
		RangeElement shape = (RangeElement) upd.getDiagramItem();
		if (upd.getElement() instanceof MultiplicityElement) {
			MultiplicityElement me = (MultiplicityElement) upd.getElement();
			lower = me.getLower();
			upper = me.getUpper();
			lowerValue = me.getLowerValue();
			upperValue = me.getUpperValue();
			if (me instanceof Parameter && ((Parameter)me).getDirection()
			    == ParameterDirectionKind.RETURN_LITERAL) {
				// A return parameter shows its bounds on the containing shape rather than on its
				// own. That container may be null, and the check below then ends the sync.
				shape = (RangeElement) shape.eContainer();
			}
		} else if (upd.getElement() instanceof Operation) {
			Operation operation = (Operation) upd.getElement();
			lower = operation.getLower();
			upper = operation.getUpper();
		}
		if( shape == null) {
			return;
		}
		RangeLabel range = shape.getCardinality();
		if (range == null) {
			range = DiagramsFactory.eINSTANCE.createRangeLabel();
			shape.setCardinality(range);
		}
		if (range.getMin() != lower) {
			range.setMin(lower);
		}
		if (range.getMax() != upper) {
			range.setMax(upper);
		}
		String formatted = LabelFormatter.formatMultiplicity(lower, upper);
		// The identity test covers the case where both are null and equals covers the rest, so a
		// null formatted value still clears a non-null label.
		if (formatted != range.getLabel() &&
		    (formatted == null || !formatted.equals(range.getLabel()))) {
			range.setLabel(formatted);
		}
		// Binds only when a value specification exists. Otherwise any earlier binding under the
		// same key is removed so it does not outlive the value.
		if (lowerValue != null) {
			PropertyChangeBinding.bind(this, upd, lowerValue, "lowerValue"); //$NON-NLS-1$
		} else {
			PropertyChangeBinding.unbind(this, upd, "lowerValue"); //$NON-NLS-1$
		}
		if (upperValue != null) {
			PropertyChangeBinding.bind(this, upd, upperValue, "upperValue"); //$NON-NLS-1$			
		} else {
			PropertyChangeBinding.unbind(this, upd, "upperValue"); //$NON-NLS-1$			
		}
	}

	public void refresh(VisualElementAdapter upd) {
		PropertyChangeBinding.unbind(this, upd, "lowerValue"); //$NON-NLS-1$
		PropertyChangeBinding.unbind(this, upd, "upperValue"); //$NON-NLS-1$		
	}
	
	public void dispose() {
	}

}
