/*
 * Reconnects one end of an interface realization to a new classifier. If the change would make an
 * interface the implementer or a class the contract, the realization is destroyed and replaced by
 * a generalization between the two classifiers, which is inserted into the diagram. The other
 * cases just retarget the realization. Classifier kinds other than classes and interfaces cause no
 * change.
 */
package com.velmetia.obf.reconnect;

import com.velmetia.command.EditorCommand;
import com.velmetia.obf.bendpoint.ConnectionEnd;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.editorutil.Messages;

import org.eclipse.uml2.uml.BehavioredClassifier;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Generalization;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.InterfaceRealization;
import org.eclipse.uml2.uml.UMLFactory;

public class ReconnectInterfaceRealizationCommand extends EditorCommand
{
  private final InterfaceRealization interfaceRealization;
  private final ConnectionEnd end;
  private final Classifier classifier;

  public ReconnectInterfaceRealizationCommand(DiagramEditor x, ConnectionEnd end, Classifier classifier, InterfaceRealization interfaceRealization)
  {
    super(Messages.ReconnectInterfaceRealizationCommand_0, x);
    this.end = end;
    this.interfaceRealization = interfaceRealization;
    this.classifier = classifier;
  }
  
  public void execute()
  {
    Generalization newGeneralization = null;
    if(classifier instanceof Interface)
    {
      switch(end)
      {
        case SOURCE:
          // Interface at the source: the interface becomes the specific and the old contract
          // becomes the general.
          newGeneralization = UMLFactory.eINSTANCE.createGeneralization();
          newGeneralization.setGeneral(interfaceRealization.getContract());
          newGeneralization.setSpecific(classifier);
          interfaceRealization.destroy();
          insertIntoDiagram(newGeneralization);
          break;
        case TARGET:
          interfaceRealization.setContract( (Interface)classifier);
          break;
      }
    }
    else if (classifier instanceof org.eclipse.uml2.uml.Class)
    {
      switch(end)
      {
        case SOURCE:
          interfaceRealization.setImplementingClassifier( (BehavioredClassifier)classifier);
          break;
        case TARGET:
          // Class at the target: the class becomes the general and the old implementing classifier
          // the specific; both values are read before destroy.
          newGeneralization = UMLFactory.eINSTANCE.createGeneralization();
          newGeneralization.setGeneral(classifier);
          newGeneralization.setSpecific(interfaceRealization.getImplementingClassifier());
          interfaceRealization.destroy();
          insertIntoDiagram(newGeneralization);
      }
    }
  }

}
