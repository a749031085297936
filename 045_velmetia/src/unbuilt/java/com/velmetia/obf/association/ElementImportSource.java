/*
 * Supplies the two sets for the element import dialog. Referenced holds the namespace's current
 * ElementImport objects. Available holds named elements from the registry's packages that the
 * namespace does not already import. The comparison uses imported elements, so an import of A
 * keeps A out of the available set.
 */
package com.velmetia.obf.association;

import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.umllab.profile.ProfileRegistry;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.emf.common.util.EList;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.ElementImport;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Namespace;

public class ElementImportSource extends SelectionModel<Element>
{
   private final Namespace namespace;
   
   public ElementImportSource(Namespace namespace)
   {
      this.namespace = namespace;
   }

   @Override
   protected Set<Element> computeAvailable()
   {
      // Compute the selectable elements that aren't referenced
      final Set<Element> referenced = new LinkedHashSet<Element>();
      // Referenced entries are reduced to the elements they import, so the callback's contains
      // check compares elements with elements rather than with import objects.
      for (Element element : getReferenced())
      {
         if (element instanceof ElementImport)
         {
            ElementImport entry = (ElementImport) element;
            referenced.add(entry.getImportedElement());
         }
         else
         {
            referenced.add(element);
         }
      }
      
      final Set<Element> result = new LinkedHashSet<Element>();
      DiagramUtils.ElementAction callback = new DiagramUtils.ElementAction() {
         public void handle(NamedElement element)
         {
            // The namespace itself is never offered, and neither is anything it already imports.
            if (ElementImportSource.this.namespace != element && !referenced.contains(element)) {
               result.add(element);
            }
         }
      };
      
      DiagramUtils.ElementFilter filter = new DiagramUtils.ElementFilter() {
         @Override
         public boolean accepts(Namespace target)
         {
            if (target == ElementImportSource.this.namespace) {
               return false;
            }
            return super.accepts(target);
         }};
      
      // Add all project elements
      ProfileRegistry profileRegistry = ProfileRegistry.getInstance();
      for (Object obj : profileRegistry.getRegistry().getPackages())
      {
         // Each registry entry is cast to a UML Package, so every registered package must be one
         // or the cast throws ClassCastException.
         org.eclipse.uml2.uml.Package resource = (org.eclipse.uml2.uml.Package) obj;
         DiagramUtils.visitOwnedElementsFiltered(resource, filter, callback);
      }

      return result;
   }
   
   private EList<ElementImport> getElementImports()
   {
      return namespace.getElementImports();
   }

   @Override
   protected Set<Element> computeReferenced()
   {
      // Compute the selectable elements that are referenced
      Set<Element> referenced = new LinkedHashSet<Element>();
      
      // Add the element imports
      referenced.addAll(getElementImports());
      
      // The set is a copy built with addAll, so reference and unreference moves made through
      // SelectionModel change it and leave the namespace's own import list alone.
      return referenced;
   }

}
