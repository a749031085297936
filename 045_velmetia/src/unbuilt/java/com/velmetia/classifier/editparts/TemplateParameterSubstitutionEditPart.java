/*
 * Shows one parameter substitution of a template binding as a MappingLabelFigure. The source text
 * is the formal parameter's name and the target text is the actual element's name. Only the target
 * side is editable: every location and figure lookup resolves to TARGET, and direct editing goes
 * through TemplateBindingEditPolicy with a text cell editor. The diagram model is the classifier
 * diagram package's substitution, while deletion works on the UML substitution found through
 * DiagramUtils.
 */
package com.velmetia.classifier.editparts;

import com.velmetia.diagram.editpolicies.TemplateBindingEditPolicy;
import com.velmetia.diagram.editpolicies.TextDirectEditPolicy;
import com.velmetia.classdiagram.figure.MappingLabelFigure;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.delete.DeleteCommand;
import com.velmetia.diagrams.editparts.AbstractNodeEditPart;
import com.velmetia.diagram.ui.ElementPart;
import com.velmetia.diagram.ui.DiagramUtils;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.gef.tools.CellEditorLocator;
import org.eclipse.gef.tools.DirectEditManager;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.uml2.uml.TemplateParameterSubstitution;

/**
 * Representation of one parameter mapping in the template binding.
 */
public class TemplateParameterSubstitutionEditPart extends AbstractNodeEditPart {

	/**
	 * Returns the target label.
	 *
	 * @return the target label
	 */
	public Label getNameLabel() {
		return ((MappingLabelFigure) getContentFigure()).getTargetLabel();

	}

	protected IFigure createContentFigure() {
		MappingLabelFigure substModel = new MappingLabelFigure(this);
		com.velmetia.uml.diagrams.classifier.TemplateParameterSubstitution dataSource = (com.velmetia.uml.diagrams.classifier.TemplateParameterSubstitution) getModel();

		// Each text is set only when its whole chain is non-null. A missing formal, parameter or
		// actual leaves that side at the figure's default.
		if (dataSource.getFormal() != null && dataSource.getFormal().getParameter() != null) {
			substModel.setSourceText(dataSource.getFormal().getParameter().getName());
		}
		if (dataSource.getActual() != null) {
			substModel.setTargetText(dataSource.getActual().getName());
		}
		return substModel;
	}

	protected DirectEditManager createDirectEditManager(CellEditorLocator locator) {
		// Direct edits of the target label use a plain text cell editor, placed by the given
		// locator.
		return new TextDirectEditPolicy(this, TextCellEditor.class, locator);
	}

	@Override
	protected void createEditPolicies() {
		super.createEditPolicies();

		// Installed after the inherited policies, so it replaces any direct-edit policy the
		// superclass registered under the same role.
		installEditPolicy(EditPolicy.DIRECT_EDIT_ROLE, new TemplateBindingEditPolicy());
	}

	public Command createDeleteCommand(GroupRequest request) {
		TemplateParameterSubstitution tParSubstitution = (TemplateParameterSubstitution) DiagramUtils.getModelElementOf(this);
		return tParSubstitution == null ? null : new DeleteCommand(DiagramUtils.getEditorOf(this), tParSubstitution,
				Messages.TemplateParameterSubstitutionEditPart_0);
	}

	public ElementPart locateAt(Point location) {
		return ElementPart.TARGET;
	}

	@Override
	public ElementPart getFeature(IFigure feature) {
		return ElementPart.TARGET;
	}

	@Override
	public IFigure getFeatureFigure(ElementPart feature) {
		// Any other part yields null, so only the target label is offered for editing.
		return feature == ElementPart.TARGET ? ((MappingLabelFigure) getContentFigure()).getTargetLabel() : null;
	}

	@Override
	protected void refreshVisuals() {
		super.refreshVisuals();
		MappingLabelFigure figure = (MappingLabelFigure) getContentFigure();
		com.velmetia.uml.diagrams.classifier.TemplateParameterSubstitution dataSource = (com.velmetia.uml.diagrams.classifier.TemplateParameterSubstitution) getModel();
		// Unlike createContentFigure, a missing value is passed on as null instead of being
		// skipped, so each refresh overwrites both texts.
		String sourceText = dataSource.getFormal() != null && dataSource.getFormal().getParameter() != null ? dataSource
				.getFormal().getParameter().getName() : null;
		figure.setSourceText(sourceText);
		figure.setTargetText(dataSource.getActual() != null ? dataSource.getActual().getName() : null);
	}
}
