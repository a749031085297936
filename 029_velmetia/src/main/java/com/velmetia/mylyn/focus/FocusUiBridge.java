/*
 * Context UI bridge that claims no editor and maps nothing: open and close do nothing,
 * acceptsEditor is false for every editor part, and every lookup, the content type included,
 * returns null.
 */
package com.velmetia.mylyn.focus;

import java.util.List;

import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.mylyn.context.core.IInteractionElement;
import org.eclipse.mylyn.context.ui.AbstractContextUiBridge;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;

public class FocusUiBridge extends AbstractContextUiBridge
{

   @Override
   public boolean acceptsEditor(IEditorPart editorPart)
   {
      return false;
   }

   @Override
   public void open(IInteractionElement node)
   {
   }

   @Override
   public void close(IInteractionElement node)
   {
   }

   @Override
   public IInteractionElement getElement(IEditorInput input)
   {
      return null;
   }

   @Override
   public List<TreeViewer> getContentOutlineViewers(IEditorPart part)
   {
      return null;
   }

   @Override
   public Object getObjectForTextSelection(TextSelection selection,
         IEditorPart editor)
   {
      return null;
   }

   @Override
   public String getContentType()
   {
      return null;
   }

}
