/*
 * Collapses or expands compartments of a diagram element. For each compartment, it runs a
 * SetVisibilityCommand carrying the collapsed flag on every child the element's ContainerEditPart
 * reports. The element comes from the constructor or, as a result listener, from an operation
 * result, and a null compartment covers every CompartmentKind.
 */
package com.velmetia.command;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.gef.GraphicalViewer;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.CompartmentKind;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagrams.editparts.ContainerEditPart;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.diagrams.ElementCompartments;

/**
 * Expands or collapse the given compartment of a diagram element.
 * 
 */
public class SetCompartmentCollapsedCommand extends ResultAwareCommand {

	private final CompartmentKind compartment;
	private final boolean collapsed;

	public SetCompartmentCollapsedCommand(DiagramEditor editor,
			CompartmentKind compartment, boolean collapsed) {
		this(editor, null, compartment, collapsed);
	}

	public SetCompartmentCollapsedCommand(DiagramEditor editor,
			DiagramObject element, CompartmentKind compartment, boolean collapsed) {
		// The label is chosen by the collapsed flag.
		super(
				collapsed ? EditorMessages.SetCompartmentCollapsedCommand_0
						: EditorMessages.SetCompartmentCollapsedCommand_1,
				element, editor);
		this.compartment = compartment;
		this.collapsed = collapsed;
	}

	@Override
	public void execute() {
		// An element that is not a ElementCompartments is ignored.
		if (getElement() instanceof ElementCompartments) {
			ElementCompartments deo = (ElementCompartments) getElement();
			// A null compartment applies the change to every CompartmentKind value.
			if (compartment == null) {
				for (CompartmentKind compartment : CompartmentKind.values()) {
					collapseCompartment(deo, compartment);
				}
			} else {
				collapseCompartment(deo, compartment);
			}
		}
	}

	@Override
	protected void executeWithResult(ExecutionResult<?> result) {
		Object deo = result.getElement();
		// A result with no DiagramObject is ignored here rather than throwing as the parent does.
		if (deo instanceof DiagramObject) {
			setElement((DiagramObject) deo);
			execute();
		}
	}

	protected void collapseCompartment(ElementCompartments bb,
			CompartmentKind compartment) {
		List<? extends DiagramObject> compartmentElements = findCompartmentChildren(
				(DiagramObject) bb, compartment);
		// Null means there is no viewer or no ContainerEditPart registered for the element, so
		// nothing changes.
		if (compartmentElements == null) {
			return;
		}
		for (Iterator iterator = compartmentElements.iterator(); iterator
				.hasNext();) {
			DiagramObject element = (DiagramObject) iterator.next();

			// Each child gets its own visibility command, which is executed at once with the
			// collapsed flag.
			final SetVisibilityCommand command = new SetVisibilityCommand(
					getEditor(), element, collapsed);
			command.execute();
		}
	}

	protected List<? extends DiagramObject> findCompartmentChildren(
			DiagramObject bb, CompartmentKind compartment) {
		// The editor is adapted to its graphical viewer, whose registry maps the model element to
		// its edit part.
		Object object = getEditor().getAdapter(GraphicalViewer.class);
		GraphicalViewer viewer = null;
		if (object != null) {
			viewer = (GraphicalViewer) object;
			Map editPartRegistry = viewer.getEditPartRegistry();
			Object part = editPartRegistry.get(bb);
			if (part instanceof ContainerEditPart) {
				return ((ContainerEditPart) part)
						.getCompartmentChildren(compartment);
			}
		}
		return null;
	}
}
