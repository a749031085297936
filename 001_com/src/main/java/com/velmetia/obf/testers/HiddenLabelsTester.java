package com.velmetia.obf.testers;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagrams.editparts.BaseConnectionEditPart;

import java.util.Iterator;

import org.eclipse.core.expressions.PropertyTester;

/**
 * A property tester that returns <code>true</code> if one or more of a
 * connection's associated labels is hidden, <code>false</code> otherwise.
 * 
 */
public class HiddenLabelsTester extends PropertyTester {
	
	@Override
	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
		final Object expected = expectedValue;
		// The expected value must be null or a Boolean; anything else throws rather than returning
		// false.
		if(!(expected == null || expected instanceof Boolean)) {
			throw new IllegalArgumentException("Expected a boolean but got " + expected.getClass()); //$NON-NLS-1$
		}
		// A null expected value counts as false, so with no value the test passes when no label is
		// hidden.
		final boolean match = expected == null ? false : ((Boolean)expected).booleanValue();
		
		// Loop through all of the elements and stop if we find a hidden one
		boolean hiddenLabels = false;
		// For any other property or receiver hiddenLabels stays false, so the test then passes
		// exactly when false is expected.
		if("hiddenLabels".equals(property) && receiver instanceof BaseConnectionEditPart) { //$NON-NLS-1$
			final BaseConnectionEditPart connection = (BaseConnectionEditPart)receiver;
			// eContents covers only direct children of the connection model; children that are not
			// DiagramElements are skipped.
			final Iterator labels = connection.getConnectionModel().eContents().iterator();
			while(labels.hasNext()) {
				final Object o = labels.next();
				if(o instanceof DiagramObject) {
					final DiagramObject obj = (DiagramObject)o;
					hiddenLabels = !DiagramUtils.isShown(obj);
					// Stop if we have a hidden label
					if(hiddenLabels) {
						// The first hidden label is enough; later labels are not checked.
						break;
					}
				}
			}
		}
		
		return hiddenLabels == match;
	}
}
