/*
 * Runs Xpand templates against UML elements. A single shared instance lazily holds a UML2
 * metamodel, a plugin resource manager and a cache of profile metamodels; init creates them and
 * reset drops them. buildExecutionContext builds each context: global variables, a
 * whitespace-preserving output with a default outlet and four named merging outlets, profile
 * metamodels kept in step with their resources, and vetoable callbacks. generate splits the
 * template name, builds such a context, finds the template, binds "this" to the element and
 * collects the files written to the default outlet. It then evaluates the matching parameterless
 * definition, can write a profiler report, and returns the files as a GenerationResult.
 */
package com.velmetia.obf.xpand;

import com.velmetia.codegen.oaw.OawPlugin;
import com.velmetia.codegen.oaw.extensions.MergingOutlet;
import com.velmetia.codegen.oaw.extensions.ExtendedExecutionContext;
import com.velmetia.codegen.oaw.extensions.ContainerOutlet;
import com.velmetia.codegen.oaw.extensions.ResourceManagerAdapter;
import com.velmetia.codegen.oaw.extensions.QualifiedNames;
import com.velmetia.codegen.oaw.extensions.PluginResourceLoader;
import com.velmetia.codegen.oaw.extensions.PluginResourceManager;
import com.velmetia.codegen.oaw.extensions.WhitespacePreservingOutput;
import com.velmetia.codegen.oaw.extensions.FileWriteHook;
import com.velmetia.obf.codegen.core.GenerationTarget;
import com.velmetia.obf.codegen.core.GenerationResult;
import com.velmetia.obf.jw.TypeSystemPlugin;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.editing.TransactionUtils;
import com.velmetia.emf.util.SafeRunnable;
import com.velmetia.obf.uml.ElementUtil;
import com.velmetia.obf.outlet.OutletCallback;
import com.velmetia.codegen.oaw.GeneratorMessage;
import com.velmetia.obf.errors.ErrorCode;
import com.velmetia.umllab.managers.ModelManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.mwe.core.monitor.ProgressMonitorAdapter;
import org.eclipse.internal.xpand2.ast.Template;
import org.eclipse.internal.xpand2.model.XpandDefinition;
import org.eclipse.internal.xpand2.model.XpandResource;
import org.eclipse.internal.xtend.expression.ast.SyntaxElement;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.xpand2.XpandExecutionContextImpl;
import org.eclipse.xpand2.output.FileHandle;
import org.eclipse.xpand2.output.Outlet;
import org.eclipse.xpand2.output.Output;
import org.eclipse.xpand2.output.OutputImpl;
import org.eclipse.xtend.expression.ExceptionHandler;
import org.eclipse.xtend.expression.ExceptionRaisingNullEvaluationHandler;
import org.eclipse.xtend.expression.ExecutionContext;
import org.eclipse.xtend.expression.ResourceManager;
import org.eclipse.xtend.expression.TypeSystemImpl;
import org.eclipse.xtend.expression.Variable;
import org.eclipse.xtend.expression.VetoableCallback;
import org.eclipse.xtend.profiler.ProfilerComponent;
import org.eclipse.xtend.profiler.profilermodel.ModelFactory;
import org.eclipse.xtend.profiler.profilermodel.ProfilingResult;
import org.eclipse.xtend.typesystem.MetaModel;
import org.eclipse.xtend.typesystem.emf.EmfMetaModel;
import org.eclipse.xtend.typesystem.uml2.UML2MetaModel;
import org.eclipse.xtend.typesystem.uml2.profile.ProfileMetaModel;

public class XpandEngine {

    /**
     * Attached to a profile's resource to hold the resource timestamp seen at the last sync, so
     * that syncProfileResources can tell when the resource has changed since then.
     */
    private static class TimestampAdapter extends AdapterImpl {

        private TimestampAdapter(long timestamp) {
            this.timestamp = timestamp;
        }

        public boolean isAdapterForType(Object type) {
            // Matching on the class itself lets EcoreUtil.getAdapter(eAdapters,
            // TimestampAdapter.class) find this adapter among any others on the resource.
            return type == TimestampAdapter.class;
        }

