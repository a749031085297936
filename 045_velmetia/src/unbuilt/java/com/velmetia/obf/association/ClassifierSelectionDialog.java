/*
 * Configures the generic SelectionDialog for named elements: createSource supplies a
 * NamedElementSelectionModel over the editing context, createFilter supplies a ClassFilter, and
 * the label methods return message strings for the dialog's title, description, lists and
 * add/remove buttons.
 */
package com.velmetia.obf.association;

import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.viewers.ClassFilter;
import com.velmetia.obf.viewers.ItemFilter;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.dialogs.ElementSelectionDialog;
import com.velmetia.obf.dialogs.SelectionDialog;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.uml2.uml.NamedElement;

/**
 * The Named Element selection dialog.
 */
public class ClassifierSelectionDialog extends SelectionDialog<NamedElement>
{
   public ClassifierSelectionDialog(Shell parentShell, DiagramEditor editingContext)
   {
      // Convenience form for callers that have no preferred point; the null location is passed on
      // unchanged.
      this(parentShell, editingContext, null);
   }
   
   public ClassifierSelectionDialog(Shell parentShell,
                                    DiagramEditor editingContext, Point location)
   {
      super(parentShell, editingContext, location);
   }
   
   protected ElementSelectionDialog.ReferenceSet<NamedElement> createSource()
   {
      // Each call builds a new model, so its available and referenced sets are computed afresh
      // from the editor's current diagram and model and are not shared between dialogs.
      return new NamedElementSelectionModel(editingContext);
   }
   
   protected ItemFilter createFilter()
   {
      return new ClassFilter();
   }

   protected String getReferencedLabel()
   {
      return Messages.ConfigureClassDiagramDialog_6;
   }

   protected String getAddOneLabel()
   {
      return Messages.ConfigureClassDiagramDialog_10;
   }

   protected String getAddAllLabel()
   {
      return Messages.ConfigureClassDiagramDialog_11;
   }

   protected String getRemoveOneLabel()
   {
      return Messages.ConfigureClassDiagramDialog_12;
   }

   protected String getRemoveAllLabel()
   {
      return Messages.ConfigureClassDiagramDialog_17;
   }

   protected String getAvailableLabel()
   {
      return Messages.ConfigureClassDiagramDialog_13;
   }

   protected String getDescription()
   {
      return Messages.ConfigureClassDiagramDialog_5;
   }

   protected String getTitle()
   {
      return Messages.ConfigureClassDiagramDialog_4;  
   }
}
