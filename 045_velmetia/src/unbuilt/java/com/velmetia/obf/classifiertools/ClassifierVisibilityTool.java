/*
 * Component-style palette tool that hides all eight of its widgets while the selection contains a
 * classifier, and restores them when it no longer does. It uses the same palette check as
 * ClassifierVisibilityBase.
 */
package com.velmetia.obf.classifiertools;

import com.velmetia.diagrams.DiagramElement;
import com.velmetia.obf.palette.ComponentTool;
import com.velmetia.obf.palette.EditorContext;

import java.util.List;

public class ClassifierVisibilityTool extends ComponentTool {
	/**
	 * A private shown/hidden flag of its own. Each branch below fires only on a change, so
	 * repeated refreshes with the same selection make no widget calls.
	 */
	private boolean hidden = false;

	public ClassifierVisibilityTool(EditorContext part) {
		super(part);
	}

	@Override
	public void updateVisibility(List<DiagramElement> list) {
		// Outside a ClassifierPalette context, no widget changes.
		if (context instanceof ClassifierPalette) {
			boolean contains = ((ClassifierPalette)context).containsClassifier(list);

			if (contains && !hidden) {
				captionLabel.setVisible(false);
				selectionViewer.getControl().setVisible(false);
				captionControl.setVisible(false);
				label.setVisible(false);
				optionControl.setVisible(false);
				settingControl.setVisible(false);
				actionControl.setVisible(false);
				extraControl.setVisible(false);
				hidden = true;
			} else if (!contains && hidden) {
				captionLabel.setVisible(true);
				selectionViewer.getControl().setVisible(true);
				captionControl.setVisible(true);
				label.setVisible(true);
				optionControl.setVisible(true);
				settingControl.setVisible(true);
				actionControl.setVisible(true);
				extraControl.setVisible(true);
				hidden = false;
			}
		}
	}

}