        /**
         * @return the timestamp
         */
        private long getTimestamp() {
            return timestamp;
        }

        /**
         * @param timestamp
         *            the timestamp to set
         */
        private void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        private long timestamp;
    }

    /** Singleton instance. */
    public static final XpandEngine INSTANCE = new XpandEngine();

    /**
     * Names of global variables that buildExecutionContext puts into every context: the language,
     * a fixed annotation access style, and the output object.
     */
    public static final String LANGUAGE_KEY = "language";
    public static final String ANNOTATION_ACCESS_STYLE_KEY = "annotationAccessStyle";
    public static final String OUTPUT_KEY = "output";
    /**
     * Key of the global variable that holds the ProfilerComponent. getProfilerCallback reuses it
     * and runProfilerReport reads it back.
     */
    private static final String PROFILER_KEY = "com.velmetia.codegen.oaw.PROFILER";
    /**
     * The default outlet has a null name. registerFileCollector looks it up with getOutlet(null),
     * and configureOutlet finds its callback under the null key of outletCallbacks.
     */
    public static final String DEFAULT_OUTLET_NAME = null;
    /**
     * Names of the merging outlets that buildExecutionContext registers next to the default
     * outlet. Callers pick callbacks per outlet by these names in the outletCallbacks map.
     */
    public static final String IGNORE_OUTLET = "ignore";
    public static final String BUFFER_OUTLET = "buffer";
    public static final String DEFER_OUTLET = "defer";
    // outlet with automatic append option
    public static final String APPENDER_OUTLET = "appender";

    /**
     * Both fields are null until init runs and again after reset.
     */
    private UML2MetaModel uml2MetaModel;
    private PluginResourceManager resourceManager;
    /**
     * Reuses one ProfileMetaModel per Profile instance across contexts. Weak keys let an entry go
     * away once its Profile is no longer strongly referenced elsewhere.
     */
    private final Map<Profile, ProfileMetaModel> profileMetaModels = new WeakHashMap<Profile, ProfileMetaModel>();

    private XpandEngine() {
        // Runs once, when the singleton is built. The setting is a JVM-wide system property naming
        // PluginResourceLoader as the resource loader class.
        System.setProperty(
                "org.eclipse.emf.mwe.core.resources.ResourceLoader",
                PluginResourceLoader.class.getName());
    }

    public void reset() {
        // Clearing the cache means profiles seen after the reset get new ProfileMetaModels, not
        // ones built against the old resource manager.
        profileMetaModels.clear();
        setResourceManager((PluginResourceManager) null);
        uml2MetaModel = null;
    }

    private void init() {
        // If either field is null, both are created again. A manager given to setResourceManager
        // while uml2MetaModel is still null, before the first init or after reset, is therefore
        // replaced here.
        if (uml2MetaModel == null || resourceManager == null) {
            uml2MetaModel = new UML2MetaModel();
            setResourceManager(new PluginResourceManager());
        }
    }

