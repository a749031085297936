package com.velmetia.obf.reverse;

import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.CompositeOperation;
import com.velmetia.command.StatusCommand;
import com.velmetia.commands.AddElementsCommand;
import com.velmetia.obf.dependency.Dependency;
import com.velmetia.obf.dependency.DependencyGraph;
import com.velmetia.obf.dependency.DependencyKind;
import com.velmetia.obf.dependency.DependencyRegistry;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.uml.dialog.ElementSelectionDialog;
import com.velmetia.obf.association.ClassDiagramSelection;
import com.velmetia.obf.roundtrip.ModelRoundTripOperation;
import com.velmetia.obf.files.FileFilters;
import com.velmetia.obf.reverseui.ReversePlugin;
import com.velmetia.logging.StatusLog;
import com.velmetia.obf.reverse.diagram.RoundTripCommand;
import com.velmetia.obf.resource.FileModel;
import com.velmetia.emf.util.BundleJob;
import com.velmetia.obf.util.ModelUtil;
import com.velmetia.umllab.ui.ShellRunnable;
import com.velmetia.umllab.ui.UmlLabPlugin;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.window.Window;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.util.UMLUtil;

/**
 * A command which reverse engineers files from the file system into
 * a given UML model.
 */
public class ReverseEngineerCommand extends StatusCommand
{
  /**
   * DEFAULT and FORCE_REVERSE report isReversing() true, so they may use round trip.
   * FORCE_REVERSE_BUT_ADD_TO_MODEL_ONLY reports false, so it always runs RoundTripOperation
   * and then the element chooser dialog.
   */
  public static enum ReverseMode
  {
    DEFAULT(true),
    FORCE_REVERSE_BUT_ADD_TO_MODEL_ONLY(false),
    FORCE_REVERSE(true);

    private final boolean reversing;
    private ReverseMode(boolean reversing)
    {
      this.reversing = reversing;
    }
    public boolean isReversing()
    {
      return this.reversing;
    }
  }

  private final List<FileModel> elements;
  private final DiagramEditor target;
  private final Point location;
  private final ReverseMode mode;

  /**
   * Creates a new reverse command.
   * @param elements The elements to reverse.
   * @param target The target element to which to add the elements.
   * @param location The location where the element was dropped.
   * @param mode The reverse mode.
   */
  public ReverseEngineerCommand(List<FileModel> elements, DiagramEditor target, Point location, ReverseMode mode)
  {
    super("Reverse engineer file");

    this.elements = elements;
    this.target = target;
    this.location = location;
    this.mode = mode;
  }

  @Override
  public UmlCommand.AccessMode getCategory()
  {
    return UmlCommand.AccessMode.NONE;
  }

  /**
   * The work runs in a user-visible background job after this method returns. The OK status set
   * here does not reflect that job's outcome.
   */
  public void execute()
  {
    final BundleJob job = new BundleJob(ReversePlugin.getDefault(), "Reverse Engineering: Drag and Drop")
    {
      protected IStatus run(IProgressMonitor monitor)
      {
        return runReverse(monitor);
      }
    };
    job.setUser(true);
    job.schedule();
    setStatus(Status.OK_STATUS);
  }

  /**
   * Nothing is kept for undo; the changes are made by background jobs after execute has returned.
   */
  public boolean canUndo()
  {
    return false;
  }

