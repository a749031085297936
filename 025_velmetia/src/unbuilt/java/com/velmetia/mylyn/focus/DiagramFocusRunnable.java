/*
 * Fans a batch of context change events out to the open diagram editors whose focus mode is on,
 * posting one EditorEventRunnable per editor to that editor's display. The updatedEditors list is
 * shared by all those runnables and collects the editors they find in need of a refresh.
 */
package com.velmetia.mylyn.focus;

import com.velmetia.obf.focus.FocusDiagramHelper;
import com.velmetia.obf.editor.DiagramEditor;
import com.velmetia.obf.workbench.EditorUtil;

import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.widgets.Display;

class DiagramFocusRunnable implements Runnable {

	final EditorFocusJob job;
	private final List events;
	private final List updatedEditors;

	DiagramFocusRunnable(EditorFocusJob job, List events, List updatedEditors) {
		this.job = job;
		this.events = events;
		this.updatedEditors = updatedEditors;
	}

	public void run() {
		List openDiagrams = EditorUtil.getOpenDiagrams();
		if (openDiagrams == null) {
			return;
		}

		for (Iterator it = openDiagrams.iterator(); it.hasNext();) {
			final DiagramEditor diagram = (DiagramEditor) it.next();
			// Editors with focus off never see the events.
			if (!FocusDiagramHelper.isFocusActive(diagram)) {
				continue;
			}

			Display display = diagram.getSite().getShell().getDisplay();
			display.asyncExec(new EditorEventRunnable(this, diagram, events, updatedEditors));
		}
	}

}
