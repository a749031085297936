/*
 * Holds, for one diagram editor, a snapshot of its objects' original styles and the focus recorded
 * for each model element found through interest-context elements. Two maps stay in step: one from
 * context handles to resolved model elements, one from elements to their merged focus decoration.
 * focusElement fills both, while removeElement and reset empty them. getFocusedElements
 * re-resolves the handles against the diagram's resource on each call.
 */
package com.velmetia.mylyn.focus;

import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagrams.DiagramGraph;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.VisualStyle;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.context.ContextModelUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.mylyn.context.core.IInteractionContext;
import org.eclipse.mylyn.context.core.IInteractionElement;
import org.eclipse.uml2.uml.Element;

public class FocusState
{
   /**
    * Focus of one element: each addFocus merges the new decoration into the stored one, and the
    * content type is kept so the handle can be resolved again.
    */
   public static class ElementFocus
   {
      private FocusDecoration focus;

      private final String contentType;

      public ElementFocus(String contentType)
      {
         this.contentType = contentType;
      }

      public void addFocus(FocusDecoration newFocus)
      {
         focus = FocusDecoration.mergeDecorations(this.focus, newFocus);
      }

      public FocusDecoration getFocus()
      {
         return focus;
      }

      public String getContentType()
      {
         return contentType;
      }
   }

   /**
    * Insertion-ordered, so getFocusedElements lists elements in the order they were first focused.
    */
   private final Map<String, EObject> handleToElement;

   private final Map<EObject, ElementFocus> elementToState;

   /**
    * Null until initialize runs; then holds a copy of each object's style, or null where the
    * object had none.
    */
   private Map<DiagramObject, VisualStyle> initialStates;

   private final DiagramEditor editor;

   private boolean enabled;
   
   private String diagramId;

   public FocusState(DiagramEditor editor)
   {
      this.editor = editor;
      handleToElement = new LinkedHashMap<String, EObject>();
      elementToState = new LinkedHashMap<EObject, ElementFocus>();
   }

   /**
    * Throws on a second call so a later snapshot cannot overwrite the original styles. Copies are
    * stored so that later style changes on the diagram leave them untouched.
    */
   @SuppressWarnings("unchecked")
   public void initialize()
   {
      if (initialStates != null)
      {
         throw new IllegalStateException("Initial contents was initialized already!");
      }
      initialStates = new HashMap<DiagramObject, VisualStyle>();

      Set<DiagramObject> compartments = (Set<DiagramObject>) (Set<?>) DiagramUtils.collectElements(editor, DiagramUtils.ViewMode.ALL);
      for (final DiagramObject compartment : compartments)
      {
         VisualStyle oldState= compartment.getStyle();
         VisualStyle state= (oldState != null)
               ? EcoreUtil.copy(oldState)
               : null;
         initialStates.put(compartment, state);
      }
   }

   public Map<DiagramObject, VisualStyle> getInitialStates()
   {
      return initialStates;
   }

   /**
    * Returning right after the remove stops the keySet iteration before it continues over a
    * modified map; only the first handle mapped to the element is removed.
    */
   public void removeElement(Element element)
   {
      elementToState.remove(element);
      for (String handle : handleToElement.keySet())
      {
         if (handleToElement.get(handle) == element)
         {
            handleToElement.remove(handle);
            return;
         }
      }
   }

   /**
    * The first node to resolve to an element fixes its handle and content type; a later node with
    * another handle that resolves to the same element reuses that state and adds no handle.
    */
   private ElementFocus getOrCreateState(IInteractionElement node, Element element)
   {
      String handle = node.getHandleIdentifier();
      ElementFocus state = elementToState.get(element);
      if (state == null)
      {
         state = new ElementFocus(node.getContentType());
         handleToElement.put(handle, element);
         elementToState.put(element, state);
      }

      return state;
   }

   /**
    * @return the editor
    */
   public DiagramEditor getEditor()
   {
      return editor;
   }

   public DiagramGraph getDiagram()
   {
      return editor.getDiagram();
   }

   /**
    * Elements whose handle no longer resolves are left out, so the result can be shorter than the
    * number of handles.
    */
   public Collection<Element> getFocusedElements()
   {
      List<Element> elements = new LinkedList<Element>();
      for (String handle : handleToElement.keySet())
      {
         EObject object = handleToElement.get(handle);
         String contentType = elementToState.get(object).getContentType();
         Element element = ContextModelUtil.findElement(contentType, handle,
               getDiagram().getModelElement().eResource());
         if (element != null)
         {
            elements.add(element);
         }
      }
      return elements;
   }

   public ElementFocus getElementFocus(EObject element)
   {
      return elementToState.get(element);
   }
   
   public String getDiagramId()
   {
      return diagramId;
   }
   
   public void setDiagramId(String id)
   {
      diagramId= id;
   }

   public void setEnabled(boolean value)
   {
      enabled= value;
   }
   
   public boolean isEnabled()
   {
      return enabled;
   }
   
   /**
    * Returns the resolved element, or null when the node does not resolve; then no interest entry
    * is recorded.
    */
   public Element focusElement(IInteractionElement node)
   {
      Element element = ContextModelUtil.findElement(node, getDiagram()
            .getModelElement().eResource());
      if (element == null)
      {
         return null;
      }
      FocusDecoration degreeOfInterest = FocusDecoration.fromElement(node);

      getOrCreateState(node, element).addFocus(degreeOfInterest);

      return element;
   }

   /**
    * Compares counts only: a context with 5 interesting elements and a state with 5 resolved
    * elements needs no refresh even if they differ. Interesting elements that are not uml2 count
    * on the context side.
    */
   public boolean shouldRefresh(IInteractionContext context)
   {
      if (context == null)
      {
         return true;
      }
      if (context.getInteresting().size() == getFocusedElements().size())
      {
         return false;
      }
      return true;
   }

   /**
    * Returns whether anything was cleared, so callers redraw only when focus existed.
    */
   public boolean reset()
   {
      if (handleToElement.isEmpty() && elementToState.isEmpty())
      {
         return false;
      }
      handleToElement.clear();
      elementToState.clear();
      return true;
   }
}
