package com.velmetia.codegen.jobs;

import com.velmetia.obf.codegen.CodegenSource;
import com.velmetia.obf.comparison.ModelComparison;
import com.velmetia.codegen.frontend.matching.FrontendResult;
import com.velmetia.obf.commands.AbstractCommand;
import com.velmetia.obf.commands.AbstractOperation;
import com.velmetia.umllab.operation.CompositeOperation;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.licensing.LicenseScope;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.diagnostics.DiagnosticStatus;
import com.velmetia.modelmapping.InfoNode;
import com.velmetia.obf.messages.LogMessage;
import com.velmetia.obf.options.ComparisonOptions;
import com.velmetia.obf.reverse.persistence.ModelRefresher;
import com.velmetia.adapters.EclipseAdapterFactory;
import com.velmetia.obf.reverse.persistence.ReversePlugin;
import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.obf.mapping.CodeModelMapping;
import com.velmetia.obf.mapping.FileStamp;
import com.velmetia.obf.resource.FileModel;
import com.velmetia.obf.usages.UsageCacheListener;
import com.velmetia.umllab.validation.ValidationScheduler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Stack;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Stereotype;

/**
 * Base class of round trip engineering operations.
 */
public abstract class AbstractRoundTripOperation<P extends AbstractRoundTripOperation.OperationInput>
    extends AbstractOperation<P, RoundTripResult>
{
  /**
   * Passed to replaceOperation to remove each undone operation from the history, so a rollback
   * cannot be redone.
   */
  private final static IUndoableOperation[] NO_OPERATIONS = {};

  /**
   * Cancellation message in case the reverse engineering is canceled.
   */
  public static final String CANCELED_MESSAGE = "Canceled Reverse Engineering..";

  /**
   * Key of the preference to keep debug information.
   */
  public static final String KEEP_DEBUG_INFO_PREF = AbstractRoundTripOperation.class.getName()
      + ".KeepDebugInformation";

  /**
   * Weight of parsing time in estimate of remaining work.
   */
  public final static int PARSING = 75;

  /**
   * Weight used for mapping in progress monitor.
   */
  public final static int MAPPING_WEIGHT = 15;

  /**
   * Weight of one step.
   */
  private final static int STEP_WEIGHT = 10;

  /**
   * Total weight of all steps.
   */
  public final static int PERCENT_TOTAL = PARSING + MAPPING_WEIGHT + STEP_WEIGHT;

  /**
   * Final message for a round trip operation.
   */
  private final static String FINISHED_MESSAGE = "Finished Round Trip Operation";

  /**
   * Base class for requests for {@link AbstractRoundTripOperation}s.
   */
  public static abstract class OperationInput extends AbstractCommand.CommandParams
  {
    /**
     * Check for differences between two versions of the reverse engineered entries later?
     */
    final boolean checkDifferences;

    /**
     * Resources to re-parse.
     */
    final Collection<FileModel> resources;

    /**
     * Create input for a {@link AbstractRoundTripOperation}.
     * 
     * @param resources
     *          Resources to parse.
     * @param checkDifferences
     *          Whether to check for differences between previous and current reverse engineering
     *          results.
     */
    public OperationInput(Collection<FileModel> resources,
        boolean checkDifferences)
    {
      this.checkDifferences = checkDifferences;
      this.resources = resources;
    }

    public Collection<FileModel> getResources()
    {
      // A read-only view. Changes the caller makes to the original collection still show through
      // it.
      return Collections.unmodifiableCollection(this.resources);
    }
  }

  /**
   * Operation must be introduced with given request objects.
   * 
   * @param name
   *          Short name of this operation.
   * @param request
   *          Input from request object.
   */
  public AbstractRoundTripOperation(String name, P request)
  {
    super(name, request);
  }

  /**
   * Create a parsing operation request from the given resources, one round trip input per package
   * with a non-empty collection of resources.
   * 
   * @param filesByContainer
   *          Resources to parse by the package they belong to.
   * @return Request for a composite parsing operation.
   */
  public static UmlCommand.UmlCommandArguments createParsingOperation(
      Map<Package, Collection<FileModel>> filesByContainer)
  {
    // Builds one input per package with at least one resource; empty collections are skipped. A
    // List is used as it is, other collections are copied, and each input has difference checking
    // off.
    List<UmlCommand.UmlCommandArguments> parseOperations = new ArrayList<UmlCommand.UmlCommandArguments>(filesByContainer.size());

    for (Entry<Package, Collection<FileModel>> entry : filesByContainer.entrySet())
    {
      final Package modelPackage = entry.getKey();
      final Collection<FileModel> resources = entry.getValue();

      if (resources.size() > 0)
      {
        List<FileModel> resourceList;
        if (resources instanceof List)
        {
          resourceList = (List<FileModel>) resources;
        }
        else
        {
          resourceList = new ArrayList<FileModel>(resources);
        }

        UmlCommand.UmlCommandArguments parseJobRequest = new RoundTripOperation.RoundTripInput(modelPackage, resourceList);
        parseOperations.add(parseJobRequest);
      }
    }

    // With no non-empty collections, the composite request holds no operations.
    CompositeOperation.Data dispatchingRequest = new CompositeOperation.Data(
        "Parsing modified source files", parseOperations);
    return dispatchingRequest;
  }

  protected IStatus doExecute(final IProgressMonitor monitor,
      final IAdaptable info) throws CoreException
  {
    final Package model = resolveModel(monitor);
    // The model stays locked for the whole execution. The finally block unlocks it on every
    // return, including the early ones.
    ValidationScheduler.lockPackage(model);
    try
    {// Now that we have a resolved package or model, do the round-trip engineering.
      final Collection<FileModel> files = getResources();
      // Example: 250 files give 3 steps, so parsing gets 3 * (75 + 15) = 270 ticks. The total is
      // 270 + 10 + 10 = 290 ticks.
      final int numParseSteps = (int) Math.ceil(files.size() / 100.0F);
      final int parseTicks = numParseSteps * (PARSING + MAPPING_WEIGHT);
      final int progressTicks = parseTicks + STEP_WEIGHT + STEP_WEIGHT;
      final SubMonitor subMonitor = SubMonitor.convert(monitor, progressTicks);

      // An unattached or proxy model is reported and returned as the status without parsing
      // anything.
      if (model.eResource() == null || model.eIsProxy())
      {
        DiagnosticStatus message = new DiagnosticStatus(
            LogMessage.MODEL_IS_PROXY_SKIPPING_ROUNDTRIP, new Object[] { model });
        getErrorReporter().log(message);
        return message;
      }

      if (subMonitor.isCanceled())
      {
        return new Status(IStatus.CANCEL, "com.velmetia.codegen.reverse", CANCELED_MESSAGE);
      }

      CodegenPlugin registry = CodegenPlugin.getDefault();
      // Registry synchronization takes one step weight of ticks and is given only the resources
      // that adapt to IFile.
      registry.generate(getErrorReporter(), subMonitor.newChild(STEP_WEIGHT), EclipseAdapterFactory.unwrapAdapters(
        files, IFile.class));

      if (subMonitor.isCanceled())
      {
        return new Status(IStatus.CANCEL, "com.velmetia.codegen.reverse",
            CANCELED_MESSAGE);
      }

      // The top of the undo stack is recorded before parsing, so a cancel can undo everything
      // added above it. Without an operation history it stays null and rollback does nothing.
      IUndoableOperation undoOperation = null;
      IUndoContext undoContext = UmlLabPlugin.getInstance().getUndoContext();

      IOperationHistory opHist = OperationExecutor.getInstance().getOperationHistory();
      
      if (opHist != null)
      {
        undoOperation = opHist.getUndoOperation(undoContext);
      }

      // Now do the real RvE work
      RoundTripResult results = parseModel(model, files,
          ((OperationInput) getParams()).checkDifferences, getErrorReporter(),
          subMonitor.newChild(parseTicks));
      // Set before the cancel check, so even a canceled run exposes what was parsed.
      setResult(results);

      if (subMonitor.isCanceled())
      {
        // A cancel after parsing undoes the model changes and returns before applyResults, so no
        // files are written or deleted.
        rollbackTo(undoOperation, undoContext, opHist, subMonitor.newChild(STEP_WEIGHT), info);
        return new Status(IStatus.CANCEL, "com.velmetia.codegen.reverse",
            CANCELED_MESSAGE);
      }

      // With consistency verification on, the comparison takes the place of refreshing the views;
      // the two never both run.
      if (UmlLabPlugin.getInstance().getSharedState()
        .isLicensed(LicenseScope.REVERSE_ENGINEERING))
      {
        verifyConsistency(model, files, results, subMonitor.newChild(STEP_WEIGHT));

        if (subMonitor.isCanceled())
        {
          rollbackTo(undoOperation, undoContext, opHist, subMonitor, info);
          return new Status(IStatus.CANCEL, "com.velmetia.codegen.reverse",
              CANCELED_MESSAGE);
        }
      }
      else
      {
        // Refresh the views of the changed resources
        List<FileModel> changedResources = results.getChangedResources();

        if (changedResources.size() > 0)
        {
          ModelRefresher userFeedback = ReversePlugin.getInstance()
            .getUserFeedback();
          if (userFeedback != null)
          {
            userFeedback.refresh(changedResources,
                subMonitor.newChild(STEP_WEIGHT));
          }
        }
      }

      // Reached only after every cancel check has passed.
      applyResults(model, results);

      return new Status(IStatus.OK, "com.velmetia.codegen.reverse", FINISHED_MESSAGE);
    }
    finally
    {
      ValidationScheduler.releasePackage(model);
    }
  }

  /**
   * Use the concrete operation to provide a Model for the operation to reverse engineer into.
   * 
   * @param monitor
   *          Possibly-null cancellation option.
   * @return Model.
   */
  protected abstract org.eclipse.uml2.uml.Package resolveModel(IProgressMonitor monitor);

  /**
   * Parse the given files as source code and map their elements to the given UML package.
   * 
   * @param model
   *          Model to map the elements of the files to.
   * @param resources
   *          Collection of resources to be parsed.
   * @param checkDifferences
   *          Whether to check for codechanges or not.
   * @param messageLog
   *          Collection port for warnings about the round-trip process.
   * @param monitor
   *          Monitor to report progress to.
   * @return Objects resulting from parsing files.
   * @throws CoreException
   *           If the workspace operation collecting the files fails.
   */
  private RoundTripResult parseModel(Package model,
      Collection<FileModel> resources, boolean checkDifferences, ErrorReporter messageLog,
      SubMonitor monitor) throws CoreException
  {
    ParsingCoordinator coordinator = new ParsingCoordinator(model,
        resources, checkDifferences);

    return coordinator.parseFiles(messageLog, monitor);
  }

  /**
   * Apply the written updates to the files and remove deleted files.
   * 
   * @param model
   *          Model contained by the reverse engineering java resources.
   * @param operationResults
   *          Resulting updates and deletions from reverse engineering.
   */
  private void applyResults(Package model,
      RoundTripResult operationResults)
  {
    CodeModelMapping writer = CodegenPlugin.getDefault().getCodeWritingManager().getInfos(model);

    for (Entry<IFile, FileStamp> file : operationResults.getFileWrites())
    {
      writer.putStamp(file.getKey(), file.getValue());
    }

    for (IFile deletedFile : operationResults.getDeletedFiles())
    {
      writer.removeFile(deletedFile);
    }

    writer.save(false, true);
  }

  /**
   * This operation is never offered for undo or redo as a whole. A cancel undoes the operations it
   * produced instead.
   */
  public boolean canUndo()
  {
    return false;
  }

  public boolean canRedo()
  {
    return false;
  }

  /**
   * Undo the underlying operations until the top of the undo stack is the given operation.
   * 
   * @param toBeTop
   *          Operation that should be the new top of the undo stack.
   * @param undoContext
   *          Selected context of operations.
   * @param operationHistory
   *          Possibly-null history manager.
   * @param monitor
   *          Possibly-null progress tracker.
   * @param info
   *          Misc. attributes provider.
   */
  private void rollbackTo(IUndoableOperation toBeTop,
      IUndoContext undoContext, IOperationHistory operationHistory,
      SubMonitor monitor, IAdaptable info)
  {
    // Without an operation history nothing can be undone.
    if (operationHistory == null)
    {
      return;
    }

    UsageCacheListener usageFactory = ReversePlugin.getInstance()
        .getModelFactory();
    // The prior state is remembered so the finally block restores it even when undoing fails.
    final boolean usageFactoryWasEnabled = usageFactory.isEnabled();
    try
    {
      // Disable the usage listener while rolling back.
      if (usageFactoryWasEnabled)
      {
        usageFactory.setEnabled(false);
      }
      IUndoableOperation topOperation = operationHistory
        .getUndoOperation(undoContext);

      try
      {
        // Compared by identity. Each operation above toBeTop is undone and then removed. If
        // toBeTop is null, this continues until the undo stack is empty.
        while (topOperation != toBeTop)
        {
          operationHistory.undoOperation(topOperation, monitor, info);
          operationHistory.replaceOperation(topOperation,
              NO_OPERATIONS);
          topOperation = operationHistory.getUndoOperation(undoContext);
        }
      }
      catch (ExecutionException exception)
      {
        // The first failing undo ends the rollback, and only its cause is reported.
        getErrorReporter().report(LogMessage.EXCEPTION_IN_ROLLBACK,
            exception.getCause());
      }
    }
    finally
    {
      if (usageFactoryWasEnabled)
      {
        usageFactory.setEnabled(true);
      }
    }
  }

  /**
   * Run {@link ModelComparison} on the model and newly reverse engineered code to ensure that they
   * are consistent with each other.
   * 
   * @param model
   *          Model to check against.
   * @param resources
   *          Resources that have been re-parsed.
   * @param operationResults
   *          Results of mapping the elements of the code to the model.
   * @param monitor
   *          Progress monitor to report progress to.
   */
  private void verifyConsistency(Package model,
      Collection<FileModel> resources, RoundTripResult operationResults,
      SubMonitor monitor)
  {
    monitor
      .subTask("Verifying consistency of reverse engineered code and the UML model.");
    // Comparison messages go to a child log and are merged together with the final status.
    ErrorReporter consistencyMessageLog = ErrorReporter.createChild(getErrorReporter());
    OperationExecutor alternateRunner = OperationExecutor.getInstance();
    ComparisonOptions options = new ComparisonOptions();

    UmlCommand.UmlCommandArguments differenceRequest = new ModelComparison.ComparisonInput(model, options,
        resources, operationResults.getChangedResources(), false);
    ModelComparison comparison = (ModelComparison) alternateRunner
      .createOperation(differenceRequest);

    IStatus status;

    try
    {
      comparison.setErrorReporter(consistencyMessageLog);
      status = alternateRunner.runOperation(comparison, monitor, null);
    }
    catch (OperationExecutor.OperationException e)
    {
      // A failed run keeps its status, and the comparison's result is still merged below.
      status = e.getStatus();
    }

    operationResults.mergeDifferences((ModelComparison.ComparisonResult) comparison.getResult());

    // Merge report messages
    getErrorReporter().log(consistencyMessageLog.combine(status));
  }

  /**
   * Get all the files given to the operation.
   * 
   * @return Resources of the input, or an empty list if there are none.
   */
  private Collection<FileModel> getResources()
  {
    // A null resource collection is treated as empty, which gives zero parse steps.
    Collection<FileModel> files = ((OperationInput) getParams()).resources;
    if (files != null)
    {
      return files;
    }
    else
    {
      return Collections.emptyList();
    }
  }

  protected final AbstractCommand.CommandKind getKind()
  {
    return AbstractCommand.CommandKind.MODEL_CHANGE;
  }

  public final ISchedulingRule getSchedulingRule() throws CoreException
  {
    return null;
  }

  /**
   * Find the user elements parsed by the front-end result.
   * 
   * @param frontendResult
   *          Result from parsing and mapping source code.
   * @return Elements of the result's mapping tree, or an empty list if there is none.
   */
  public static List<org.eclipse.uml2.uml.Element> elementsOf(FrontendResult frontendResult)
  {
    // Returns an empty, unmodifiable list when there is no source or no root node.
    CodegenSource codeRegion = frontendResult.getSource();

    if (codeRegion != null)
    {
      InfoNode rootNode = codeRegion.getRootNode();

      if (rootNode != null)
      {
        List<org.eclipse.uml2.uml.Element> elements = new ArrayList<org.eclipse.uml2.uml.Element>();
        collectElements(rootNode, elements);
        return elements;
      }
    }

    return Collections.emptyList();
  }

  /**
   * Depth-first with each node before its children. Nodes without a UML element are not added, but
   * their children are still visited.
   */
  private static void collectElements(InfoNode node,
      List<org.eclipse.uml2.uml.Element> elements)
  {
    EObject element = node.getEObject();

    if (element instanceof org.eclipse.uml2.uml.Element)
    {
      elements.add((org.eclipse.uml2.uml.Element) element);
    }

    for (Iterator<?> it = node.childIterator(); it.hasNext();)
    {
      InfoNode childNode = (InfoNode) it.next();

      collectElements(childNode, elements);
    }
  }

  /**
   * Find the deepest package that is shared by the nesting paths of all packages owning at least
   * one type without the reference stereotype.
   * 
   * @param resourcePackage
   *          Package that represents a model resource.
   * @return Deepest common nesting package, or null if there is none or the reference stereotype
   *         is not applicable.
   */
  public static org.eclipse.uml2.uml.Package findCommonNestingPackage(
      org.eclipse.uml2.uml.Package resourcePackage)
  {
    // Returns null when the reference stereotype cannot be applied in this package.
    Stereotype prototypeStereo = resourcePackage
        .getApplicableStereotype("UMLLabProfile::Reference");

    if (prototypeStereo == null)
    {
      return null;
    }

    List<List<org.eclipse.uml2.uml.Package>> pathToNestingPackage = new ArrayList<List<org.eclipse.uml2.uml.Package>>(
        20);
    int maxDepth = 0;

    // Find the deepest nesting level
    for (TreeIterator<EObject> it = resourcePackage.eAllContents(); it
        .hasNext();)
    {
      EObject element = it.next();

      if (element instanceof Package)
      {
        Package childNestingPackage = (Package) element;

        for (Iterator<org.eclipse.uml2.uml.Type> typeIt = childNestingPackage
            .getOwnedTypes().iterator(); typeIt.hasNext();)
        {
          org.eclipse.uml2.uml.Type ownedPrototypeType = typeIt.next();
          EObject stereo = ownedPrototypeType
              .getStereotypeApplication(prototypeStereo);

          if (stereo == null)
          {// Found a non-prototype type, so add to list of nesting-packages
            // The path runs from the outermost nesting package down to this package. It can
            // therefore reach above resourcePackage.
            List<org.eclipse.uml2.uml.Package> nestingPackageHierarchy = new ArrayList<org.eclipse.uml2.uml.Package>(20);
            org.eclipse.uml2.uml.Package pathPackage = childNestingPackage;

            for (; pathPackage != null; pathPackage = pathPackage
                .getNestingPackage())
            {
              nestingPackageHierarchy.add(pathPackage);
            }

            Collections.reverse(nestingPackageHierarchy);
            pathToNestingPackage.add(nestingPackageHierarchy);
            maxDepth = Math.max(maxDepth, nestingPackageHierarchy.size());
            // One type without the stereotype is enough to record a package's path once.
            break; // Inner loop
          }
        }

        if (childNestingPackage.getNestedPackages().isEmpty())
        {// No more children in nested package, so stop visiting them.
          // A package with no nested packages is pruned, so nothing further inside it is visited.
          it.prune();
        }
      }
      else
      {
        it.prune();
      }
    }

    // Iterate across the paths from the outermost package inward until the paths no longer agree.
    Stack<org.eclipse.uml2.uml.Package> commonNestingPackages = new Stack<org.eclipse.uml2.uml.Package>();

    // Example: paths [A, B, C] and [A, B, D] agree on A and B and differ at C, giving B. A path
    // that ends before the current depth stops the search, so [A] and [A, B] give A. With no
    // paths, the result is null.
    for (int depth = 0; depth < maxDepth; ++depth)
    {
      commonNestingPackages.push(null);
      for (int index = 0; index < pathToNestingPackage.size(); ++index)
      {
        if (pathToNestingPackage.get(index).size() <= depth)
        {
          commonNestingPackages.pop();
          return commonNestingPackages.isEmpty() ? null : commonNestingPackages.peek();
        }
        if (pathToNestingPackage.get(index).size() > depth)
        {
          org.eclipse.uml2.uml.Package currentNestingPackage = pathToNestingPackage
              .get(index).get(depth);

          if (commonNestingPackages.peek() == null)
          {
            commonNestingPackages.pop();
            commonNestingPackages.push(currentNestingPackage);
          }
          else if (!commonNestingPackages.peek().equals(currentNestingPackage))
          {
            commonNestingPackages.pop();
            // On a mismatch, the package one level up is the deepest one shared by all paths.
            return commonNestingPackages.isEmpty() ? null : commonNestingPackages
              .peek();
          }
        }
      }
    }

    return commonNestingPackages.isEmpty() ? null : commonNestingPackages.peek();
  }
}
