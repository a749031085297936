/*
 * Removes stale content from a diagram resource and reports what it removed as statuses. doExecute
 * first lets the mapper drop detached visuals. It then scans the resource for diagram objects and
 * collects the root containers of objects they reference that belong to no resource, then removes
 * each such root. Progress is split 50/10/30/10 over these steps.
 */
package com.velmetia.commands;

import com.velmetia.diagrams.DiagramGraph;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.diagrams.mapper.DiagramMapper;
import com.velmetia.umllab.operation.UmlCommand;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

public class CleanUpDiagramCommand extends
		UmlCommand<CleanUpDiagramCommand.CleanUpDiagramParameters> {

	public static class CleanUpDiagramFactory
			extends
			UmlCommandFactory<CleanUpDiagramCommand, CleanUpDiagramParameters> {

		@Override
		public CleanUpDiagramCommand create(CleanUpDiagramParameters params) {
			return new CleanUpDiagramCommand(params);
		}

	}

	public static class CleanUpDiagramParameters extends
			UmlCommandArguments {

		public final DiagramGraph diagram;
		public final DiagramMapper elementSource;

		public CleanUpDiagramParameters(DiagramGraph diagram,
				DiagramMapper elementSource) {
			this.diagram = diagram;
			this.elementSource = elementSource;
		}
	}

	public CleanUpDiagramCommand(CleanUpDiagramParameters params) {
		super("Clean up diagram", params); // $NON-NLS-1$
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException, CoreException {
		DiagramGraph diagram = getData().diagram;
		DiagramMapper lookup = getData().elementSource;
		SubMonitor progress = SubMonitor.convert(monitor, getLabel(), 100);
		Collection<Object> statuses = new ArrayList<Object>();
		// Without a mapper, its half of the 100 units is dropped, so the three later children
		// (10+30+10) fill the whole bar.
		if (lookup != null) {
			statuses.addAll(lookup.removeDetachedVisuals());
			progress.worked(50);
		} else
			progress.setWorkRemaining(50);
		SubMonitor subprogress = progress.newChild(10);
		subprogress.beginTask("Collecting diagram items", 100); //$NON-NLS-1$
		List<DiagramObject> diagElems = new ArrayList<DiagramObject>();
		List<EObject> danglingElements = new ArrayList<EObject>();
		for (Iterator<EObject> iter = diagram.eResource().getAllContents(); iter
				.hasNext();) {
			EObject e = iter.next();
			if (e instanceof DiagramObject)
				diagElems.add((DiagramObject) e);
			// The item count isn't known up front, so each item takes 1 unit and the remainder is
			// reset to 100; the bar keeps moving without reaching its end.
			subprogress.worked(1);
			subprogress.setWorkRemaining(100);
		}
		subprogress.done();
		SubMonitor subprogress2 = progress.newChild(30);
		subprogress2.beginTask("Collecting cross-references", //$NON-NLS-1$
				diagElems.size());
		for (DiagramObject de : diagElems) {
			for (@SuppressWarnings("unchecked")
			Iterator<EObject> iter = de
					.eCrossReferences().iterator(); iter.hasNext();) {
				EObject xxx = iter.next();
				// a referenced object outside any resource, other than the
				// model element itself, is dangling
				if (xxx.eResource() == null && xxx != de.getModelElement()) {
					// Taking the root container handles a detached subtree once, however many of
					// its objects are referenced; contains keeps the list free of duplicates.
					EObject root = EcoreUtil.getRootContainer(xxx, false);
					if (!danglingElements.contains(root))
						danglingElements.add(root);
				}
			}
			subprogress2.worked(1);
		}
		subprogress2.done();
		SubMonitor subprogress3 = progress.newChild(10);
		subprogress3.beginTask("Collecting cross-references", //$NON-NLS-1$
				danglingElements.size());
		for (EObject o : danglingElements) {
			// Each removed root gets an INFO status naming it, with an exception built from the
			// same name.
			statuses
					.add(new Status(
							IStatus.INFO,
							"com.velmetia.diagrams.editor", EditorMessages.Editor_14 + o, new RuntimeException(EditorMessages.Editor_15 + o + EditorMessages.Editor_16))); //$NON-NLS-1$
			// Dangling diagram objects remove themselves. Other objects are first attached to the
			// diagram resource, so EcoreUtil.delete searches that resource when clearing
			// references to them.
			if (o instanceof DiagramObject)
				((DiagramObject) o).removeYou();
			else {
				diagram.eResource().getContents().add(o);
				EcoreUtil.delete(o);
			}
			subprogress3.worked(1);
		}
		subprogress3.done();
		// OK_STATUS is returned only when neither the mapper nor the scan produced a status.
		if (statuses.isEmpty())
			return Status.OK_STATUS;
		// IStatus.OK is passed as the status code; the MultiStatus severity follows its children,
		// so INFO entries lift it above OK.
		return new MultiStatus(
				"com.velmetia.diagrams.editor", IStatus.OK, statuses.toArray(new IStatus[statuses.size()]), EditorMessages.Editor_17, null); //$NON-NLS-1$
	}

}
