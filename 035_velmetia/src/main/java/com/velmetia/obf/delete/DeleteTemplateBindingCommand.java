/*
 * Deletes a template binding together with its bound element; a null binding makes the command do
 * nothing.
 */
package com.velmetia.obf.delete;

import com.velmetia.command.EditorCommand;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.editorutil.Messages;

import org.eclipse.uml2.uml.TemplateBinding;

public class DeleteTemplateBindingCommand extends EditorCommand
{
  private final TemplateBinding templateBinding;

  public DeleteTemplateBindingCommand(DiagramEditor x, TemplateBinding templateBinding)
  {
    super(Messages.DeleteTemplateBindingCommand_0, x);
    this.templateBinding = templateBinding;
  }

  @Override
  public void execute()
  {
    if (templateBinding != null)
    {
      if(templateBinding.getBoundElement() != null)
      {
        // The bound element is destroyed first, while the binding still refers to it.
        templateBinding.getBoundElement().destroy();
      }
      templateBinding.destroy();
    }
  }

}
