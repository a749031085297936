/*
 * Deletes a metaclass from a package. The package's element imports of that metaclass are
 * destroyed first, then the metaclass is removed through a DeleteUmlElementCommand run directly
 * and labeled with the metaclass name.
 */
package com.velmetia.obf.delete;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import com.velmetia.command.EditorCommand;
import com.velmetia.commands.delete.DeleteUmlElementCommand;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.editorutil.Messages;

import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.ElementImport;
import org.eclipse.uml2.uml.Package;

public class DeleteMetaclassCommand extends EditorCommand
{
  private final Classifier metaclass;
  private final Package owningPackage;
  
  public DeleteMetaclassCommand(DiagramEditor x, Package owningPackage, Classifier metaclass)
  {
    super(Messages.DeleteMetaclassCommand_0, x);
    this.owningPackage = owningPackage;
    this.metaclass = metaclass;
  }

  @Override
  public void execute()
  {
    // Matching imports are collected before any is destroyed, so the package's import list is not
    // changed while it is being iterated.
    Collection<ElementImport> deleteImports = new ArrayList<ElementImport>();
    for(Iterator i = owningPackage.getElementImports().iterator(); i.hasNext(); )
    {
      ElementImport ei = (ElementImport) i.next();
      // Matches by identity, so only imports of this exact metaclass object are removed.
      if(ei.getImportedElement() == metaclass)
      {
        deleteImports.add(ei);        
      }
    }
    for(Iterator i = deleteImports.iterator(); i.hasNext(); )
    {
      ElementImport ei = (ElementImport) i.next();
      ei.destroy();
    }
    new DeleteUmlElementCommand(getEditor(), metaclass, metaclass.getName()).execute();
  }

}
