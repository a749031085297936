/*
 * Computes element sets for a diagram. Referenced holds the named model elements behind the
 * diagram's model nodes. Available holds the named elements owned under the root package of the
 * editor's model that are not referenced.
 */
package com.velmetia.obf.association;

import com.velmetia.diagrams.DiagramNode;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.util.CastUtils;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.uml2.uml.NamedElement;

public class NamedElementSelectionModel extends SelectionModel<NamedElement>
{
   private final DiagramEditor context;
   
   public NamedElementSelectionModel(DiagramEditor context)
   {
      this.context = context;
   }

   @Override
   protected Set<NamedElement> computeAvailable()
   {
      // Compute the selectable elements that aren't referenced
      org.eclipse.uml2.uml.Package root = CastUtils.toPackage(context.getModel());
      final Set<NamedElement> result = new LinkedHashSet<NamedElement>();
      DiagramUtils.ElementAction callback = new DiagramUtils.ElementAction() {
         public void handle(NamedElement element)
         {
            // getReferenced caches its result, so the diagram is scanned only once however many
            // elements the visit reports.
            if (!getReferenced().contains(element)) {
               result.add(element);
            }
         }
      };
      
      DiagramUtils.visitOwnedElements(root, callback);
      return result;
   }

   @Override
   protected Set<NamedElement> computeReferenced()
   {
      // Get the model elements referenced in the diagram
      Set<NamedElement> elements = new LinkedHashSet<NamedElement>();
      
      for (Object obj : context.getDiagram().getNodes())
      {
         DiagramNode node = (DiagramNode) obj;
         if (DiagramUtils.isModelNode(node))
         {
            // Nodes whose mapped element is null or not a NamedElement are skipped, and an element
            // shown by several nodes is kept once by the set.
            Object element = context.getElementMapper().getModelElement(node);
            if (element instanceof NamedElement)
            {
               elements.add((NamedElement) element);
            }
         }
      }
      return elements;
   }
}
