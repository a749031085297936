/*
 * Runs one round trip of changed source resources into a UML package as a model-change command
 * that cannot be undone as a whole. Subclasses supply the target package through resolveModel.
 * doExecute locks that package, generates code for the resources, parses them through
 * RoundTripParser, optionally checks consistency, and stores the resulting file stamps. The undo
 * operation on top of the shared history is captured before parsing, so a cancel after parsing can
 * undo every operation added since. Static helpers build batched parse requests per package,
 * collect the UML elements a frontend result created, and find the deepest package shared by all
 * packages that own non-reference types.
 */
package com.velmetia.obf.roundtrip;

import com.velmetia.obf.reverse.persistence.ModelRefresher;
import com.velmetia.adapters.EclipseAdapterFactory;
import com.velmetia.adapters.ReversePlugin;
import com.velmetia.obf.assignment.AssignmentMap;
import com.velmetia.obf.mode.RoundTripMode;
import com.velmetia.obf.commands.AbstractCommand;
import com.velmetia.obf.commands.AbstractOperation;
import com.velmetia.umllab.operation.CompositeOperation;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.patches.RoundtripAssurer;
import com.velmetia.obf.source.ContentSource;
import com.velmetia.obf.util.AdapterUtil;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.licensing.LicenseManager;
import com.velmetia.licensing.LicenseScope;
import com.velmetia.obf.diagnostics.DiagnosticStatus;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.resource.FileModel;
import com.velmetia.obf.frontend.FrontendResult;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.messages.LogMessage;
import com.velmetia.obf.mapping.FileStamp;
import com.velmetia.obf.mapping.CodeModelMapping;
import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.usages.UsageRegistry;
import com.velmetia.umllab.validation.ValidationScheduler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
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
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.Type;

/**
 * Operation to respond to changed resources.
 *
 */
