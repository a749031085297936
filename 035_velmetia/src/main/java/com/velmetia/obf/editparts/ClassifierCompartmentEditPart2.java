/*
 * Shows an Enumeration2 model as a classifier node with an extra list compartment for its
 * literals. createCompartments registers that compartment next to the inherited ones.
 * getModelChildren adds the owned literals to the inherited children, and getContentPaneFor then
 * places each literal part in the compartment's pane. The layout policy handles literal creation
 * by running a create command chained with a height adjustment of the node, and leaves every other
 * creation to the inherited policy.
 */
package com.velmetia.obf.editparts;


import com.velmetia.diagram.ui.DiagramUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.CreateRequest;

import com.velmetia.diagrams.CompartmentKind;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.diagram.ElementTypeIcons;
import com.velmetia.diagrams.classdiagram.figures.InterfaceFigure;
import com.velmetia.obf.umlcommands.AdjustHeightCommand;
import com.velmetia.diagrams.editpolicies.ClassifierCreateEditPolicy;
import com.velmetia.obf.modelcommands.CreateEnumerationLiteralCommand;
import com.velmetia.obf.figures.BaseNodeFigure;
import com.velmetia.obf.figures.ListCompartmentFigure;
import com.velmetia.obf.diagramutil.Compartment;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.uml.diagrams.classifier.Enumeration2;

public class ClassifierCompartmentEditPart2 extends ClassifierEditPart {
	protected InterfaceFigure createInterfaceFigure() {
		return new InterfaceFigure(this);
	}

	@Override
	protected IFigure getContentPaneFor(EditPart child) {
		// A NamedElementEditPart shows an enumeration literal, so it goes into the literals
		// compartment's pane rather than the pane the superclass would choose.
		if (child instanceof NamedElementEditPart) {
			return ((Compartment) getCompartments().get(CompartmentKind.LITERALS_COMPARTMENT))
					.getContentPane();
		}
		return super.getContentPaneFor(child);
	}

	@Override
	protected List<DiagramObject> getModelChildren() {
		// The superclass list is handed to DiagramUtils together with the owned literals, and that
		// same list object is returned.
		List children = super.getModelChildren();
		Enumeration2 enumeration = getEnumeration();
		// A model that is not an Enumeration2 fails the cast in getEnumeration. Only a null
		// model skips the literals.
		if (enumeration != null)
			DiagramUtils.addVisibleDiagramElements(children, enumeration.getOwnedLiterals());

		return children;
	}

	public Enumeration2 getEnumeration() {
		return (Enumeration2) getModel();
	}

	@Override
	public List<? extends DiagramObject> getCompartmentChildren(CompartmentKind key) {
		// This overload does not look at visibility. It returns a read-only view of all owned
		// literals.
		if (CompartmentKind.LITERALS_COMPARTMENT.equals(key))
			return Collections.unmodifiableList(getEnumeration().getOwnedLiterals());

		return super.getCompartmentChildren(key);
	}

	@Override
	protected void createCompartments() {
		super.createCompartments();

		// getContentPaneFor, setCompartmentsVisible and getCompartmentChildren all look this
		// compartment up by the LITERALS key.
		getCompartments().put(
				CompartmentKind.LITERALS_COMPARTMENT,
				new Compartment(this, CompartmentKind.LITERALS_COMPARTMENT,
						new ListCompartmentFigure()));
	}

	@Override
	protected void setCompartmentsVisible(boolean shouldRefresh) {
		// addCompartmentFigure runs first. Its boolean result, not shouldRefresh itself, is what
		// the superclass receives.
		super.setCompartmentsVisible(addCompartmentFigure(
				(Compartment) getCompartments().get(CompartmentKind.LITERALS_COMPARTMENT),
				shouldRefresh));
	}

	@Override
	public List<? extends DiagramObject> getCompartmentChildren(CompartmentKind decorationType,
			boolean filtered) {
		if (CompartmentKind.LITERALS_COMPARTMENT == decorationType) {
			List nestedElements = getEnumeration().getOwnedLiterals();
			if (nestedElements != null) {
				// A new list holding the shown literals, or with filtered the hidden ones. For
				// example, three literals with one hidden and filtered true give a list of one.
				List result = new ArrayList(nestedElements.size());
				for (DiagramObject element : (List<DiagramObject>) nestedElements)
					if (DiagramUtils.isShown(element) != filtered)
						result.add(element);
				return result;
			}
			return Collections.unmodifiableList(getEnumeration().getOwnedLiterals());
		}
		return super.getCompartmentChildren(decorationType, filtered);
	}

	@Override
	protected void createEditPolicies() {
		super.createEditPolicies();

		installEditPolicy("LayoutEditPolicy", 
				new ClassifierCreateEditPolicy() {
					@Override
					protected Command getCreateCommand(CreateRequest req) {
						// The request's object type is compared by identity with the enumeration
						// literal icon constant. Any other type falls through to the inherited
						// create logic.
						if (req.getNewObjectType() == ElementTypeIcons.enumerationLiteralIcon) {
							DiagramEditor domain = DiagramUtils.getEditorOf(getHost());

							// The literal is created for this part's classifier, with the host as
							// model source and the editor's layout as context. Chaining
							// AdjustHeightCommand runs the host's height adjustment after the
							// create, as a single command.
							Command createCmd = new CreateEnumerationLiteralCommand(
									domain, ClassifierCompartmentEditPart2.this.getClassifier());
							((CreateEnumerationLiteralCommand) createCmd)
									.setModelSource((ClassifierCompartmentEditPart2) getHost());
							((CreateEnumerationLiteralCommand) createCmd)
									.setContext(domain.getLayout());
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
		// The main figure comes from createInterfaceFigure, so overriding that method changes the
		// figure used here.
		return createInterfaceFigure();
	}
}
