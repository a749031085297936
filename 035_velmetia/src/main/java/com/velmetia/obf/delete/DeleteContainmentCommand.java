/*
 * Removes a containment link by moving the contained model element out of the enclosing one, into
 * the package that ClassifierUtil.getRootPackage yields for the enclosing element.
 */
package com.velmetia.obf.delete;

import com.velmetia.diagrams.Generalization2;
import com.velmetia.command.EditorCommand;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.util.ClassifierUtil;

import org.eclipse.uml2.uml.Classifier;

public class DeleteContainmentCommand extends EditorCommand
{
  private final Generalization2 containment;

  public DeleteContainmentCommand(DiagramEditor x, Generalization2 containment)
  {
    super(Messages.DeleteContainmentCommand_0, x);
    this.containment = containment;
  }

  @Override
  public void execute()
  {
    // Both ends are resolved from diagram items to model elements through the editor context.
    Object source = getContext().getElementFor(containment.getEnclosingItem());
    Object target = getContext().getElementFor(containment.getContainedItem());
    // A package inside a package is re-nested; a classifier target, under either a package or a
    // classifier source, gets a new owning package.
    if (source instanceof org.eclipse.uml2.uml.Package && target instanceof org.eclipse.uml2.uml.Package)
    {
      ((org.eclipse.uml2.uml.Package) target).setNestingPackage(ClassifierUtil.getRootPackage((org.eclipse.uml2.uml.Package) source));
    }
    else if (source instanceof org.eclipse.uml2.uml.Package && target instanceof org.eclipse.uml2.uml.Classifier)
    {
      ((org.eclipse.uml2.uml.Classifier) target).setPackage(ClassifierUtil.getRootPackage((org.eclipse.uml2.uml.Package) source));
    }
    else if (source instanceof org.eclipse.uml2.uml.Classifier && target instanceof org.eclipse.uml2.uml.Classifier)
    {
      ((org.eclipse.uml2.uml.Classifier) target).setPackage(ClassifierUtil.getRootPackage((Classifier) source));
    }
    else
    {
      // Any other pairing, including unresolved ends, is logged as an IllegalArgumentException and
      // leaves the model unchanged.
      UmlLabLogger.getInstance().log(Messages.DeleteContainmentCommand_1, new IllegalArgumentException(), new Object[0]);
    }
  }

}