public abstract class AbstractRoundTripOperation<P extends AbstractRoundTripOperation.RoundTripConfig> extends
        AbstractOperation<P, RoundTripResult> {

    /**
     * Parameters shared by round trip operations. The resources field may be null, which the
     * operation's private getResources turns into an empty list, while the public getter here
     * wraps the field as it is.
     */
    public static abstract class RoundTripConfig extends AbstractCommand.CommandParams {

        /**
         * Passed unchanged to RoundTripParser as its third constructor argument.
         */
        final boolean keepDebugInfo;

        final Collection<FileModel> resources;

        public RoundTripConfig(final Collection<FileModel> resources, final boolean keepDebugInfo) {
            this.keepDebugInfo = keepDebugInfo;
            this.resources = resources;
        }

        /**
         * Returns a read-only view over the stored collection, so changes made through the
         * original collection are still visible through it.
         */
        public Collection<FileModel> getResources() {
            return Collections.unmodifiableCollection(resources);
        }

    }

    /**
     * Empty replacement passed to replaceOperation, which removes an undone operation from the
     * history instead of leaving it redoable.
     */
    private static final IUndoableOperation[] NO_OPERATIONS = new IUndoableOperation[0];

    public static final String CANCELED_MESSAGE = "Canceled Reverse Engineering..";

    public static final String KEEP_DEBUG_INFO_KEY =
            AbstractRoundTripOperation.class.getName() + ".KeepDebugInformation";

    public static final int ROUNDTRIP_WORK = 75;

    public static final int SAVE_WORK = 15;

    /**
     * doExecute also uses this as the share for each of code generation, the first rollback, the
     * consistency check and the failed-files display.
     */
    private static final int STEP_WORK = 10;

    /**
     * Adds up to 75 + 15 + 10 = 100 units.
     */
    public static final int TOTAL_WORK = AbstractRoundTripOperation.ROUNDTRIP_WORK + AbstractRoundTripOperation.SAVE_WORK
            + AbstractRoundTripOperation.STEP_WORK;

    private static final String FINISHED_MESSAGE = "Finished Round Trip Operation";

    /**
     * Turns a map from package to changed resources into one composite labelled "Parsing modified
     * source files" that holds one RoundTripRequest per package. Packages whose collection is
     * empty get no request, so a map with only empty collections yields a composite with no
     * requests. A collection that is already a List is handed on without copying, so later changes
     * to it show through the request.
     */
    public static UmlCommand.UmlCommandArguments buildParseOperation(
            final Map<Package, Collection<FileModel>> parseRequests) {
        final List<ModelRoundTripOperation.RoundTripRequest> requests = new ArrayList<ModelRoundTripOperation.RoundTripRequest>(
                parseRequests.size());
        for (final Map.Entry<Package, Collection<FileModel>> requestSet : parseRequests
                .entrySet()) {
            final Package model = requestSet.getKey();
            final Collection<FileModel> changedResources = requestSet
                    .getValue();
            if (changedResources.size() > 0) {
                List<FileModel> resources;
                if (changedResources instanceof List) {
                    resources = ((List<FileModel>) changedResources);
                } else {
                    resources = new ArrayList<FileModel>(changedResources);
                }
                requests.add(new ModelRoundTripOperation.RoundTripRequest(model, resources));
            }
        }
        return new CompositeOperation.Data("Parsing modified source files",
                requests);
    }

    public AbstractRoundTripOperation(final String label, final P request) {
        super(label, request);
    }

    @Override
    protected IStatus doExecute(final IProgressMonitor monitor, final IAdaptable info) throws CoreException {
        // The package is locked before the try and released in the finally, so every return path
        // below, including the proxy and cancel exits, unlocks it.
        final Package model = resolveModel(monitor);
        ValidationScheduler.lockPackage(model);
        try {
            final Collection<FileModel> collection = getResources();

            // Parser share is 90 units for every started block of 100 resources. For example, 250
            // resources give ceil(2.5) = 3 blocks, so 270 units, and an empty collection gives 0.
            // The monitor then totals that plus two STEP_WORK shares.
            final int parserWork =
                    ((int) Math.ceil(collection.size() / 100f) * 90);
            final SubMonitor subMonitor = SubMonitor.convert(monitor, parserWork + AbstractRoundTripOperation.STEP_WORK
                    + AbstractRoundTripOperation.STEP_WORK);
            // A model that has no resource or is still a proxy is reported through the error
            // reporter, and its diagnostic is returned as the status without generating or
            // parsing.
            if ((model.eResource() == null) || (model.eIsProxy())) {
                final DiagnosticStatus status = new DiagnosticStatus(LogMessage.MODEL_IS_PROXY_SKIPPING_ROUNDTRIP, new Object[] { model });
                getErrorReporter().add(status);
                return status;
            }
            if (subMonitor.isCanceled()) {
                return new Status(IStatus.CANCEL, "com.velmetia.codegen.reverse",
                        AbstractRoundTripOperation.CANCELED_MESSAGE);
            }
            // Code generation runs first, over the resources unwrapped to IFile. Cancellation is
            // checked again afterwards, before the undo history is read.
            CodegenPlugin.getDefault().generate(getErrorReporter(), subMonitor.newChild(AbstractRoundTripOperation.STEP_WORK),
                    EclipseAdapterFactory.unwrapAdapters(collection, IFile.class));
            if (subMonitor.isCanceled()) {
                return new Status(IStatus.CANCEL, "com.velmetia.codegen.reverse",
                        AbstractRoundTripOperation.CANCELED_MESSAGE);
            }
            // Remembers the operation on top of the undo stack for this context before parsing;
            // rollbackTo later undoes everything added above it. With no history there is nothing
            // to roll back to.
            final IUndoContext context = UmlLabPlugin.getInstance().getUndoContext();
            IOperationHistory history =
                    OperationExecutor.getInstance().getOperationHistory();
            IUndoableOperation rollbackTarget;
            if (history == null) {
                rollbackTarget = null;
            } else {
                rollbackTarget = history.getUndoOperation(context);
            }
            // The result is stored before the cancel check, so it stays set on the operation even
            // when the run is canceled and rolled back.
            final RoundTripResult result = parseModel(model, collection,
                    ((RoundTripConfig)getParams()).keepDebugInfo, getErrorReporter(), subMonitor.newChild(parserWork));
            setResult(result);
            if (subMonitor.isCanceled()) {
                rollbackTo(rollbackTarget, context, history, subMonitor.newChild(STEP_WORK), info);
                return new Status(IStatus.CANCEL, "com.velmetia.codegen.reverse",
                        AbstractRoundTripOperation.CANCELED_MESSAGE);
            }
            // The consistency check runs only under a reverse engineering license. Otherwise, any
            // changed resources the parser reported are shown as failed files through the user
            // feedback, if one is available.
            final LicenseManager checker = UmlLabPlugin.getInstance().getSharedState();
            if (checker.isLicensed(LicenseScope.REVERSE_ENGINEERING)) {
                verifyConsistency(model, collection, result, subMonitor.newChild(AbstractRoundTripOperation.STEP_WORK));
                if (subMonitor.isCanceled()) {
                    rollbackTo(rollbackTarget, context, history, subMonitor, info);
                    return new Status(IStatus.CANCEL, "com.velmetia.codegen.reverse",
                            AbstractRoundTripOperation.CANCELED_MESSAGE);
                }
            } else {
                final List<FileModel> changedList = result.getChangedResources();
                if (changedList.size() > 0) {
                    final ModelRefresher ui =
                            ReversePlugin.getInstance()
                                    .getUserFeedback();
                    if (ui != null) {
                        ui.showFailedFiles(changedList, subMonitor.newChild(AbstractRoundTripOperation.STEP_WORK));
                    }
                }
            }

            // Reached only when no cancel was seen after parsing and after the check.
            saveResults(model, result);
            return new Status(IStatus.OK, "com.velmetia.codegen.reverse",
                    AbstractRoundTripOperation.FINISHED_MESSAGE);
        } finally {
            ValidationScheduler.releasePackage(model);
        }
    }

    /**
     * Parses the given resources and maps them into the model.
     *
     * @param model
     *            the model
     * @param collection
     *            the resources to parse
     * @param keepDebugInfo
     *            the flag handed to the parser
     * @param errorReporter
     *            the reporter collecting problems
     * @param monitor
     *            a progress monitor
     * @return the result of the round trip
     */
    private RoundTripResult parseModel(final Package model,
            final Collection<FileModel> collection, final boolean keepDebugInfo, final ErrorReporter errorReporter,
            final SubMonitor monitor) throws CoreException {
        // A new parser is built per call, and it reads the SCM exclusion preference in its
        // constructor.
        final RoundTripParser parser = new RoundTripParser(model, collection, keepDebugInfo);
        return parser.parse(errorReporter, monitor);
    }

    /**
     * Saves the roundtriped resources.
     *
     * @param model
     *            the model
     * @param result
     *            the round trip result holding the resources to save
     */
    private void saveResults(final Package model,
            final RoundTripResult result) {
        // Writes each file stamp and then each created file from the result into the mapping kept
        // for this model, then saves that mapping once.
        final CodeModelMapping session = CodegenPlugin.getDefault().getCodeWritingManager().getInfos(model);
        for (final Map.Entry<IFile, FileStamp> entry : result.getFileEntries()) {
            session.putStamp(entry.getKey(), entry.getValue());
        }
        for (final IFile createdFile : result.getFiles()) {
            session.recordFile(createdFile);
        }
        session.save(false, true);
    }

    /**
     * The round trip cannot be undone or redone through the history as a whole. On cancel,
     * rollbackTo instead undoes the individual operations recorded during the run.
     */
    @Override
    public boolean canUndo() {
        return false;
    }

    @Override
    public boolean canRedo() {
        return false;
    }

    /**
     * Undoes, newest first, each operation on the history above rollbackTarget and removes it, so
     * a canceled round trip leaves neither undo nor redo entries. The usage registry is switched
     * off while undoing and switched back on in the finally only if it was on before. An
     * ExecutionException stops the loop and is logged; operations already undone stay removed.
     */
    private void rollbackTo(final IUndoableOperation rollbackTarget, final IUndoContext context,
            final IOperationHistory history, final SubMonitor monitor, final IAdaptable info) {
        if (history == null) {
            return;
        }
        final UsageRegistry projectHandler =
                ReversePlugin.getInstance().getProjectHandler();
        final boolean usageRegistryEnabled = projectHandler.isEnabled();
        try {
            if (usageRegistryEnabled) {
                projectHandler.setEnabled(false);
            }
            IUndoableOperation next = history.getUndoOperation(context);
            try {
                while (next != rollbackTarget) {
                    history.undoOperation(next, monitor, info);
                    history.replaceOperation(next, AbstractRoundTripOperation.NO_OPERATIONS);
                    next = history.getUndoOperation(context);
                }
            } catch (final ExecutionException e) {
                getErrorReporter().logError(LogMessage.EXCEPTION_IN_ROLLBACK, e.getCause());
            }
        } finally {
            if (usageRegistryEnabled) {
                projectHandler.setEnabled(true);
            }
        }
    }

    /**
     * The status of the check is combined into a child reporter. When execution throws OperationException, its
     * status stands in for the result. The report is merged into the result in both cases.
     */
    private void verifyConsistency(final Package model,
            final Collection<FileModel> collection, final RoundTripResult result, final SubMonitor monitor) {
        SubMonitor subMonitor = monitor;
        subMonitor.subTask("Verifying consistency of reverse engineered code and the UML model.");
        final ErrorReporter reporter = ErrorReporter.createChild(getErrorReporter());
        final OperationExecutor manager =
                OperationExecutor.getInstance();
        // The check compares the model against all resources of this run and, separately, against
        // those the parser reported as changed. Each list keeps only resources that adapt to
        // ContentSource.
        final RoundtripAssurer check = (RoundtripAssurer) manager
                .createOperation(new RoundtripAssurer.AssureSettings(model,
                        new RoundTripMode(), contentSourcesOf(collection),
                        contentSourcesOf(result.getChangedResources()), false));
        IStatus status;
        try {
            status = manager.runOperation(check, monitor, null);
        } catch (final OperationExecutor.OperationException e) {
            status = e.getStatus();
        }
        // Differences from the check are merged into the result whether the run succeeded or
        // threw.
        result.mergeValidation(check.getResult());
        getErrorReporter().add(reporter.combine(status));
    }

    /**
     * The resources as the content sources they adapt to; resources without one are left out.
     */
    private static List<ContentSource> contentSourcesOf(final Collection<FileModel> resources) {
        // Keeps the order of the input collection.
        final List<ContentSource> sources = new ArrayList<ContentSource>(resources.size());
        for (final FileModel resource : resources) {
            final ContentSource source = AdapterUtil.getAdapter(resource, ContentSource.class);
            if (source != null) {
                sources.add(source);
            }
        }
        return sources;
    }

    /**
     * Resolve the model the resources should be synchronized with.
     *
     * @param monitor
     *            a progress monitor
     * @return the model
     */
    protected abstract Package resolveModel(IProgressMonitor monitor);

    /**
     * Null resources in the params become an empty list, so doExecute never iterates over null.
     */
    private Collection<FileModel> getResources() {
        final Collection<FileModel> resources = ((RoundTripConfig)getParams()).resources;
        if (resources != null) {
            return resources;
        }
        return Collections.emptyList();
    }

    /**
     * Fixed as a model change, and final so subclasses keep that kind.
     */
    @Override
    protected final AbstractCommand.CommandKind getKind() {
        return AbstractCommand.CommandKind.MODEL_CHANGE;
    }

    /**
     * Claims no scheduling rule; final, so subclasses cannot add one here.
     */
    @Override
    public final ISchedulingRule getSchedulingRule() throws CoreException {
        return null;
    }

    /**
     * Collects, in depth-first pre-order starting at the domain node, every created object that is
     * a UML Element. Returns an immutable empty list when the result has no source or the source
     * has no domain.
     */
    public static List<Element> elementsOf(final FrontendResult tree) {
        final AssignmentMap source = tree.getSource();
        if (source != null) {
            final InfoNode domain = source.getDomain();
            if (domain != null) {
                final ArrayList<Element> elements = new ArrayList<Element>();
                collectElements(domain, elements);
                return elements;
            }
        }
        return Collections.emptyList();
    }

    /**
     * Adds the node's created object before recursing into its children in iterator order. A node
     * whose created object is null or not an Element adds nothing, but its children are still
     * visited.
     */
    private static void collectElements(final InfoNode node, final List<Element> elements) {
        final EObject created = node.getCreated();
        if (created instanceof Element) {
            elements.add((Element) created);
        }
        for (final Iterator<InfoNode> iterator = node.childIterator(); iterator.hasNext();) {
            collectElements(iterator.next(), elements);
        }
    }

    /**
     * Find the deepest package shared by all packages that own a type without
     * the reference stereotype.
     *
     * @param model
     *            the incrementally changed model
     * @return the common package, which may be the passed element, or
     *         <code>null</code> if there is none or the reference stereotype is
     *         not applicable
     */
    public static Package findCommonRootPackage(final Package model) {
        // If the profile's reference stereotype cannot be applied to the model, there is nothing
        // to test types against, and null is returned.
        final Stereotype ref = model
                .getApplicableStereotype("UMLLabProfile::Reference");
        if (ref == null) {
            return null;
        }
        // Each path runs from the outermost nesting package down to a package that owns at least
        // one type without the stereotype; maxSize is the length of the longest path.
        final ArrayList<ArrayList<Package>> paths = new ArrayList<ArrayList<Package>>(20);
        int maxSize = 0;
        // eAllContents does not yield the model itself, so the model appears only as an ancestor
        // on the paths of packages nested in it.
        final TreeIterator<EObject> content = model.eAllContents();
        while (content.hasNext()) {
            final EObject object = content.next();
            if (object instanceof Package) {
                final Package pkg = (Package) object;
                for (final Iterator<Type> iterator = pkg.getOwnedTypes().iterator(); iterator.hasNext();) {
                    final Type type = iterator.next();
                    // The first qualifying type is enough to record the package's path once, hence
                    // the break.
                    if (type.getStereotypeApplication(ref) == null) {
                        final ArrayList<Package> path = new ArrayList<Package>(20);
                        Package current = pkg;
                        while (current != null) {
                            path.add(current);
                            current = current.getNestingPackage();
                        }
                        Collections.reverse(path);
                        paths.add(path);
                        maxSize = Math.max(maxSize, path.size());
                        break;
                    }
                }
                // Pruning skips the children of packages with no nested packages and of every
                // non-package object, so packages owned by non-package elements are never visited.
                if (pkg.getNestedPackages().isEmpty()) {
                    content.prune();
                }
            } else {
                content.prune();
            }
        }
        // Walk the paths level by level and stop at the first level where they differ.
        final Stack<Package> candidate = new Stack<Package>();
        // Each level pushes a placeholder, which the first path replaces with its package at that
        // level. A differing package, or a path that ends before this level, pops it and stops.
        // For example, paths [M, A, B] and [M, A, C] keep M and A, pop at the third level and
        // return A; [M, A] with [M, A, B] also returns A because the first path ends.
        levels: for (int i = 0; i < maxSize; ++i) {
            candidate.push(null);
            for (int j = 0; j < paths.size(); ++j) {
                if (paths.get(j).size() > i) {
                    final Package current = paths.get(j).get(i);
                    if (candidate.peek() == null) {
                        candidate.pop();
                        candidate.push(current);
                    } else if (!candidate.peek().equals(current)) {
                        candidate.pop();
                        break levels;
                    }
                } else {
                    candidate.pop();
                    break levels;
                }
            }
        }
        // With no paths, maxSize is 0, no level runs and the stack stays empty, giving null.
        if (candidate.isEmpty()) {
            return null;
        }
        return candidate.peek();
    }

}
