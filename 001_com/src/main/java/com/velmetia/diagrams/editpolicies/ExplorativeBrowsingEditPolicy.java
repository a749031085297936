/*
 * Adds three hover buttons to a host, each running a browsing command on the host: show parents,
 * show children or show associated elements. A button is enabled only when RelationshipFinders
 * reports elements of the matching kind for the Element the host adapts to. A click runs the
 * command through OperationExecutor with the host as its only element. The preference key and
 * toggle command ID are handed to the handle base class.
 */
package com.velmetia.diagrams.editpolicies;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Relationship;

import com.velmetia.commands.AbstractRelatedElementsCommand;
import com.velmetia.commands.AbstractRelatedElementsCommand.RelatedElementsParameters;
import com.velmetia.commands.ShowAssociatedAction;
import com.velmetia.commands.ShowChildrenAction;
import com.velmetia.commands.ShowParentsAction;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.obf.figures.HoverImageButton;
import com.velmetia.obf.handles.DefaultHandle;
import com.velmetia.obf.handles.ShowAssociatedHandle;
import com.velmetia.obf.handles.ShowChildrenHandle;
import com.velmetia.obf.handles.ShowParentsHandle;
import com.velmetia.obf.handles.TooltipHandle;
import com.velmetia.obf.relationship.RelationshipFinders;
import com.velmetia.diagram.ui.DiagramUtils;

public class ExplorativeBrowsingEditPolicy
    extends AbstractHandlePolicy<TooltipHandle> {

  public static final String EXPLORATIVE_BROWSING_ROLE = "explorativeBrowsingRole";
  
  /**
   * Inner class: getHost is read from the enclosing policy at the moment of each click.
   */
  public abstract class BrowsingActionListener implements ActionListener {

    @SuppressWarnings({ "rawtypes" })
    public void actionPerformed(ActionEvent arg0) {
      DiagramEditor editor=DiagramUtils.getEditorOf(getHost());
      List es=Collections.singletonList(getHost());
      RelatedElementsParameters params = new RelatedElementsParameters(editor, es);
      // The checked OperationException is wrapped in a RuntimeException, since actionPerformed
      // cannot throw it.
      try {
        OperationExecutor.getInstance().runOperation(createCommand(params), new NullProgressMonitor(), null);
      } catch (OperationExecutor.OperationException e) {
        throw new RuntimeException(e);
      }
    }

    protected abstract AbstractRelatedElementsCommand createCommand(RelatedElementsParameters params);

  }
  
  protected DefaultHandle createChildrenTentacle(int direction) {
    // Builds a ShowParentsHandle that runs ShowParentsAction, enabled when the element has
    // outgoing relationships.
    ShowParentsHandle parentHandle = new ShowParentsHandle((GraphicalEditPart) getHost(), direction);

    HoverImageButton b=(HoverImageButton) parentHandle.getFigure();
    b.addActionListener(new BrowsingActionListener() {

      @Override
      protected AbstractRelatedElementsCommand createCommand(RelatedElementsParameters params) {
        return new ShowParentsAction(params);
      }

    });
  
    // The enabled state is computed once, when the handle is created, and is not updated later in
    // this policy.
    b.setEnabled(hasChildElements());
    return parentHandle;
  }

  protected DefaultHandle createParentTentacle(int direction) {
    // Builds a ShowChildrenHandle that runs ShowChildrenAction, enabled when the element has
    // inverse relationships.
    ShowChildrenHandle contentHandle = new ShowChildrenHandle((GraphicalEditPart) getHost(), direction);
    HoverImageButton b=(HoverImageButton) contentHandle.getFigure();
    b.addActionListener(new BrowsingActionListener() {

      @Override
      protected AbstractRelatedElementsCommand createCommand(RelatedElementsParameters params) {
        return new ShowChildrenAction(params);
      }
    });
    b.setEnabled(hasChildren());
    return contentHandle;
  }

  protected DefaultHandle createRelatedTentacle(int direction) {
    ShowAssociatedHandle assocHandle = new ShowAssociatedHandle((GraphicalEditPart) getHost(), direction);
    HoverImageButton b=(HoverImageButton) assocHandle.getFigure();
    b.addActionListener(new BrowsingActionListener() {

      @Override
      protected AbstractRelatedElementsCommand createCommand(RelatedElementsParameters params) {
        return new ShowAssociatedAction(params);
      }
    });
    b.setEnabled(hasRelatedElements());
    return assocHandle;
  }

  @SuppressWarnings({ "rawtypes", "unchecked" })
  @Override
  protected Collection<TooltipHandle> createHandles() {
    // Directions 1, 2 and 3 go to the children-handle, parents-handle and associated-handle
    // buttons in that order.
    Collection result=new ArrayList<TooltipHandle>();
    result.add(createParentTentacle(1));
    result.add(createChildrenTentacle(2));
    result.add(createRelatedTentacle(3));
    return result;
  }

  private Element getElement() {
	  // Null when the host does not adapt to Element; that null is then passed on to
	  // RelationshipFinders.
	  Object adapter = getHost().getAdapter(Element.class);
      return adapter != null ? (Element)adapter : null;
  }

  protected boolean hasRelatedElements() {
    // True when the related-relationship map has at least one element key.
    return !getRelatedElementMap().isEmpty(); 
  }

  @SuppressWarnings({ "rawtypes", "unchecked" })
  protected Map<Element, Set<Relationship>> getRelatedElementMap() {
    //TODO remove raw types
    return (Map)RelationshipFinders.getRelatedRelationships(null, getElement());
  }

  private boolean hasChildren() {
    return !getChildren().isEmpty();
  }

  /**
   * Only the key set is used: the elements at the other end of inverse relationships.
   */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  protected Collection<? extends Element> getChildren() {
    //TODO: remove raw type
    return (Set)RelationshipFinders.getInverseRelationships(null, getElement()).keySet();
  }

  private boolean hasChildElements() {
    return !getChildElementSet().isEmpty();
  }
  
  /**
   * Only the key set is used: the elements at the other end of outgoing relationships.
   */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  protected Collection<? extends Element> getChildElementSet() {
    //TODO: remove raw type
    return (Set)RelationshipFinders.getOutgoingRelationships(null, getElement()).keySet();
  }

  @Override
  protected String getPreferenceKey() {
    return "com.velmetia.diagrams.editor.ExplorativeBrowsingTentaclesPreference";
  }

  @Override
  protected String getToggleCommandId() {
    return "com.velmetia.diagrams.classdiagram.toggleExplorativeBrowsingCommand";
  }

}
