/*
 * Reconnects one end of a generalization to a new classifier while keeping links between classes
 * and interfaces consistent. When the change would join a class to an interface as its general,
 * the generalization is destroyed and replaced by a new interface realization, which is inserted
 * into the diagram. A class never becomes the general of an interface specific. An interface
 * source is accepted only when the general is an interface. Classifiers that are neither classes
 * nor interfaces cause no change.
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

public class ReconnectGeneralizationCommand extends EditorCommand
{
  private final Generalization generalization;
  private final Classifier classifier;
  private final ConnectionEnd end;

  public ReconnectGeneralizationCommand(DiagramEditor x, ConnectionEnd end, Classifier classifier,
      Generalization generalization)
  {
    super(Messages.ReconnectGeneralizationCommand_0, x);
    this.end = end;
    this.classifier = classifier;
    this.generalization = generalization;
  }

  public void execute()
  {
    // restrict connections of generalizations,
    // if one part is an interface then only interfaces may connect
    InterfaceRealization newGeneralization = null;
    if (classifier instanceof org.eclipse.uml2.uml.Class)
    {
      switch (end)
      {
      case SOURCE:
        //are we going from a class to an interface
        if(generalization.getGeneral() instanceof Interface) 
        {
          // The interface is read from the generalization before destroy, which removes the
          // generalization's references.
          newGeneralization = UMLFactory.eINSTANCE.createInterfaceRealization();
          newGeneralization.setContract( (Interface)generalization.getGeneral());
          newGeneralization.setImplementingClassifier( (BehavioredClassifier)classifier);
          generalization.destroy();
          insertIntoDiagram(newGeneralization);
        }
        else
        {
          generalization.setSpecific(classifier);
        }
        break;
      case TARGET:
        // With an interface specific, moving the target onto a class leaves the model unchanged.
        if (! (generalization.getSpecific() instanceof Interface))
        {
          generalization.setGeneral(classifier);

        }
      }
    }
    else if (classifier instanceof Interface)
    {
      switch (end)
      {
      case SOURCE:
        // Otherwise the source end stays where it was.
        if (generalization.getGeneral() instanceof Interface)
        {
          // only allow here for interfaces
          generalization.setSpecific(classifier);
        }
        break;
      case TARGET:
        if (generalization.getSpecific() instanceof Interface)
        {
          generalization.setGeneral(classifier);
        }else
        {
          // A non-interface specific, cast to BehavioredClassifier, becomes the implementing
          // classifier and the new interface becomes the contract.
          newGeneralization = UMLFactory.eINSTANCE.createInterfaceRealization();
          newGeneralization.setImplementingClassifier( (BehavioredClassifier)generalization.getSpecific());
          newGeneralization.setContract( (Interface)classifier);
          generalization.destroy();
          insertIntoDiagram(newGeneralization);
        }
      }
    }
    
  }

}