    /**
     * Set the resource manager.
     * 
     * @param resourceManager
     *            {@link PluginResourceManager} instance.
     */
    public void setResourceManager(PluginResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    /**
     * Initializes the template repository and builds a context with an empty language, no
     * request and a new ErrorReporter.
     */
    public XpandExecutionContextImpl createContext() {
        // The template repository is initialized before every context built this way.
        OawPlugin.getInstance().getTemplateRepository().initialize();
        return createExecutionContext("", null, ErrorReporter.create());
    }

    /**
     * Construct an execution context for evaluating XTend expressions.
     * 
     * @param language
     *            the language used for this request - sets the language
     *            variable.
     * @param request
     *            the execution request to use - can be null.
     * @param logFactory
     *            collects all error information
     */
    public XpandExecutionContextImpl createExecutionContext(String language,
            ResourceManager request, ErrorReporter logFactory) {
        NullProgressMonitor monitor = new NullProgressMonitor();
        // The target has a null container, output callbacks are off (useOutput false), and there
        // is no file tracker and no outlet callbacks, so this context only evaluates expressions.
        return buildExecutionContext(new GenerationTarget(null, false, null),
                language, request, false, null, null, monitor, logFactory);
    }

    /**
     * Internal access to the execution context creation.
     */
    private XpandExecutionContextImpl buildExecutionContext(GenerationTarget input,
            String language, ResourceManager request, boolean useOutput,
            FileWriteHook fileTracker,
            Map<String, OutletCallback> outletCallbacks,
            IProgressMonitor monitor, ErrorReporter logFactory) {
        // Must run first: the code below uses uml2MetaModel and resourceManager.
        init();
        // build a fresh output
        final WhitespacePreservingOutput output = new WhitespacePreservingOutput(
                input, logFactory);

        // A LinkedHashMap keeps the globals in insertion order: language, annotation access style,
        // output.
        final Map<String, Variable> globals = new LinkedHashMap<String, Variable>();
        globals.put(LANGUAGE_KEY, new Variable(LANGUAGE_KEY, language));
        globals.put(
                ANNOTATION_ACCESS_STYLE_KEY,
                new Variable(ANNOTATION_ACCESS_STYLE_KEY,
                        "property-access-getter"));
        globals.put(OUTPUT_KEY, new Variable(OUTPUT_KEY, output));

        final TypeSystemImpl typeSystem = TypeSystemPlugin.getInstance().getTypeSystem();

        final UmlLabPlugin modelRegistry = UmlLabPlugin.getInstance();
        // Profile metamodels are synced with their resources only when the manager service is a
        // ModelManager, since only it provides the ResourceSet used to resolve proxies. The loop
        // goes over a copy of the type system's metamodel list.
        if (modelRegistry != null
                && modelRegistry.getManagerService() instanceof ModelManager) {
            ModelManager modelManager = (ModelManager) modelRegistry
                    .getManagerService();
            ResourceSet resourceSet = modelManager.getResourceSet();
            List<MetaModel> metaModels = new ArrayList<MetaModel>(
                    typeSystem.getMetaModels());
            for (MetaModel metaModel : metaModels) {
                if (metaModel instanceof ProfileMetaModel) {
                    syncProfileResources((ProfileMetaModel) metaModel,
                            resourceSet);
                }
            }
        }

        ExceptionHandler exceptionHandler = new ExceptionHandler() {
            public void handleRuntimeException(RuntimeException e, SyntaxElement syntaxElement,
                    ExecutionContext executionContext, Map<String, Object> additionalInfo) {
                // With a syntax element, the error carries its position. The file name has '/'
                // replaced by "::", and the length is end minus start: start 120 and end 135 give
                // length 15. Without an element, only the message and the exception are reported.
                if (syntaxElement != null) {
                    String message = e.getMessage();
                    String fileName = syntaxElement.getFileName() == null ? ""
                            : syntaxElement.getFileName().replaceAll("/", "::");
                    int start = syntaxElement.getStart();
                    int length = syntaxElement.getEnd() - syntaxElement.getStart();
                    int line = syntaxElement.getLine();

                    logFactory.report(GeneratorMessage.ELEMENT_EVALUATION_ERROR, message,
                            fileName, start, length, line, syntaxElement, e);
                }
                else
                    logFactory.report(GeneratorMessage.EVALUATION_ERROR, e.getMessage(), e);
            }
        };

        // With a request, lookups go through an adapter over both the request and the plugin
        // manager; without one, the plugin manager is used on its own.
        ResourceManager managerToUse = (request != null) ? new ResourceManagerAdapter(
                request, resourceManager) : resourceManager;
        XpandExecutionContextImpl executionContext = new ExtendedExecutionContext(
                managerToUse, null, typeSystem, null, globals, output, null,
                null, exceptionHandler, null,
                new ExceptionRaisingNullEvaluationHandler(), null, null, null,
                null, null, null, null, true);

        // register the default outlet
        Outlet defaultOutlet = new ContainerOutlet(input.getContainer());
        output.addOutlet(defaultOutlet);
        configureOutlet(defaultOutlet, DEFAULT_OUTLET_NAME, outletCallbacks);
        // report progress for each generated file
        defaultOutlet.addVetoStrategy(new ProgressVetoStrategy(monitor == null ? SubMonitor.convert(monitor) : monitor));
        if (fileTracker != null) {
            // The tracker is attached only to the default outlet, so files written to the other
            // outlets never count as changed files.
            defaultOutlet.addPostprocessor(fileTracker);
        }

        // The buffer, defer, appender and ignore outlets are MergingOutlets created with no
        // container. Each gets only the callback stored under its own name.
        Outlet differentOutlet = new MergingOutlet();
        configureOutlet(differentOutlet, BUFFER_OUTLET, outletCallbacks);
        output.addOutlet(differentOutlet);

        differentOutlet = new MergingOutlet();
        configureOutlet(differentOutlet, DEFER_OUTLET, outletCallbacks);
        output.addOutlet(differentOutlet);

        differentOutlet = new MergingOutlet();
        configureOutlet(differentOutlet, APPENDER_OUTLET, outletCallbacks);
        // Only the appender outlet appends to existing content; the others keep the outlet
        // default.
        differentOutlet.setAppend(true);
        output.addOutlet(differentOutlet);

        Outlet ignoreOutlet = new MergingOutlet();
        configureOutlet(ignoreOutlet, IGNORE_OUTLET, outletCallbacks);
        output.addOutlet(ignoreOutlet);

        output.setAutomaticHyphens(true);

        // The UML2 metamodel is registered before any profile metamodel.
        executionContext.registerMetaModel(uml2MetaModel);

        // The applied profiles are read inside TransactionUtils.executeResult; calculate just
        // delegates to computeProfiles.
        EList<Profile> appliedProfiles = TransactionUtils.executeResult(
                new SafeRunnable.ResultRunnable<EList<Profile>>() {

                    public EList<Profile> computeProfiles() {
                        return modelRegistry.getManagerService()
                                .getProfiles();
                    }

                    @Override
                    public EList<Profile> calculate() {
                        return computeProfiles();
                    }

                })
                .getResult();

        for (Profile profile : appliedProfiles) {
            // The first context that sees a profile builds its metamodel; later contexts register
            // the same cached instance.
            ProfileMetaModel profileMM = profileMetaModels.get(profile);
            if (profileMM == null) {
                profileMM = new ProfileMetaModel(new Profile[] { profile });
                profileMetaModels.put(profile, profileMM);
            }
            executionContext.registerMetaModel(profileMM);
        }
        // The output acts as a vetoable callback only when useOutput is true, as in generate. The
        // profiler callback is null when profiling is off, and setVetoableCallbacks drops nulls.
        setVetoableCallbacks(executionContext, useOutput ? output : null,
                getProfilerCallback(executionContext));
        return executionContext;
    }

    /**
     * Resolves proxy profiles and reloads the metamodel if a profile was
     * resolved or its resource timestamp changed.
     */
    private void syncProfileResources(ProfileMetaModel metaModel,
            ResourceSet resourceSet) {
        // newProfiles keeps the order of the original list, with each proxy replaced at its place
        // by its resolved profile.
        List<Profile> profiles = metaModel.profiles;
        boolean propagateChangesToMetaModel = false;
        List<Profile> newProfiles;
        newProfiles = new ArrayList<Profile>(profiles.size());
        for (Profile profile : profiles) {
            if (profile.eIsProxy()) {
                // A proxy is resolved against the model manager's resource set, and any resolved
                // profile forces a reload.
                newProfiles.add((Profile) EcoreUtil.resolve(profile, resourceSet));
                propagateChangesToMetaModel = true;
            }
            else {
                Resource eResource = profile.eResource();
                TimestampAdapter timestampAdapter = (TimestampAdapter) EcoreUtil
                        .getAdapter(eResource.eAdapters(),
                                TimestampAdapter.class);
                if (timestampAdapter == null) {
                    // The first sync of a resource attaches its current timestamp and forces a
                    // reload, because there is no earlier value to compare with.
                    eResource.eAdapters().add(
                            new TimestampAdapter(eResource.getTimeStamp()));
                    propagateChangesToMetaModel = true;
                }
                else {
                    // An example: with 1000 stored and the resource now at 1500, the adapter is
                    // updated to 1500 and the metamodel reloads. Equal values leave everything as
                    // it is.
                    if (timestampAdapter.getTimestamp() != eResource
                            .getTimeStamp()) {
                        // reset timestamp and reload metamodel
                        timestampAdapter
                                .setTimestamp(eResource.getTimeStamp());
                        propagateChangesToMetaModel = true;
                    }
                }
                newProfiles.add(profile);
            }
        }

        // The reload happens only when at least one profile was resolved, first seen or changed,
        // so an unchanged set of profiles keeps the existing metamodel.
        if (propagateChangesToMetaModel) {
            // update profiles with EMF resolved ones
            metaModel.reloadMetaModel(newProfiles);
        }
    }

    /**
     * Install the given callbacks in a chain - if required.
     * 
     * @param execCtx
     * @param callBacks
     */
    private void setVetoableCallbacks(XpandExecutionContextImpl execCtx,
            VetoableCallback... callBacks) {
        List<VetoableCallback> existingCallbacks = new ArrayList<VetoableCallback>(
                callBacks.length);
        // Nulls are dropped first. With no callbacks left, the context's vetoable callback is not
        // set at all.
        for (VetoableCallback callback : callBacks) {
            if (callback != null) {
                existingCallbacks.add(callback);
            }
        }
        if (existingCallbacks.size() == 1) {
            execCtx.setVetoableCallBack(existingCallbacks.get(0));
        }
        else if (existingCallbacks.size() > 1) {
            // With two or more callbacks, the chain keeps the argument order, so in
            // buildExecutionContext the output's pre runs before the profiler's and can veto it.
            execCtx.setVetoableCallBack(new VetoableCallbackChain(
                    existingCallbacks));
        }
    }

    /**
     * Install callbacks for collecting all written files on close.
     * 
     * @param execCtx
     *            the execution context to install in. Note that this is mutable
     *            and will be changed on return!
     * @param outletName
     *            the name of the outlet to capture
     * @param files
     *            the resulting group of files to which written files will be
     *            added
     */
    private void registerFileCollector(XpandExecutionContextImpl execCtx,
            String outletName, final Collection<IFile> files) {
        init();
        // A null outletName selects the default outlet. An unknown name gives no outlet, and
        // adding the postprocessor then fails.
        Outlet defaultOutlet = execCtx.getOutput().getOutlet(outletName);
        defaultOutlet.addPostprocessor(new OutletCallback() {
            @Override
            public void beforeWriteAndClose(FileHandle fileHandle) {
                // Each file is recorded just before it is written and closed; files for which
                // getFile yields null are skipped. The caller's collection decides about
                // duplicates and order.
                IFile iFile = getFile(fileHandle);
                if (iFile != null) {
                    files.add(iFile);
                }
            }
        });
    }

    /**
     * Initialize the given outlet and install the provided callbacks for the
     * given outlet name.
     * 
     * @param outlet
     *            the outlet to initialize
     * @param outletName
     *            the outlet's name
     * @param outletCallbacks
     *            an optional map that allows to directly contribute veto
     *            strategies and postprocessors
     */
    private void configureOutlet(Outlet outlet, String outletName,
            Map<String, OutletCallback> outletCallbacks) {
        outlet.setName(outletName);
        if (outletCallbacks != null) {
            OutletCallback outletCallback = outletCallbacks.get(outletName);
            // The same callback object serves as both veto strategy and postprocessor. An outlet
            // with no entry in the map gets neither.
            if (outletCallback != null) {
                outlet.addVetoStrategy(outletCallback);
                outlet.addPostprocessor(outletCallback);
            }
        }
    }

    /**
     * @param templateName
     *            the template path and the definition name, separated by the
     *            last '/'
     * @param language
     *            the language, set as the language variable
     * @param input
     *            the generation input providing the element.
     * @param outletCallbacks
     *            for collecting information about the outlets.
     * @param monitor
     *            optional progress monitor for indicating progress back to
     *            caller.
     * @param logFactory
     *            collects all error / warning information
     */
    public GenerationResult generate(String templateName, String language,
            GenerationTarget input, Map<String, OutletCallback> outletCallbacks,
            IProgressMonitor monitor, ErrorReporter logFactory) {
        init();
        getResourceManager().incrementReloadGeneration();
        // pick Template and Definition apart
        int lastOccurence = templateName.lastIndexOf('/');
        if (lastOccurence == -1) {
            String errorMsg = "Unable to find template '" + templateName
                    + "': delimiter '" + '/' + "' expected in template name";
            // Name errors go to ErrorReporter.getInstance(), not to the caller's logFactory, and
            // the result is empty.
            ErrorReporter.getInstance()
                    .report(ErrorCode.ErrorCategory.ERROR, errorMsg, null);
            return GenerationResult.EMPTY;
        }
        String templateId = templateName.substring(0, lastOccurence);
        String standardDefinitionName = templateName.substring(lastOccurence + 1);

        Element element = input.getElement();

        FileWriteHook trackingFileHandler = null;
        // Changed files are tracked only when the output format has some kind. The hook is scoped
        // to the element's package as found by ElementUtil.getPackage.
        if (input.getOutputFormat().hasAnyKind()) {
            // track the files written below the element's root package
            org.eclipse.uml2.uml.Package rootElement = ElementUtil
                    .getPackage(element);

            trackingFileHandler = new FileWriteHook(input.getOutputFormat(),
                    rootElement);
        }

        // useOutput is true here, so the output is installed as a vetoable callback, unlike in
        // createExecutionContext.
        XpandExecutionContextImpl executionContext = buildExecutionContext(
                input, language, null, true, trackingFileHandler,
                outletCallbacks, monitor, logFactory);
        executionContext.setMonitor(new ProgressMonitorAdapter(monitor));
        templateId = QualifiedNames.toDoubleColons(templateId);
        XpandResource xpandFile = executionContext.findTemplate(templateId);
        if (xpandFile == null) {
            String errorMsg = "Unable to find Xpand template '" + templateId
                    + "'";
            ErrorReporter.getInstance()
                    .report(ErrorCode.ErrorCategory.ERROR, errorMsg, null);
            return GenerationResult.EMPTY;
        }

        // The template runs in a clone in which "this" is the input element, and the file
        // collector is registered on the clone's default outlet.
        XpandExecutionContextImpl localEC = (XpandExecutionContextImpl) executionContext
                .cloneWithVariable(new Variable("this", element));

        // A LinkedHashSet keeps the first-write order and stores a file written twice only once.
        Set<IFile> files = new LinkedHashSet<IFile>();
        registerFileCollector(localEC, null, files);

        // evaluate the first parameterless definition with the requested name
        for (XpandDefinition def : ((Template) xpandFile).getDefinitions()) {
            if (def.getParams().length > 0) {
                continue;
            }
            if (def.getName().equals(standardDefinitionName)) {
                def.evaluate(localEC, element, new Object[0]);
                break;
            }
        }

        // Cancellation is checked only after evaluation; a cancelled run returns EMPTY and the
        // collected files are discarded.
        if (monitor != null && monitor.isCanceled()) {
            return GenerationResult.EMPTY;
        }
        if (isProfilingEnabled()) {
            runProfilerReport(templateName, language, element,
                    localEC);
        }
        // convert into GenerationResult
        GenerationResult result;
        // Same condition that created trackingFileHandler above, so the tracker is not null in
        // this branch.
        if (input.getOutputFormat().hasAnyKind()) {
            result = new GenerationResult(language, files, trackingFileHandler.getChangedFiles());
        }
        else {
            result = new GenerationResult(language, files);
        }
        return result;
    }

    /**
     * Evaluate the 'Main' definition from
     * org::eclipse::xtend::profiler::templates::GProf for generating a gprof
     * compatible result. The result is only written if the debug option
     * 'com.velmetia.codegen.oaw/outputDirectory' names an output
     * directory.
     * 
     * @param templateName
     *            invocation's template name
     * @param language
     *            invocation's language
     * @param element
     *            invocation's element
     * @param localEC
     *            to see if we even have a profiler attached to the context.
     */
    private void runProfilerReport(String templateName, String language,
            Element element, XpandExecutionContextImpl localEC) {
        Variable variable = localEC.getGlobalVariables().get(PROFILER_KEY);
        // The report is produced only when a profiler variable exists in the context and the
        // element is a UML Package.
        if (variable != null && element instanceof org.eclipse.uml2.uml.Package) {
            ProfilerComponent profiler = ((ProfilerComponent) variable
                    .getValue());
            // The profiler is finalized and its result fetched even when no output directory is
            // set, in which case nothing is written.
            profiler.finalizeProfiler();
            ProfilingResult result = profiler
                    .getProfilingResult();
            // we use the statically known template and definition name
            String profilerTemplate = "org::eclipse::xtend::profiler::templates::GProf";
            Template xpandTemplate = (Template) resourceManager
                    .loadResource(profilerTemplate, "xpt");
            XpandDefinition[] definitionsByName = xpandTemplate
                    .getDefinitionsByName("Main");
            // The first definition named Main in the GProf template is used.
            XpandDefinition def = definitionsByName[0];
            String out = Platform.getDebugOption("com.velmetia.codegen.oaw/outputDirectory");
            if (out != null && out.length() > 0) {
                Output output = new OutputImpl();
                Outlet outlet = new Outlet(out);
                output.addOutlet(outlet);
                // The report has its own context: a plain Outlet at the configured directory and
                // only the profiler model's EPackage, found through a newly created item's EClass,
                // as metamodel.
                XpandExecutionContextImpl profilerCtx = new XpandExecutionContextImpl(output, null);
                EPackage profilerMM = ModelFactory.eINSTANCE
                        .createItem()
                        .eClass().getEPackage();
                profilerCtx.registerMetaModel(new EmfMetaModel(
                        profilerMM));
                def.evaluate(profilerCtx, result, new Object[0]);
            }
        }
    }

    public PluginResourceManager getResourceManager() {
        // init runs first, so this accessor never returns a manager that init has not set up.
        init();
        return resourceManager;
    }

    /**
     * Reports progress per generated file: each file about to be opened becomes a subtask and
     * counts as one unit of work.
     */
    public static class ProgressVetoStrategy extends OutletCallback {

        private final IProgressMonitor monitor;

        public ProgressVetoStrategy(IProgressMonitor monitor) {
            this.monitor = monitor;
        }

        @Override
        public boolean hasVetoBeforeOpen(FileHandle fileHandle) {
            monitor.subTask("Generating file '"
                    + fileHandle.getTargetFile().getName() + "'...");
            monitor.worked(1);
            // Always false, so this strategy never stops a file from being written.
            return false;
        }
    }

    private boolean isProfilingEnabled() {
        String profiling = Platform.getDebugOption("com.velmetia.codegen.oaw/profiling");
        // True only when the debug option parses as true with Boolean.parseBoolean, which ignores
        // case; "yes" or "1" leave profiling off.
        if (profiling != null && profiling.length() > 0
                && Boolean.parseBoolean(profiling)) {
            return true;
        }
        return false;
    }

    private VetoableCallback getProfilerCallback(
            XpandExecutionContextImpl execCtx) {
        if (!isProfilingEnabled()) {
            return null;
        }
        Variable profilerVar = execCtx.getGlobalVariables()
                .get(PROFILER_KEY);
        // A profiler already stored under PROFILER_KEY in the context's globals is reused, not
        // replaced.
        if (profilerVar != null) {
            // reuse existing profiler
            return (VetoableCallback) profilerVar.getValue();
        }
        else {
            // A new profiler is prepared and stored in the globals before it is returned, so
            // runProfilerReport can find it there later.
            ProfilerComponent profiler = new ProfilerComponent();
            profiler.prepareProfiler();

            execCtx.getGlobalVariables().put(PROFILER_KEY,
                    new Variable(PROFILER_KEY, profiler));
            return profiler;
        }
    }
}
