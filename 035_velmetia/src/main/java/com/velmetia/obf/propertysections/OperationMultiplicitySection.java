/*
 * Handles the multiplicity of UML operations. It maps the base class's untyped bound getters and
 * setBounds onto Operation lower and upper values, and queues a SetMultiplicityCommand argument
 * only when a bound actually changes.
 */
package com.velmetia.obf.propertysections;

import com.velmetia.umllab.operation.SetMultiplicityCommand;
import com.velmetia.umllab.operation.UmlCommand.UmlCommandArguments;

import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Operation;

public class OperationMultiplicitySection extends AbstractMultiplicitySection {
    
    protected void addMultiplicityChange(Operation element,
	    int lower, int upper, List<UmlCommandArguments> cmds) {
	// Skips unchanged operations. For example, an operation already at 0..1 given 0..1 adds
	// nothing, while 1..1 adds one command argument.
	if (element.getLower() != lower || element.getUpper() != upper)
	    cmds.add(new SetMultiplicityCommand.Arguments(element, lower, upper));
    }
    
    @Override
    protected void collectElements(ISelection selection) {
	// Only Operations are collected, which the casts in getUpper, getLower and setBounds rely on.
	loadElements(selection, Operation.class, Element.class);
    }
    
    protected int getLowerBound(Operation element) {
	return element.getLower();
    }
    
    protected int getUpperBound(Operation element) {
	return element.getUpper();
    }

    @Override
    protected int getUpper(Object element) {
	return getUpperBound((Operation) element);
    }

    @Override
    protected void setBounds(Object element, int lower, int upper,
	    List cmds) {
	// The raw list receives UmlCommandArguments entries.
	addMultiplicityChange((Operation) element, lower, upper, cmds);
    }

    @Override
    protected int getLower(Object element) {
	return getLowerBound((Operation) element);
    }
}
