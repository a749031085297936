package com.velmetia.obf.navigator;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.navigator.ILinkHelper;

/**
 * Extension interface that allows a model navigator link helper 
 * to link an editor with a selection.
 * 
 * @see LinkingNavigator
 */
public interface EditorLinkHelper extends ILinkHelper {
	
	/**
	 * Asks me to link an <code>editor</code> with a <code>selection</code>
	 * of semantic model elements, presumably by activating the <code>editor</code>
	 * and revealing any appropriate <em>representation</em> of the
	 * <code>selection</code> in it.
	 * 
	 * @param editor an editor to link with a <code>selection</code>
	 * @param selection the <code>selection</code> of semantic model elements to be shown
	 * 		and selected in the <code>editor</code>
	 */
	void linkEditor(IEditorPart editor, IStructuredSelection selection);
}
