package com.velmetia.obf.reconnect;

import com.velmetia.command.EditorCommand;
import com.velmetia.obf.bendpoint.ConnectionEnd;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.util.ClassifierUtil;

import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Property;

public class ReconnectAssociationCommand extends EditorCommand
{
  private final ConnectionEnd end;
  private final Association association;
  private final Classifier classifier;

  public ReconnectAssociationCommand(DiagramEditor x, ConnectionEnd end, Association association, Classifier classifier)
  {
    super(Messages.ReconnectAssociationCommand_0, x);
    this.end = end;
    this.association = association;
    this.classifier = classifier;
  }

  public void execute()
  {
    // Assumes a binary association: member end 0 is the source side and end 1 the target side.
    Property end1 = association.getMemberEnds().get(0);
    Property end2 = association.getMemberEnds().get(1);
    switch (end)
    {
    case SOURCE:
      // The opposite end, when the association does not own it, moves into the new classifier's
      // owned attributes so that classifier owns it. The reconnected end is then typed by the
      // classifier.
      if (!association.getOwnedEnds().contains(end2))
      {
        ClassifierUtil.getOwnedAttributes(classifier).add(end2);
      }
      end1.setType(classifier);
      break;
    case TARGET:
      if (!association.getOwnedEnds().contains(end1))
      {
        ClassifierUtil.getOwnedAttributes(classifier).add(end1);
      }
      end2.setType(classifier);
      break;
    }
  }

}
