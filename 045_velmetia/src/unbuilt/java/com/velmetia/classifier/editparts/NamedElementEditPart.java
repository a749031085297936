/*
 * Node edit part for a named model element shown in an EnumerationLiteralFigure. The figure's
 * value label serves as the name label, the anchor role, the primary figure and the direct-edit
 * target. Before children are refreshed, the label text is set from the model's name, so the model
 * must be a NamedClassifierModel. Dragging moves this part only when it is the primary selection;
 * otherwise the drag is handed to the parent.
 */
package com.velmetia.classifier.editparts;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.gef.tools.DragEditPartsTracker;
import org.eclipse.gmf.runtime.gef.ui.internal.tools.DelegatingDragEditPartsTracker;
import org.eclipse.uml2.uml.Element;

import com.velmetia.obf.delete.DeleteCommand;
import com.velmetia.obf.editpolicies.DirectEditPolicyBase;
import com.velmetia.classdiagram.figure.EnumerationLiteralFigure;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.diagrams.editparts.AbstractNodeEditPart;
import com.velmetia.diagram.ui.ElementPart;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.uml.diagrams.classifier.NamedClassifierModel;

public class NamedElementEditPart extends AbstractNodeEditPart {
  public Label getNameLabel() {
    return ((EnumerationLiteralFigure) getContentFigure()).getValueLabel();
  }

  protected IFigure createNodeFigure() {
    return new EnumerationLiteralFigure(this);
  }
  public Command createDeleteCommand(GroupRequest req) {
    // A null element yields no delete command.
    final Element element = getModelElement();
    return element == null ? null : new DeleteCommand(DiagramUtils.getEditorOf(this), element,
        Messages.EnumerationLiteralEditPart_0);
  }

  public DragTracker getDragTracker(Request request) {
    // The primary selection gets a plain drag tracker for this part; any other selection state
    // delegates the drag to the parent, so grabbing an unselected element drags its container.
    return getSelected() == EditPart.SELECTED_PRIMARY ? new DragEditPartsTracker(this) : (DragTracker) new DelegatingDragEditPartsTracker(this, getParent());
  }

  @Override
  protected void createEditPolicies() {
    super.createEditPolicies();
    installEditPolicy(EditPolicy.DIRECT_EDIT_ROLE, new DirectEditPolicyBase());
  }

  public ElementPart getAnchorAt(Point pt) {
    // Every point resolves to the name, whatever its location.
    return ElementPart.NAME;
  }

  @Override
  public ElementPart getFigureRole(IFigure figure) {
    // Identity check: only the value label maps to NAME, and other figures use the inherited
    // lookup.
    if (((EnumerationLiteralFigure) getContentFigure()).getValueLabel() == figure) {
      return ElementPart.NAME;
    }
    return super.getFigureRole(figure);
  }

  @Override
  public IFigure getFigureForRole(ElementPart contentRole) {
    if (ElementPart.NAME == contentRole) {
      return ((EnumerationLiteralFigure) getContentFigure()).getValueLabel();
    }
    return super.getFigureForRole(contentRole);
  }
  
  public Figure getPrimaryFigure() {
    return (Figure) getFigureForRole(ElementPart.NAME);
  }
  
  @Override
  protected void refreshChildren() {
    Label header = null;
    EnumerationLiteralFigure nameFigure = (EnumerationLiteralFigure) getContentFigure();
    NamedClassifierModel model = (NamedClassifierModel) getModel();
    header = nameFigure.getValueLabel();
    // The label text is set to the current model name on each children refresh.
    header.setText(model.getName());        
    super.refreshChildren();
  }
}
