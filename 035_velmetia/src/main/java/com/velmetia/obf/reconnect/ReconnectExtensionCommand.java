/*
 * Re-points one end of a stereotype extension: the source end is retyped to the stereotype and the
 * target end to the base class, and each end is renamed from its new type's name. The stereotype
 * or base class for the end being moved must be set through the setters before execute.
 */
package com.velmetia.obf.reconnect;

import com.velmetia.command.EditorCommand;
import com.velmetia.obf.bendpoint.ConnectionEnd;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.editorutil.Messages;

import org.eclipse.uml2.uml.Extension;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Stereotype;

public class ReconnectExtensionCommand extends EditorCommand
{
  private final Extension extension;
  private org.eclipse.uml2.uml.Class baseClass;
  private Stereotype stereotype;
  private final ConnectionEnd end;

  public ReconnectExtensionCommand(DiagramEditor x, Extension extension, ConnectionEnd end)
  {
    super(Messages.ReconnectExtensionCommand_0, x);
    this.extension = extension;
    this.end = end;
  }

  public void execute()
  {
    switch (end)
    {
    case SOURCE:
      Property end1 = extension.getOwnedEnds().get(0);
      end1.setType(getStereotype());
      // Example: a stereotype named Audited gives the end the name extension_Audited; a target end
      // likewise becomes base_ plus the class name.
      end1.setName("extension_" + getStereotype().getName());
      break;
    case TARGET:
      Property end2 = extension.getMemberEnds().get(1);
      end2.setType(getBaseClass());
      end2.setName("base_" + getBaseClass().getName());
      break;
    default :
    }
    // The context is asked to update the extension whichever end was given.
    getContext().updateElement(extension);
  }

  public void setBaseClass(org.eclipse.uml2.uml.Class baseClass)
  {
    this.baseClass = baseClass;
  }

  public org.eclipse.uml2.uml.Class getBaseClass()
  {
    return baseClass;
  }

  public void setStereotype(Stereotype stereotype)
  {
    this.stereotype = stereotype;
  }

  public Stereotype getStereotype()
  {
    return stereotype;
  }

}
