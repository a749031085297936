/*
 * Extends the classifier edit part with an owned-elements compartment. installChildEntries
 * registers a ChildEntry for OWNED_ELEMENTS that is backed by a BaseScrollFigure, and
 * getModelChildren appends the model's visible owned elements to the inherited children.
 * createFigure then places every NamedElementEditPart child into that entry's figure. Filtering
 * keeps elements whose shown state matches the editing flag. A replaced layout edit policy turns
 * enumeration-literal creation requests into a create command chained with a height adjustment.
 * The model is cast to ClassifierModel2 throughout, so this part must be given that model type.
 */
package com.velmetia.classifier.editparts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.CreateRequest;

import com.velmetia.diagrams.ChildKind;
import com.velmetia.diagrams.DiagramElement;
import com.velmetia.obf.context.CommandContext;
import com.velmetia.obf.creation.CreateEnumerationLiteralCommand;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.classdiagram.figure.EnumerationNodeFigure;
import com.velmetia.diagram.editpolicies.ClassifierCreateEditPolicy;
import com.velmetia.obf.commands.AdjustHeightCommand;
import com.velmetia.obf.figures.AbstractNodeFigure;
import com.velmetia.obf.shapes.BaseScrollFigure;
import com.velmetia.obf.types.ElementTypes;
import com.velmetia.obf.util.ChildEntry;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.uml.diagrams.classifier.ClassifierModel2;

/**
 * Classifier2 edit part that also shows the model's owned elements in a separate scrolling
 * compartment and can create enumeration literals there.
 */
public class ClassifierEditPart2 extends ClassifierEditPart {
  /**
   * Builds a new enumeration node figure bound to this part on each call; createEditPolicyProvider
   * relies on it too.
   */
  protected EnumerationNodeFigure createLayoutPolicy() {
    return new EnumerationNodeFigure(this);
  }

  @Override
  protected IFigure createFigure(EditPart editPart) {
    if (editPart instanceof NamedElementEditPart) {
      // installChildEntries must have run first so that the OWNED_ELEMENTS entry exists; its
      // scroll figure becomes the parent figure of each named-element child.
      ChildEntry entry = (ChildEntry) getChildEntries().get(ChildKind.OWNED_ELEMENTS);
      return entry.getFigure();
    }
    return super.createFigure(editPart);
  }

  @SuppressWarnings("unchecked")
  @Override
  protected List<DiagramElement> getModelChildren() {
    // The inherited list is handed to DiagramUtils to receive the visible owned elements; with no
    // model nothing is added.
    List<DiagramElement> children = super.getModelChildren();
    ClassifierModel2 classifierModel = getClassifierModel();
    if (classifierModel != null) {
      DiagramUtils.addVisibleDiagramElements(children, classifierModel.getOwnedElements());
    }
    return children;
  }

  public ClassifierModel2 getClassifierModel() {
    return (ClassifierModel2) getModel();
  }

  @Override
  public List<? extends DiagramElement> getChildrenFor(ChildKind childKind) {
    if (ChildKind.OWNED_ELEMENTS.equals(childKind)) {
      // Read-only, unfiltered view of the owned elements.
      return Collections.unmodifiableList(getClassifierModel().getOwnedElements());
    } else {
      return super.getChildrenFor(childKind);
    }
  }

  @Override
  protected void installChildEntries() {
    super.installChildEntries();
    // Registered after the superclass entries so that OWNED_ELEMENTS sits alongside them.
    getChildEntries().put(ChildKind.OWNED_ELEMENTS, new ChildEntry(this, ChildKind.OWNED_ELEMENTS,
        new BaseScrollFigure()));
  }

  @Override
  protected void updateVisibility(boolean editing) {
    ChildEntry entry = (ChildEntry) getChildEntries().get(ChildKind.OWNED_ELEMENTS);
    // The visibility passed up is computed from the owned-elements entry together with the editing
    // flag, not from the flag alone.
    super.updateVisibility(computeVisibility(entry, editing));
  }

  @Override
  public List<? extends DiagramElement> getFilteredChildren(ChildKind childKind, boolean editing) {
    if (ChildKind.OWNED_ELEMENTS == childKind) {
      List<DiagramElement> ownedElements = getClassifierModel().getOwnedElements();
      if (ownedElements != null) {
        List<DiagramElement> visible = new ArrayList<DiagramElement>(ownedElements.size());
        for (DiagramElement diagramElement : ownedElements) {
          // An element is kept only when its shown state equals editing. For example, with A shown
          // and B hidden, editing true gives [A] and editing false gives [B].
          if (DiagramUtils.isShown(diagramElement) == editing) {
            visible.add(diagramElement);
          }
        }
        return visible;
      }
      return Collections.unmodifiableList(getClassifierModel().getOwnedElements());
    } else {
      return super.getFilteredChildren(childKind, editing);
    }
  }

  @Override
  protected void createEditPolicies() {
    super.createEditPolicies();
    installEditPolicy(EditPolicy.LAYOUT_ROLE, new ClassifierCreateEditPolicy() {
      @Override
      protected Command getCreateCommand(CreateRequest request) {
        // Identity check against the ENUMERATION_LITERAL type; any other type falls through to the
        // inherited creation handling.
        if (request.getNewObjectType() == ElementTypes.ENUMERATION_LITERAL) {
          DiagramEditor editingDomain = DiagramUtils.getEditorOf(getHost());
          // The literal is created for this part's classifier; the host is also set as model
          // provider, and a new CommandContext is bound to the same editor.
          Command cc = new CreateEnumerationLiteralCommand(editingDomain, ClassifierEditPart2.this.getClassifier());
          ((CreateEnumerationLiteralCommand) cc).setModelProvider((ClassifierEditPart2) getHost());
          ((CreateEnumerationLiteralCommand) cc).setCommandContext(new CommandContext(editingDomain));
          // Chaining makes the host's height adjustment run as part of the same command, after the
          // creation.
          return cc.chain(new AdjustHeightCommand(editingDomain, (ClassifierEditPart2) getHost()));
        }
        return super.getCreateCommand(request);
      }
    });
  }

  @Override
  protected AbstractNodeFigure createEditPolicyProvider() {
    // Delegates to createLayoutPolicy, so overriding that method also changes the figure supplied
    // here.
    return createLayoutPolicy();
  }
}
