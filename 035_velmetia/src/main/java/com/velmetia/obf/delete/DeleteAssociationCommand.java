/*
 * Removes a UML association from the model by destroying each of its member-end properties and
 * then the association itself, so no end outlives the association that joined it.
 */
package com.velmetia.obf.delete;

import java.util.ArrayList;
import java.util.Iterator;

import com.velmetia.command.EditorCommand;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.editorutil.Messages;

import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Property;

public class DeleteAssociationCommand extends EditorCommand
{
  private final Association association;

  public DeleteAssociationCommand(DiagramEditor x, Association association)
  {
    super(Messages.DeleteAssociationCommand_0 + association.getClass().getSimpleName(), x);
    this.association = association;
  }

  @Override
  public void execute()
  {
    // Iterates over a copy of the member ends, since destroying an end can change the live list.
    for (Iterator i = new ArrayList<Property>(association.getMemberEnds()).iterator(); i.hasNext();)
    {
      Property end = (Property) i.next();
      end.destroy();
    }
    association.destroy();
  }
}
