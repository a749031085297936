/*
 * Computes the metaclass sets for the profile open in a DiagramEditor. Referenced is a copy of the
 * profile's referenced metaclasses minus those that DiagramUtils.isDisplayedFor rejects for the
 * editor. Available is every UML Class marked as a metaclass in the resources of the registry
 * packages, excluding the referenced ones. Because computeAvailable calls getReferenced, the
 * referenced set is computed and cached first.
 */
package com.velmetia.obf.association;

import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.umllab.profile.ProfileRegistry;
import com.velmetia.obf.util.CastUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Profile;

public class MetaclassSource extends SelectionModel<Classifier>
{
   private final DiagramEditor context;
   
   public MetaclassSource(DiagramEditor context)
   {
      this.context = context;
   }

   @Override
   protected Set<Classifier> computeAvailable()
   {
      // Compute the selectable elements that aren't referenced
      Set<Classifier> available = new LinkedHashSet<Classifier>();
      Set<Classifier> referenced = getReferenced();
      
      // Iterate over the metamodel packages
      ProfileRegistry profileRegistry = ProfileRegistry.getInstance();
      for (Object obj : profileRegistry.getRegistry().getPackages())
      {
         org.eclipse.uml2.uml.Package resource = (org.eclipse.uml2.uml.Package) obj;
         
         // Scan the package resource for metaclasses
         TreeIterator<EObject> iter = resource.eResource().getAllContents();
         // getAllContents walks the whole resource holding the package, down to every nesting
         // level, so metaclasses in nested packages are found as well.
         while (iter.hasNext())
         {
            EObject item = iter.next();
            if (item instanceof org.eclipse.uml2.uml.Class)
            {
               org.eclipse.uml2.uml.Class element = (org.eclipse.uml2.uml.Class) item;
               if (element.isMetaclass() && !referenced.contains(element))
               {
                  available.add(element);
               }
            }
         }
      }
      
      return available;
   }

   @Override
   protected Set<Classifier> computeReferenced()
   {
      // Compute the selectable elements that are referenced
      Set<Classifier> referenced = new LinkedHashSet<Classifier>();
      
      // Add the metaclass references
      Profile profile = (Profile) CastUtils.toPackage(context.getModel());
      
      // The editor's model must resolve to a Profile or the cast above throws ClassCastException;
      // the copy keeps later edits off the profile's own list.
      referenced.addAll(profile.getReferencedMetaclasses());
      
      // Remove the metaclasses that fail the reference check
      Collection<Classifier> profileMetaclasses = new ArrayList<Classifier>();
      // Rejected metaclasses are collected first and removed after the loop, because removing from
      // referenced while iterating over it would throw ConcurrentModificationException.
      for (Classifier reference : referenced)
      {
         if (!DiagramUtils.isDisplayedFor(context, reference))
         {
            profileMetaclasses.add(reference);
         }
      }
      
      referenced.removeAll(profileMetaclasses);
      
      return referenced;
   }
}
