/*
 * Lets the user pick which metaclasses a profile references; MetaclassSource supplies the sets and
 * no item filter is used. buildItems compares the initial classifiers with the final referenced
 * set. Each classifier that was dropped becomes a ProfileClassifierItem, and each one newly
 * referenced becomes an AddMetaclassReferenceCommand. Both kinds of item target the profile
 * derived from the selected element and are wrapped as selection items after the base items.
 */
package com.velmetia.obf.association;

import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.palette.DiagramContext;
import com.velmetia.obf.commands.AddMetaclassReferenceCommand;
import com.velmetia.obf.items.ProfileClassifierItem;
import com.velmetia.obf.viewers.ItemFilter;
import com.velmetia.obf.dialogs.ElementSelectionDialog;
import com.velmetia.obf.dialogs.SelectionDialog;
import com.velmetia.obf.selection.SelectionItems;
import com.velmetia.obf.model.ItemModel;
import com.velmetia.obf.util.CastUtils;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Profile;

/**
 * The Metaclass selection dialog.
 */
public class MetaclassSelectionDialog extends SelectionDialog<Classifier>
{
   public MetaclassSelectionDialog(Shell parentShell,
                                   DiagramContext editingContext,
                                   Point location)
   {
      super(parentShell, editingContext, location);
   }

   @Override
   public List<ItemModel.Item> buildItems()
   {
      List<ItemModel.Item> items = super.buildItems();

      // The selected element must resolve to a package that is a Profile; any other package makes
      // this cast throw ClassCastException.
      final Profile target = (Profile) CastUtils.toPackage(selectedElement);
      Set<Classifier> elementImports = new LinkedHashSet<Classifier>();
      
      // Collect elements that are no longer referenced
      elementImports.addAll(getInitialElements());
      // Dropped means initial minus referenced; for example, initial {A, B} and referenced {B, C}
      // give {A} here, while the second pass below gives {C}.
      elementImports.removeAll(getSource().getReferenced());

      for (Object obj : elementImports)
      {
         if (obj instanceof Classifier)
         {
            Classifier element = (Classifier) obj;
            
            // Create wrapper item
            ProfileClassifierItem item = new ProfileClassifierItem(editingContext,
                  target, element);
            
            // Wrap as selection item
            SelectionItems.ItemWrapper wrapper = new SelectionItems.ItemWrapper(
                  item);

            // Add to list
            items.add(wrapper);
         }
      }
      
      // Add command items for newly referenced elements
      elementImports = new LinkedHashSet<Classifier>();
      // A fresh set holds the reverse difference, referenced minus initial, so nothing from the
      // first pass carries into the add commands.
      elementImports.addAll(getSource().getReferenced());
      elementImports.removeAll(getInitialElements());
      
      for (Classifier element : elementImports)
      {
         // Create item command
         AddMetaclassReferenceCommand command = new AddMetaclassReferenceCommand(
               editingContext, target, element);
         
         // Wrap as selection item
         SelectionItems.ItemWrapper wrapper = new SelectionItems.ItemWrapper(
               command);

         // Add to list
         items.add(wrapper);
      }

      return items;
   }
   
   protected ElementSelectionDialog.ReferenceSet<Classifier> createSource()
   {
      return new MetaclassSource(editingContext);
   }
   
   protected ItemFilter createFilter()
   {
      return null;
   }

   protected String getTitle()
   {
      return "Import Metaclasses";  
   }

   protected String getDescription()
   {
       String label;
      label = Messages.AddRemoveMetaclassCommand_0;

      return label;
   }

   protected String getAvailableLabel()
   {
      return "Available Metaclasses";  
   }

   protected String getReferencedLabel()
   {
      return "Referenced Metaclasses";  
   }

   protected String getAddOneLabel()
   {
      return "Add reference to Metaclass";  
   }

   protected String getAddAllLabel()
   {
      return "Add references to all Metaclasses";  
   }

   protected String getRemoveOneLabel()
   {
      return "Remove reference to Metaclass";  
   }

   protected String getRemoveAllLabel()
   {
      return "Remove references to all Metaclasses";  
   }
}
