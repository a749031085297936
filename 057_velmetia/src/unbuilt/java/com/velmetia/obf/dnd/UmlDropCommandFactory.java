package com.velmetia.obf.dnd;

import com.velmetia.diagrams.commands.CommandFactory;
import com.velmetia.diagrams.commands.ContainmentCommand;
import com.velmetia.diagrams.commands.ElementCommand;
import com.velmetia.diagrams.commands.NodeCreateCommand;
import com.velmetia.diagrams.commands.ReorderCommand;
import com.velmetia.diagrams.commands.SelectElementsCommand;
import com.velmetia.diagrams.commands.SetConstraintCommand;
import com.velmetia.diagrams.editor.DiagramEditor;
import com.velmetia.diagrams.editpart.Messages;
import com.velmetia.obf.drop.DropRequest;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.uml2.uml.Behavior;
import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Stereotype;

/**
 * Builds the drop command for UML elements. If any dropped object is not of an accepted type, no
 * command is built at all.
 */
public abstract class UmlDropCommandFactory implements CommandFactory {

	private List<Class<?>> allowedTypes;
	private List<Class<?>> excludedTypes;

	/**
	 * Obtain allowed types, by default {@link Comment} and {@link Stereotype}.
	 * @return list of types.
	 */
	private List<Class<?>> getAllowedTypes() {
		if (allowedTypes == null)
			allowedTypes = defaultAllowedTypes();
		return allowedTypes;
	}

	/**
	 * Obtain types whose instances are never accepted for a drop.
	 * @return list of types.
	 */
	private List<Class<?>> getExcludedTypes() {
		if (excludedTypes == null)
			excludedTypes = defaultExcludedTypes();
		return excludedTypes;
	}

	/**
	 * Method called in {@link #getAllowedTypes()} and cached into field.
	 * @return list of types.
	 */
	protected List<Class<?>> defaultAllowedTypes() {
		List<Class<?>> list = new ArrayList<Class<?>>();
		list.add(Comment.class);
		list.add(Stereotype.class);
		return list;
	}

	/**
	 * Method called in {@link #getExcludedTypes()} and cached into field.
	 * @return list of types.
	 */
	protected List<Class<?>> defaultExcludedTypes() {
		List<Class<?>> list = new ArrayList<Class<?>>();
		list.add(Behavior.class); // subsumes interactions
		list.add(Model.class);
		list.add(Profile.class);
		return list;
	}

	/**
	 * Override to instantiate correct {@link NodeCreateCommand}.
	 * @param editor the diagram instance owning the whole command.
	 * @return the create command for a dropped element; if null, none is set.
	 */
	protected abstract NodeCreateCommand createDropCommand(DiagramEditor editor);

	/**
	 * Create a compound command that places each dropped element at the drop location,
	 * selects the dropped elements and finally reorders them.
	 * @param request the drop request.
	 * @param editor the diagram instance owning the whole command.
	 * @return the command, or null if nothing acceptable was dropped.
	 */
	@Override
	public Command createCommand(DropRequest request, DiagramEditor editor) {
		final List<Element> list = new LinkedList<Element>();
		List<?> objects = request.getObjects();
		if (objects != null) {
			for (Object item : objects) {
				// A single unacceptable object rejects the whole drop, not just that object.
				if (isModelElement(item))
					list.add((Element)item);
				else
					return null;
			}
		}
		// This also covers a request whose object list is null.
		if (list.size() == 0)
			return null;
		Point location = request.getLocation();
		GraphicalViewer viewer = (GraphicalViewer)editor.getAdapter(GraphicalViewer.class);
		// Converts the drop point by dividing by the zoom and then adding the viewport's view
		// location. For example, at zoom 2.0 with the view at (100, 50), a drop at (40, 60)
		// becomes (20, 30) and then (120, 80). The viewer must hold a ZoomManager under this
		// property key.
		location.scale(1F / (float)((ZoomManager)viewer.getProperty(ZoomManager.class.toString())).getZoom());
		if (viewer.getControl() instanceof FigureCanvas)
			location.translate(((FigureCanvas)viewer.getControl()).getViewport().getViewLocation());
		// make command objects
		final CompoundCommand cc = new CompoundCommand(Messages.UMLElementDropHandler_0);
		for (Element element : list) {
			ElementCommand operation = new ElementCommand(editor, element);
			// A fresh create command is requested for each element. Null leaves that element
			// command without one.
			NodeCreateCommand attempt = createDropCommand(editor);
			if (attempt != null)
				operation.setNodeCreateCommand(attempt);
			SetConstraintCommand setCons = new SetConstraintCommand(editor);
			// Every element is placed at the same point, but each gets its own copy so no Point is
			// shared between commands.
			setCons.setLocation(location.getCopy());
			operation.setConstraintCommand(setCons);
			cc.add(operation);
			cc.add(new ContainmentCommand(editor));
			SelectElementsCommand select = new SelectElementsCommand(editor);
			select.setElements(list);
			cc.add(select);
		}
		// reorder if feasible
		if (cc.canExecute())
			cc.add(new ReorderCommand(editor, list, true, true));
		// The reorder step was appended only if the earlier steps could execute. The compound
		// command is returned either way.
		return cc;
	}

	/**
	 * Check if the type of the object is allowed, excluding the subclasses of all the excluded types.
	 * @param o the dropped object.
	 * @return true if the type is feasible.
	 */
	private boolean isModelElement(Object o) {
		// Exclusion is checked first and wins. A surviving type must then be assignable to an
		// allowed type, so subclasses and implementations count.
		boolean result = true;
		Class<?> type = o.getClass();
		for (Class<?> check : getExcludedTypes())
			if (check.isAssignableFrom(type)) {
				result = false;
				break;
			}
		if (result) {
			result = false;
			for (Class<?> check : getAllowedTypes())
				if (check.isAssignableFrom(type)) {
					result = true;
					break;
				}
		}
		return result;
	}
}
