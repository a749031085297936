package com.velmetia.obf.testers;

import com.velmetia.diagrams.DiagramNode;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.editor.DiagramEditor;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.gef.EditPart;

/**
 * A tester used to determine whether or not a diagram element is receiving some
 * kind of relationship (and is currently hidden). This tester currently only
 * acts on diagram nodes.
 * 
 */
public class HiddenRelationshipsTester extends PropertyTester {
	/* (non-Javadoc)
	 * @see org.eclipse.core.expressions.IPropertyTester#test(java.lang.Object, java.lang.String, java.lang.Object[], java.lang.Object)
	 */
	@Override
	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
		final Object expected = expectedValue;
		if(!(expected == null || expected instanceof Boolean)) {
			throw new IllegalArgumentException("Expected a boolean but got " + expected.getClass()); //$NON-NLS-1$
		}
		// A null expected value counts as false, so with no value the test passes when no hidden
		// relationship exists.
		final boolean match = expected == null ? false : ((Boolean)expected).booleanValue();
		
		// Look for elements related to this one
		boolean hiddenRelationships = false;
		// Other properties, receivers and non-node models leave the flag false.
		if("hiddenRelationships".equals(property) && receiver instanceof EditPart) { //$NON-NLS-1$
			final EditPart part = (EditPart)receiver;
			if(part.getModel() instanceof DiagramNode) {
				final DiagramNode node = (DiagramNode)part.getModel();
				final DiagramEditor parentEditor = DiagramUtils.getEditorOf((EditPart)receiver);
				// See if we can find any elements for this
				if(!DiagramUtils.findRelatedDiagramElements(parentEditor, node, true).isEmpty()) {
					hiddenRelationships = true;
				}
			}
		}
		
		return hiddenRelationships == match;
	}
}
