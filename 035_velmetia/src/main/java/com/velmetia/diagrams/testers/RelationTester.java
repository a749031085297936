/*
 * Answers property tests about a UML Type: whether it has outgoing relationships ("parents"),
 * inverse relationships ("children") or related relationships ("associated"), each found through
 * RelationshipFinders. The receiver is taken as a Type directly or through IAdaptable. A receiver
 * that yields no Type raises IllegalArgumentException, and so does the case where the workbench
 * has no active editor, which is detected by a walk through the active window and page.
 */
package com.velmetia.diagrams.testers;

import com.velmetia.obf.relationship.RelationshipFinders;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.uml2.uml.Type;

/**
 * A property tester to test if there is 
 * - any parent/child relationship
 * - any associations
 */
public class RelationTester extends PropertyTester {

	public RelationTester() {
		super();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.expressions.IPropertyTester#test(java.lang.Object, java.lang.String, java.lang.Object[], java.lang.Object)
	 */
	public boolean test(Object receiver, String property, Object[] args,
			Object expectedValue) {
		// Any property name other than the three handled below leaves this false.
		boolean result = false;
		
		Type type = null;
		if (receiver instanceof Type) {
			type = (Type) receiver;
		} else if (receiver instanceof IAdaptable) {
			// An IAdaptable receiver is asked for a Type adapter. A null answer leaves type unset,
			// which leads to the exception below.
			Object adapted = ((IAdaptable) receiver).getAdapter(Type.class);
			if (adapted != null) {
				type = (Type) adapted;
			}
		}
		if (type == null) {
			throw new IllegalArgumentException("Expected instanceof " + Type.class.getName() + " but got "
					+ receiver.getClass().getName());
		}
		
		// The tests need an active editor, even though the result below is computed from the type
		// alone.
		IEditorPart part = getActiveEditor();
		
		if (part == null) {
			throw new IllegalStateException("Couldn't retrieve the active editor");
		}

		// Each property is true when the matching RelationshipFinders query returns a non-empty
		// collection. The first argument is passed as null in all three queries.
		if ("parents".equals(property)) {
			result = !RelationshipFinders.getOutgoingRelationships(null, type).isEmpty();
		} else if ("children".equals(property)) {
			result = !RelationshipFinders.getInverseRelationships(null, type).isEmpty();
		} else if ("associated".equals(property)) {
			result = !RelationshipFinders.getRelatedRelationships(null, type).isEmpty();
		}
		
		return result;
	}
	
	/**
	 * Walks workbench, then active window, then active page. If any step is missing, for example
	 * when no window is active, the method returns null.
	 */
	private IEditorPart getActiveEditor() {
		IEditorPart part = null;

		IWorkbenchWindow workbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (workbenchWindow != null) {
			IWorkbenchPage workBenchPage = workbenchWindow.getActivePage();
			if (workBenchPage != null) {
				part = workBenchPage.getActiveEditor();
			}
		}
		return part;
	}
}