  /**
   * Reverse engineers the elements and afterwards adds the resulting model elements.
   *
   * @param monitor The progress monitor used for running RE.
   * @return IStatus indicating whether the execution was successful.
   */
  private IStatus runReverse(IProgressMonitor monitor)
  {
    // 100 ticks in total: 75 go to the reverse command and 25 to processElements.
    final SubMonitor submonitor = SubMonitor.convert(monitor, 100);

    // The target is dereferenced here, so it must not be null.
    final Package p = ModelUtil.getPackage(target.getPackage());

    // Only DEFAULT passes files on. The other modes give an empty collection, so the round-trip
    // branch of processElements adds nothing for them.
    final Collection<FileModel> filesToAdd;
    if(mode == ReverseMode.DEFAULT)
    {
      filesToAdd = FileFilters.filterForPackage(elements, p);
    }
    else
    {
      filesToAdd = Collections.emptyList();
    }

    IStatus result = Status.OK_STATUS;
    final StatusLog reporter = StatusLog.createDefault();

    // Round trip is used only when the mode reverses and at most 75 files were dropped. Larger
    // drops go through RoundTripOperation on the package instead.
    final boolean useRoundTrip = mode.isReversing() && isSmallBatch();

    OperationExecutor executor = OperationExecutor.getInstance();

    // With no files, no command runs and the result stays OK, so processElements is still called.
    if(!elements.isEmpty())
    {
      final UmlCommand reverseCommand;
      if(useRoundTrip)
      {
        reverseCommand = executor.createOperation(
          new RoundTripCommand.RoundTripConfig(elements, target, location));
      }
      else
      {
        reverseCommand = executor.createOperation(
          new ModelRoundTripOperation.RoundTripRequest(p, elements));
      }

      try
      {
        result = executor.runOperation(reverseCommand, submonitor.newChild(75), reporter);
      }
      catch(OperationExecutor.OperationException e)
      {
        // A failed command's status becomes the job result and blocks processElements below.
        result = e.getStatus();
      }
    }

    // Only OK, INFO and WARNING pass; ERROR and CANCEL severities are not below ERROR.
    if(result.getSeverity() < IStatus.ERROR)
    {
      processElements(p, filesToAdd, useRoundTrip, submonitor.newChild(25));
    }

    submonitor.done();
    return result;
  }

  /**
   * Adds the model elements belonging to the given files to the target,
   * or lets the user choose the elements to add.
   *
   * @param p   The UML model.
   * @param elements The files whose elements are added to the model.
   * @param useRoundTrip Whether the files were reverse engineered by round trip.
   * @param monitor The monitor used for monitoring the progress.
   */
  protected void processElements(final Package p,
                                 Collection<FileModel> elements,
                                 boolean useRoundTrip,
                                 SubMonitor monitor)
  {
    final StatusLog reporter = StatusLog.createDefault();
    if(useRoundTrip)
    {
      // An empty collection drops nothing and opens no dialog.
      if(!elements.isEmpty())
      {
        // Find elements to add.
        Resource resource = p.eResource();
        // A LinkedHashSet keeps the first-found order and drops types reached from several files.
        Collection<NamedElement> elementsToAdd = new LinkedHashSet<NamedElement>();
        DependencyGraph graph = DependencyRegistry.getInstance().getGraph();
        for(FileModel file : elements)
        {
          // The dependency list is cast through a raw List; only TYPE dependencies are resolved by
          // qualified name, which names the type from the model's root package.
          for(Dependency dependency : (List<Dependency>)(List)graph.getDependencies(graph.getNode(file)))
          {
            if(DependencyKind.TYPE == dependency.getKind())
            {
              elementsToAdd.addAll(UMLUtil.<NamedElement>findNamedElements(resource,
                ModelUtil.findRoot(resource).getName() + NamedElement.SEPARATOR + dependency.getQualifiedName()));
            }
          }
        }

        AddElementsCommand.addElementsAsync(elementsToAdd, target, location, reporter, monitor);
      }
    }
    else
    {
      // Let the user choose which elements are written to the model.
      UmlLabPlugin.runAsync(new ShellRunnable()
      {
        public void run()
        {
          final ElementSelectionDialog<?> dialog = new ClassDiagramSelection(getShell(), target, location);
          // The dialog blocks, so its selection is final once open() returns. Only OK schedules
          // the model update; cancelling changes nothing.
          dialog.setBlockOnOpen(true);
          if(dialog.open() == Window.OK)
          {
            String label = "Add/Remove elements";
            new BundleJob(ReversePlugin.getDefault(), label)
            {
              @Override
              protected IStatus run(IProgressMonitor monitor)
              {
                final List<UmlCommand.UmlCommandArguments> resultingFiles = dialog.createCommands();
                try
                {
                  return OperationExecutor.getInstance()
                    .runOperation(new CompositeOperation.Data("Add/Remove elements", resultingFiles), monitor, reporter);
                }
                catch(OperationExecutor.OperationException e)
                {
                  return e.getStatus();
                }
              }
            }.schedule();
          }
        }
      });
    }
  }

  /**
   * The limit is inclusive: 75 files gives true, 76 gives false.
   */
  private boolean isSmallBatch()
  {
    if(elements.size() <= RoundTripCommand.MAX_DIAGRAM_ELEMENTS)
    {
      return true;
    }
    return false;
  }

}
