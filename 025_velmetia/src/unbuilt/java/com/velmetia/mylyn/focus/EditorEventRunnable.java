/*
 * Runs on one diagram editor's display and applies a batch of context events to that editor. Each
 * event that EditorFocusJob deems relevant and whose kind is listed goes to handleContextEvent. If
 * any call reports a change, the editor is added once to the updatedEditors list shared with the
 * other editors' runnables.
 */
package com.velmetia.mylyn.focus;

import com.velmetia.obf.editor.DiagramEditor;

import java.util.Iterator;
import java.util.List;

import org.eclipse.gef.GraphicalViewer;
import org.eclipse.mylyn.context.core.ContextChangeEvent;

@SuppressWarnings({ "rawtypes", "unchecked" })
class EditorEventRunnable implements Runnable {
	final DiagramFocusRunnable owner;
	private final DiagramEditor diagram;
	private final List events;
	private final List updatedEditors;

	EditorEventRunnable(DiagramFocusRunnable owner, DiagramEditor diagram, List events, List updatedEditors) {
		this.owner = owner;
		this.diagram = diagram;
		this.events = events;
		this.updatedEditors = updatedEditors;
	}

	public void run() {
		GraphicalViewer viewer = (GraphicalViewer) diagram.getAdapter(GraphicalViewer.class);
		// A disposed viewer control means the editor's view went away after this runnable was
		// posted, so the whole batch is dropped for it.
		if (viewer.getControl().isDisposed()) {
			return;
		}

		boolean refresh = false;

		for (Iterator it = events.iterator(); it.hasNext();) {
			ContextChangeEvent event = (ContextChangeEvent) it.next();
			if (!EditorFocusJob.isRelevant(event)) {
				continue;
			}

			switch (event.getEventKind()) {
			case ACTIVATED:
			case CLEARED:
			case INTEREST_CHANGED:
			case LANDMARKS_ADDED:
			case LANDMARKS_REMOVED:
			case ELEMENTS_DELETED:
				refresh |= owner.job.handleContextEvent(diagram, event);
				break;
			}
		}

		if (refresh && !updatedEditors.contains(diagram)) {
			updatedEditors.add(diagram);
		}
	}
}
