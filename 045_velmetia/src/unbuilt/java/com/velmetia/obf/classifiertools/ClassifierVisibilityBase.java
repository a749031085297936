/*
 * Palette tool that hides its main control, detail control and label while the selection holds a
 * classifier, and shows them again once the selection holds none.
 */
package com.velmetia.obf.classifiertools;

import com.velmetia.diagrams.DiagramElement;
import com.velmetia.obf.palette.EditorContext;
import com.velmetia.obf.palette.ToolBase;

import java.util.List;

public class ClassifierVisibilityBase extends ToolBase {
	/**
	 * Records the last applied state, so the controls are toggled only when the state changes.
	 */
	protected boolean hidden = false;
	
	public ClassifierVisibilityBase(EditorContext part) {
		super(part);
	}
	
	public void updateVisibility(List<DiagramElement> list) {
		// With any context other than ClassifierPalette, the method does nothing and visibility
		// stays as it is.
		if (context instanceof ClassifierPalette) {
			boolean contains = ((ClassifierPalette)context).containsClassifier(list);
			
			if (contains && !hidden) {
				mainControl.setVisible(false);
				detailControl.setVisible(false);
				label.setVisible(false);
				hidden = true;
			} else if (!contains && hidden) {
				mainControl.setVisible(true);
				detailControl.setVisible(true);
				label.setVisible(true);
				hidden = false;
			}
		}
	}
}
