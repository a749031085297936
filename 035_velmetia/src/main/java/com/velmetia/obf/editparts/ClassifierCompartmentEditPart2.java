package com.velmetia.obf.editparts;


import com.velmetia.diagram.ui.DiagramUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.CreateRequest;

import com.velmetia.diagrams.CompartmentType;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.diagram.ElementTypeIcons;
import com.velmetia.diagrams.classdiagram.figures.InterfaceFigure;
import com.velmetia.obf.initializers.NewElementInitializer;
import com.velmetia.obf.umlcommands.AdjustHeightCommand;
import com.velmetia.diagrams.editpolicies.ClassifierCreateEditPolicy;
import com.velmetia.obf.modelcommands.CreateEnumerationLiteralCommand;
import com.velmetia.obf.figures.BaseNodeFigure;
import com.velmetia.obf.nodefigures.ContentPaneFigure;
import com.velmetia.obf.diagramutil.Compartment;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.uml.diagrams.classifier.Enumeration2;

/**
 * Edit part for an enumeration node. It adds a literals compartment to what ClassifierEditPart
 * already provides.
 */
public class ClassifierCompartmentEditPart2 extends ClassifierEditPart {
	protected InterfaceFigure createLayoutPolicy() {
		return new InterfaceFigure(this);
	}

	@Override
	protected IFigure getChildFigure(EditPart child) {
		// Literal children go into the LITERALS compartment's content pane instead of the default
		// container, so registerAdapters must have put that compartment in first.
		if (child instanceof NamedElementEditPart) {
			return ((Compartment) getCompartments().get(CompartmentType.LITERALS))
					.getContentPane();
		}
		return super.getChildFigure(child);
	}

	@Override
	protected List<DiagramObject> getModelChildren() {
		// Literals are appended after the children the superclass reports, so they always come
		// last in child order.
		List children = super.getModelChildren();
		Enumeration2 classifier2 = getClassifier2();
		// A model that is not an Enumeration2 fails the cast in getClassifier2. Only a null
		// model skips the literals.
		if (classifier2 != null)
			DiagramUtils.addVisibleDiagramElements(children, classifier2.getLiterals());

		return children;
	}

	public Enumeration2 getClassifier2() {
		return (Enumeration2) getModel();
	}

	@Override
	public List<? extends DiagramObject> getCompartmentChildren(CompartmentType key) {
		// A read-only view, so callers cannot change the model's literal list through it.
		if (CompartmentType.LITERALS.equals(key))
			return Collections.unmodifiableList(getClassifier2().getLiterals());

		return super.getCompartmentChildren(key);
	}

	@Override
	protected void registerAdapters() {
		super.registerAdapters();

		// getChildFigure, refreshNestedVisibility and getFilteredChildren all look this
		// compartment up by the LITERALS key.
		getCompartments().put(
				CompartmentType.LITERALS,
				new Compartment(this, CompartmentType.LITERALS,
						new ContentPaneFigure()));
	}

	@Override
	protected void refreshNestedVisibility(boolean shouldRefresh) {
		// The literals compartment is refreshed first, and its result becomes the flag passed on
		// to the superclass refresh.
		super.refreshNestedVisibility(refreshCompartment(
				(Compartment) getCompartments().get(CompartmentType.LITERALS),
				shouldRefresh));
	}

	@Override
	public List<? extends DiagramObject> getFilteredChildren(CompartmentType decorationType,
			boolean visibility) {
		if (CompartmentType.LITERALS == decorationType) {
			List nestedElements = getClassifier2().getLiterals();
			if (nestedElements != null) {
				// A new list holding only the literals whose visibility matches the request. For
				// example, three literals with one hidden and visibility false give a list of one.
				List result = new ArrayList(nestedElements.size());
				for (DiagramObject element : (List<DiagramObject>) nestedElements)
					if (DiagramUtils.isShown(element) == visibility)
						result.add(element);
				return result;
			}
			return Collections.unmodifiableList(getClassifier2().getLiterals());
		}
		return super.getFilteredChildren(decorationType, visibility);
	}

	@Override
	protected void createEditPolicies() {
		super.createEditPolicies();

		installEditPolicy("LayoutEditPolicy", 
				new ClassifierCreateEditPolicy() {
					@Override
					protected Command getCreateCommand(CreateRequest req) {
						// Only the enumeration-literal tool is handled here, matched by icon
						// identity. Every other creation type falls back to the inherited policy.
						if (req.getNewObjectType() == ElementTypeIcons.elementIcon8) {
							DiagramEditor domain = DiagramUtils.getEditorOf(getHost());

							Command createCmd = new CreateEnumerationLiteralCommand(
									domain, ClassifierCompartmentEditPart2.this.getClassifier());
							((CreateEnumerationLiteralCommand) createCmd)
									.setModelSource((ClassifierCompartmentEditPart2) getHost());
							((CreateEnumerationLiteralCommand) createCmd)
									.setInitializer(new NewElementInitializer(
											domain));
							// Chaining makes the height adjustment run after the literal is
							// created, as one command that undoes together.
							return createCmd.chain(
									new AdjustHeightCommand(domain,
											(ClassifierCompartmentEditPart2) getHost()));
						}
						return super.getCreateCommand(req);
					}
				});
	}

	@Override
	protected BaseNodeFigure createMainFigure() {
		return createLayoutPolicy();
	}
}
