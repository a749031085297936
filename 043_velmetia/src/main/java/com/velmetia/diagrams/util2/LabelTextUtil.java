package com.velmetia.diagrams.util2;

import com.velmetia.diagrams.DiagramsFactory;
import com.velmetia.diagrams.NamedNode;
import com.velmetia.diagrams.TextLabel;

/**
 * Utility class for labels in diagrams. 
 */
public class LabelTextUtil extends VisibilityUtil {
	/**
	 * Inhibits instantiation.
	 */
	protected LabelTextUtil() {
	}

	/**
	 * Returns the text content of the given labelled element.
	 * @return The label text of the given {@link NamedNode#getLabel()}
	 * element, or <code>null</code> if the label has not been set.
	 */
	public static String getLabelText(NamedNode e) {
		// A null element throws NullPointerException. Only a missing label maps to null.
		return (e.getLabel() != null) ? e.getLabel().getText() : null;
	}

	/**
	 * Sets the given text in an element's label.
	 * The label is created, if not existing yet.
	 * @param e The labelled element on which set the label text.
	 * @param s The text to set in the label.
	 */
	public static void setLabelText(NamedNode e, String s) {
		TextLabel l = e.getLabel();
		// The label is created even when s is null, so clearing the text still leaves a label
		// attached.
		if (l == null) {
			l = DiagramsFactory.eINSTANCE.createTextLabel();
			e.setLabel(l);
		}
		l.setText(s);
	}

}
