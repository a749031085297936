/*
 * Shows a resizable title-area dialog that edits one UML association through an AssociationEditor
 * panel, which is built in createDialogArea and later fitted to the shell in initializeBounds. OK
 * and the extra Apply button both make the panel apply its edits and then run an
 * AssociationEditCommand on the editor's command stack. Apply leaves the dialog open, while OK
 * goes on to close it. close releases the panel's bindings, and setTypes and refresh reach the
 * panel only after it has been created.
 */
package com.velmetia.obf.association;

import org.eclipse.core.runtime.Assert;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Type;

import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.edits.AssociationEditCommand;

public class AssociationDialog extends TitleAreaDialog
{
   /**
    * Defines a custom ID for the Apply button
    */
   public static final int APPLY_BUTTON_ID = 2347;

   protected final DiagramEditor editingContext;
   protected final Association association;
   protected AssociationEditor panel;
   
   public AssociationDialog(Shell parentShell,
                            DiagramEditor editingContext,
                            Association association)
   {
      super(parentShell);
      setShellStyle(getShellStyle() | SWT.RESIZE);
      
      // The editor is required because applyChanges later asks it for a command stack; a missing
      // editor fails here instead of at OK or Apply time.
      Assert.isNotNull(editingContext);
      this.editingContext = editingContext;
      this.association = association;
   }

   @Override
   protected void initializeBounds()
   {
      super.initializeBounds();
      // JFace creates the window contents before it initializes bounds, so panel is already set
      // when it is fitted to the shell.
      panel.fitShell();
   }

   @Override
   protected Control createDialogArea(Composite parent)
   {
      setTitle(Messages.AssocDialog_EditTitle);
      setMessage(Messages.AssocDialog_Description);
      
      panel = new AssociationEditor(parent, 4, association);
      panel.createContents();

      // Assumes the parent composite carries FormData; attaching its right edge at 100 percent
      // stretches the editing area across the full width.
      FormData layoutData = (FormData) parent.getLayoutData();
      layoutData.right = new FormAttachment(100);
      
      return panel;
   }

   @Override
   protected void createButtonsForButtonBar(Composite parent)
   {
      createButton(parent, OK, IDialogConstants.OK_LABEL, true);
      createButton(parent, CANCEL, Messages.Cancel, false);
      createButton(parent, APPLY_BUTTON_ID, Messages.Apply, false);
   }

   @Override
   protected void okPressed()
   {
      if (panel != null)
      {
         panel.applyEdits();
         applyChanges();
      }
      
      super.okPressed();
   }

   @Override
   protected void buttonPressed(int buttonId)
   {
      // Apply is handled here without calling the inherited method, so the dialog stays open;
      // every other button, including OK and Cancel, takes the inherited path.
      if (buttonId == APPLY_BUTTON_ID && panel != null)
      {
         panel.applyEdits();
         applyChanges();
      }
      else
      {
         super.buttonPressed(buttonId);
      }
   }

   private void applyChanges()
   {
      // Apply changes using the command framework
      Object adapter = editingContext.getAdapter(CommandStack.class);
      // If the editor offers no CommandStack adapter, the panel's edits are still applied but no
      // command is executed.
      if (adapter != null)
      {
         CommandStack stack = (CommandStack) adapter;
         stack.execute(new AssociationEditCommand(editingContext));
      }
   }

   @Override
   public boolean close()
   {
      if (panel != null)
      {
         // close can run when the panel was never created, so bindings are released only for an
         // existing panel, and always before the shell goes away.
         panel.disposeBindings();
      }
      return super.close();
   }

   public void setTypes(Type[] types)
   {
      if (panel != null)
      {
         panel.setTypes(types);
      }
   }
   
   public void refresh()
   {
      if (panel != null)
      {
         panel.initializeBindings();
      }
   }
}
