/*
 * Lets the user choose which elements a UML namespace imports, by comparing the initial imports
 * with the set the user ends up referencing. ElementImportSource supplies the available and
 * referenced sets, and the label filter treats an ElementImport as the element it imports.
 * buildItems turns the differences into selection items: each existing import that is no longer
 * referenced becomes an ElementImportItem, and each added PackageableElement becomes an
 * AddElementImportCommand on the namespace. collectImported reports the imported elements that
 * were dropped.
 */
package com.velmetia.obf.association;

import com.velmetia.obf.commands.AddElementImportCommand;
import com.velmetia.obf.items.ElementImportItem;
import com.velmetia.obf.viewers.ElementLabelFilter;
import com.velmetia.obf.viewers.ItemFilter;
import com.velmetia.obf.dialogs.ElementSelectionDialog;
import com.velmetia.obf.selection.SelectionItems;
import com.velmetia.obf.model.ItemModel;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.ElementImport;
import org.eclipse.uml2.uml.Namespace;
import org.eclipse.uml2.uml.PackageableElement;

/**
 * The element import configuration dialog.
 */
public class ElementImportDialog extends ElementSelectionDialog<Element>
{
   private final Namespace namespace;
   
   public ElementImportDialog(Namespace element, Shell parentShell)
   {
      // The namespace is handed to the base dialog as its selected element and also kept here as a
      // Namespace, the type that createSource and the import commands need.
      super(element, parentShell);
      namespace = element;

      // Runs after the namespace field is assigned, so any override of this class reached from
      // here sees the namespace.
      initializeContents();
   }

   @Override
   public List<ItemModel.Item> buildItems()
   {
      List<ItemModel.Item> items = super.buildItems();

      Set<Element> imports = getSource().getReferenced();
      Set<Element> elementImports = new LinkedHashSet<Element>();
      
      // Collect imports that are no longer referenced
      elementImports.addAll(getInitialElements());
      // The difference relies on equals, so an initial entry survives only if the referenced set
      // lacks it; for example, initial {i1, i2} and referenced {i2, c} leave {i1}.
      elementImports.removeAll(imports);

      for (Object obj : elementImports)
      {
         // Only ElementImport entries become removal items; any other object left in the
         // difference produces no item.
         if (obj instanceof ElementImport)
         {
            ElementImport element = (ElementImport) obj;
            
            // Create wrapper item
            ElementImportItem item = new ElementImportItem(
                  element);
            
            // Wrap as selection item
            SelectionItems.ItemWrapper wrapper = new SelectionItems.ItemWrapper(
                  item);

            // Add to list
            items.add(wrapper);
         }
      }
      
      // Add command items
      for (Element obj : getAddedElements())
      {
         // Added elements that are not PackageableElement are skipped, because a UML element
         // import can only target a packageable element.
         if (obj instanceof PackageableElement)
         {
            PackageableElement element = (PackageableElement) obj;
            AddElementImportCommand command = new AddElementImportCommand(
                  namespace, element);
            
            // Wrap as selection item
            SelectionItems.ItemWrapper wrapper = new SelectionItems.ItemWrapper(
                  command);

            // Add to list
            items.add(wrapper);
         }
      }

      return items;
   }

   /**
    * Maps each initial entry to the element it stands for, meaning an ElementImport's imported
    * element or otherwise the element itself. It then removes whatever the referenced set still
    * stands for in the same way. For example, initial imports of A and B with only the import of B
    * still referenced yield {A}. The LinkedHashSet keeps the initial order.
    */
   protected Set<Element> collectImported()
   {
      Set<Element> imported = new LinkedHashSet<Element>();
      
      // Add existing imports and remember imported
      for (Element element : getInitialElements())
      {
         if (element instanceof ElementImport)
         {
            ElementImport entry = (ElementImport) element;
            Element importedElement = entry.getImportedElement();
            imported.add(importedElement);
         }
         else
         {
            imported.add(element);
         }
      }
      
      // Drop the elements that are still referenced
      for (Element element : getSource().getReferenced())
      {
         if (element instanceof ElementImport)
         {
            ElementImport entry = (ElementImport) element;
            Element importedElement = entry.getImportedElement();
            
            imported.remove(importedElement);
         }
         else
         {
            imported.remove(element);
         }
      }
      
      return imported;
   }

   protected ElementSelectionDialog.ReferenceSet<Element> createSource()
   {
      return new ElementImportSource(namespace);
   }
   
   protected ItemFilter createFilter()
   {
      // The filter works on plain elements, so an ElementImport row is judged by the element it
      // imports; other objects go through the inherited conversion.
      return new ElementLabelFilter(selectedElement) {
         @Override
         protected Element toElement(Object obj)
         {
            Element element;
            if (obj instanceof ElementImport)
            {
               element = ((ElementImport) obj).getImportedElement();
            }
            else
            {
               element = super.toElement(obj);
            }

            return element;
         }
      };
   }

   protected String getTitle()
   {
      return "Configure Element Imports"; 
   }

   protected String getDescription()
   {
      return "Choose elements to import into the selected namespace";  
   }

   protected String getAvailableLabel()
   {
      return "Available Elements";  
   }

   protected String getReferencedLabel()
   {
      return "Imported Elements";  
   }

   protected String getAddOneLabel()
   {
      return "Import selected element";  
   }

   protected String getAddAllLabel()
   {
      return "Import all elements";  
   }
   
   protected String getRemoveOneLabel()
   {
      return "Remove import of selected element";  
   }

   protected String getRemoveAllLabel()
   {
      return "Remove imports of all elements";  
   }
}
