/*
 * Reconnects one end of a containment connection to a new package or classifier edit part and
 * turns that into model changes. execute dispatches on the kind of the new end part.
 * reconnectPackage and reconnectClassifier read the connection's current source and target, refuse
 * a package-to-classifier pairing, and then nest packages, set a classifier's owning package, or
 * add a general. In this link the source is the contained element and the target the container.
 * detachEnd moves the old source element to its root package before it gets a new owner.
 */
package com.velmetia.obf.reconnect;

import com.velmetia.command.EditorCommand;
import com.velmetia.obf.bendpoint.ConnectionEnd;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.editparts.ClassifierEditPart;
import com.velmetia.obf.editparts.ContainmentConnectionEditPart;
import com.velmetia.obf.editparts.PackageEditPart;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.diagrams.editparts.ContainerNodeEditPart;
import com.velmetia.obf.util.ClassifierUtil;
import com.velmetia.obf.umlutil.GeneralizationUtil;

import org.eclipse.gef.EditPart;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Package;

public class ReconnectContainmentCommand extends EditorCommand
{

  private final ContainmentConnectionEditPart connection;
  private final ConnectionEnd end;
  private final EditPart endPart;

  /**
   * Index constants for detachEnd, separate from the ConnectionEnd enum held in the end field.
   */
  protected final static int SOURCE = 1;
  protected final static int TARGET = 2;

  public ReconnectContainmentCommand(DiagramEditor x, ConnectionEnd end, ContainmentConnectionEditPart connection,
      PackageEditPart endPart)
  {
    super(Messages.ReconnectContainmentCommand_0, x);
    this.connection = connection;
    this.end = end;
    this.endPart = endPart;
  }

  public ReconnectContainmentCommand(DiagramEditor x, ConnectionEnd end, ContainmentConnectionEditPart connection,
      ContainerNodeEditPart endPart)
  {
    super(Messages.ReconnectContainmentCommand_1, x);
    this.connection = connection;
    this.end = end;
    this.endPart = endPart;
  }

  public void execute()
  {
    if (endPart instanceof PackageEditPart)
    {
      reconnectPackage();
    }
    else if (endPart instanceof ClassifierEditPart)
    {
      reconnectClassifier();
    }
    else
    {
      // Any other new end part, including null, is rejected with its simple class name in the
      // message.
      throw new IllegalStateException(Messages.ReconnectContainmentCommand_2 + (endPart == null ? "null" : endPart.getClass().getSimpleName()));
    }
  }

  private void reconnectClassifier()
  {
    Classifier endClassifier = (Classifier) DiagramUtils.getModelElementOf(endPart);
    EditPart source = connection.getSource();
    EditPart target = connection.getTarget();
    // Moving the target end onto a classifier while the source is a package is refused.
    if (end == ConnectionEnd.TARGET && source instanceof PackageEditPart)
      throw new IllegalStateException(Messages.ReconnectContainmentCommand_6);

    switch (end)
    {
    case SOURCE:
      if (target instanceof ClassifierEditPart)
      {
        // create generalization
        Classifier targetClassifier = (Classifier) DiagramUtils.getModelElementOf((ContainerNodeEditPart) target);
        // Classifier to classifier: the new source classifier gains the target classifier as a
        // general.
        GeneralizationUtil.getGenerals(endClassifier).add(targetClassifier);
      }
      else if (target instanceof PackageEditPart)
      {
        // detach from previous package
        Package targetPackage = (Package) DiagramUtils.getModelElementOf(target);
        // The old source element is first moved to its root package, then the new source
        // classifier is placed into the target package.
        detachEnd(SOURCE, connection);
        endClassifier.setPackage(targetPackage);
      }
      break;
    case TARGET:
      // With a classifier source, that classifier gains the new target classifier as a general;
      // any other source changes nothing.
      if (source instanceof ClassifierEditPart)
      {
        // create generalization
        GeneralizationUtil.getGenerals((Classifier) DiagramUtils.getModelElementOf(source)).add(endClassifier);
      }
    }
  }

  private void reconnectPackage()
  {
    Package endPackage = (Package) DiagramUtils.getModelElementOf(endPart);
    EditPart source = connection.getSource();
    EditPart target = connection.getTarget();
    // A classifier target under a package being moved onto a new source is refused, mirroring the
    // check in reconnectClassifier.
    if (end == ConnectionEnd.SOURCE && target instanceof ClassifierEditPart)
      throw new IllegalStateException(Messages.ReconnectContainmentCommand_6);
    // The old source element is detached for either end before the new nesting or owning package
    // is set.
    detachEnd(SOURCE, connection);
    switch (end)
    {
    case SOURCE:
      if (target instanceof PackageEditPart)
      {
        // connect these packages
        Package targetPackage = (Package) DiagramUtils.getModelElementOf(target);
        targetPackage.getNestedPackages().add(endPackage);
      }
      break;
    case TARGET:
      // Example: moving the target onto package P with package source S nests S inside P; with a
      // classifier source, P becomes that classifier's owning package.
      if (source instanceof PackageEditPart)
      {
        // connect these packages
        endPackage.getNestedPackages().add((Package) DiagramUtils.getModelElementOf(source));
      }
      else if (source instanceof ClassifierEditPart)
      {
        ((Classifier) DiagramUtils.getModelElementOf(source)).setPackage(endPackage);
      }
      break;

    }
  }

  /**
   * endIndex must be SOURCE or TARGET, otherwise an IllegalArgumentException is thrown; edit parts
   * that are neither packages nor classifiers are left in place.
   */
  private void detachEnd(int endIndex, ContainmentConnectionEditPart link)
  {
    EditPart endPart = null;
    switch (endIndex)
    {
    case SOURCE :
      endPart = link.getSource();
      break;
    case TARGET :
      endPart = link.getTarget();
      break;
    default :
      throw new IllegalArgumentException(Messages.ReconnectContainmentCommand_7 + endIndex);
    }

    if (endPart instanceof PackageEditPart)
    {
      Package endPackage = (Package) DiagramUtils.getModelElementOf(endPart);
      endPackage.setNestingPackage(ClassifierUtil.getRootPackage(endPackage));
    }
    else if (endPart instanceof ClassifierEditPart)
    {
      Classifier endClassifier = (Classifier) DiagramUtils.getModelElementOf(endPart);
      endClassifier.setPackage(ClassifierUtil.getRootPackage(endClassifier));
    }
  }

}
