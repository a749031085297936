/*
 * Deletes a classifier after first scheduling deletions for the model elements that depend on it,
 * all gathered into one GEF CompoundCommand. Direct dependents are the associations of the
 * classifier's attributes, its own template bindings, and those of its generals that carry
 * template bindings. An EMF usage cross-reference scan of the classifier's resource then adds
 * further associations or generalizations that point at it. deleteAssociationsOf records what the
 * direct passes scheduled, so the scan skips those objects. The compound runs before the inherited
 * delete removes the classifier itself.
 */
package com.velmetia.obf.delete;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.velmetia.commands.delete.DeleteUmlElementCommand;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.uml.diagrams.classifier.Classifier2;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Generalization;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.TemplateBinding;

/**
 * command for deleting a classifier together with the associations, template bindings and generalizations
 * that refer to it; a missing classifier is logged
 */
public class DeleteClassifierCommand extends DeleteUmlElementCommand
{

  private Classifier classifier;


  /**
   * Builds the command for a diagram node by casting its model element to Classifier.
   */
  public DeleteClassifierCommand(final DiagramEditor x, final Classifier2 source)
  {
    this(x, (Classifier) source.getModelElement());
  }

  public DeleteClassifierCommand(final DiagramEditor x, final Classifier classifier)
  {
    super(x, classifier, Messages.DeleteClassifierCommand_0);
    this.classifier = classifier;
  }

  @Override
  public void execute()
  {
    // With no classifier the command logs a NullPointerException and returns, deleting nothing.
    if (classifier == null)
    {
      UmlLabLogger.getInstance().log(Messages.DeleteClassifierCommand_2, new NullPointerException(),
          new Object[] {Classifier.class.getSimpleName()});
      return;
    }

    CompoundCommand deleteAllAssociations = new CompoundCommand();
    // DELETE any associations in which classifier deleting is a participant
    List<EObject> deleteAssociationsOf = new ArrayList<EObject>();
    for (Iterator i = classifier.getAttributes().iterator(); i.hasNext();)
    {
      Property attribute = (Property) i.next();
      Association association = attribute.getAssociation();
      if (association != null)
      {
        deleteAllAssociations.add(new DeleteAssociationCommand(getEditor(), association));
        deleteAssociationsOf.add(association);
      }
    }

    for (Iterator<TemplateBinding> i = classifier.getTemplateBindings().iterator(); i.hasNext();)
    {
      TemplateBinding binding = i.next();
      deleteAllAssociations.add(new DeleteTemplateBindingCommand(getEditor(), binding));
      deleteAssociationsOf.add(binding);
    }
    
    for(Iterator i = classifier.getGenerals().iterator(); i.hasNext(); )
    {
      Classifier general = (Classifier) i.next();
      // A general that has template bindings is deleted as a whole through a nested classifier
      // delete, and each of its bindings also gets its own delete command.
      if(!general.getTemplateBindings().isEmpty())
      {
        deleteAllAssociations.add(new DeleteClassifierCommand(getEditor(), general));
        for(Iterator b = general.getTemplateBindings().iterator(); b.hasNext(); )
        {
          TemplateBinding binding = (TemplateBinding) b.next();
          deleteAllAssociations.add(new DeleteTemplateBindingCommand(getEditor(), binding));
          deleteAssociationsOf.add(binding);
        }
      }
    }
    
    Collection<EObject> collectionEObject = Collections.singleton((EObject)classifier);
    Resource umlResource = classifier.eResource();
    // findAll maps the classifier to every setting in its resource that references it; for
    // example, a subclass's Generalization whose general is this classifier yields that
    // Generalization as the setting's object.
    Map<EObject, Collection<EStructuralFeature.Setting>> referencers = EcoreUtil.UsageCrossReferencer.findAll(collectionEObject, umlResource);
    for(Iterator i = referencers.keySet().iterator(); i.hasNext(); )
    {
      EObject cause = (EObject) i.next();
      for(Iterator j = ((Collection) referencers.get(cause)).iterator(); j.hasNext(); )
      {
        EStructuralFeature.Setting s = (org.eclipse.emf.ecore.EStructuralFeature.Setting) j.next();
        EObject eo = s.getEObject(); 
        // Only associations and generalizations are scheduled here; other referencing objects are
        // left as they are.
        if(!deleteAssociationsOf.contains(eo))
        {
          if(eo instanceof Association)
          {
            deleteAllAssociations.add(new DeleteAssociationCommand(getEditor(), (Association) eo));
          }
          else if(eo instanceof Generalization)
          {
            deleteAllAssociations.add(new DeleteUmlElementCommand(getEditor(), (Generalization)eo, Messages.DeleteClassifierCommand_3));
          }
        }
      }
    }
    // A GEF CompoundCommand with no commands reports that it cannot execute, so this also covers
    // the empty case; the classifier is deleted either way.
    if (deleteAllAssociations.canExecute())
    {
      deleteAllAssociations.execute();

    }
    // DELETE the classifier
    super.execute();
  }

}
