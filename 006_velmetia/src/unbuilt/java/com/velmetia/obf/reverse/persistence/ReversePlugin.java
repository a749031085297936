/*
 * Serves as the bundle activator and process-wide singleton for reverse engineering. start
 * publishes the instance and configures log4j. When a context is given, it adds a workspace
 * POST_CHANGE listener, and when the platform runs, it adds a registry change listener. stop
 * undoes these steps and drops every cached service. Most services are built on first request with
 * double-checked locking on the plugin object over volatile fields. The template language from an
 * extension point feeds the generator context, the reverse engine and the data provider. The
 * reverse provider extensions add optimizers to the mapping set and evaluators and accessors to
 * the evaluator store.
 */
package com.velmetia.obf.reverse.persistence;

import com.velmetia.features.FeatureHandler;
import com.velmetia.obf.annotations.AnnotationSource;
import com.velmetia.obf.app.AppContext;
import com.velmetia.obf.ast.Engine;
import com.velmetia.obf.cluster.ConnectionGroup;
import com.velmetia.obf.cluster.ReverseEngine;
import com.velmetia.obf.evaluators.Convention;
import com.velmetia.obf.evaluators.StringValueAccessor;
import com.velmetia.obf.execution.JobRunner;
import com.velmetia.obf.execution.JobScheduler;
import com.velmetia.licensing.LicenseScope;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.codegen.frontend.matching.GeneratorContext;
import com.velmetia.codegen.jobs.AbstractRoundTripOperation;
import com.velmetia.codegen.jobs.TemplateLoadJob;
import com.velmetia.obf.language.LanguageOptions;
import com.velmetia.obf.layout.DataProvider;
import com.velmetia.obf.layout.ReverseElement;
import com.velmetia.obf.mapping.ConventionState;
import com.velmetia.obf.mapping.MappingSet;
import com.velmetia.obf.messages.LogMessage;
import com.velmetia.modelmapping.Factory;
import com.velmetia.modelmapping.UmlModelSynchronizer;
import com.velmetia.obf.optimizer.ConventionOptions;
import com.velmetia.obf.optimizer.ConventionStrategy;
import com.velmetia.obf.optimizer.TemplateOptimizerOptions;
import com.velmetia.obf.output.Log;
import com.velmetia.obf.output.OutputListener;
import com.velmetia.obf.output.ResultViewerFactory;
import com.velmetia.emf.util.PluginRegistryListeners;
import com.velmetia.obf.platform.PluginRegistry;
import com.velmetia.obf.preferences.CompositePreferences;
import com.velmetia.obf.preferences.ProjectPreferencesNode;
import com.velmetia.obf.registry.ModelRegistry;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.resources.ResourceChangeListener;
import com.velmetia.obf.rules.EvaluatorStore;
import com.velmetia.regex.search.Searcher;
import com.velmetia.regex.search.impl.SearcherDispatcher;
import com.velmetia.codegen.preferences.ReversePreferences;
import com.velmetia.obf.targetlanguage.TargetLanguage;
import com.velmetia.obf.targetlanguage.TargetLanguageRegistry;
import com.velmetia.obf.usages.UsageCache;
import com.velmetia.obf.usages.UsageCacheListener;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.PropertyConfigurator;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IRegistryChangeEvent;
import org.eclipse.core.runtime.IRegistryChangeListener;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.emf.ecore.EObject;
import org.osgi.framework.BundleContext;

public class ReversePlugin extends Plugin {

    /**
     * Also serves as the prefix of every extension point name below and as the preference node key
     * in getPreferences and the registry listener registration.
     */
    public static final String PLUGIN_ID = "com.velmetia.codegen.reverse";

    private static final String EXT_POINT_UI_CONTRIBUTOR = PLUGIN_ID + ".reverseUiContributor";
    private static final String EXT_POINT_TEMPLATE_LANGUAGE_PROVIDER = PLUGIN_ID + ".templateLanguageProvider";
    private static final String EXT_POINT_REVERSE_PROVIDER = PLUGIN_ID + ".reverseProvider";
    private static final String EXT_POINT_USER_FEEDBACK = PLUGIN_ID + ".reverseFilesUserFeedback";

    /**
     * Resolved through the bundle when there is one, otherwise through this class's class loader.
     */
    private  static final String LOG4J_CONFIG = "codegen.reverse.log4j.properties";

    /**
     * Assigned at the start of start and cleared in stop, so getInstance returns null outside that
     * window.
     */
    private static ReversePlugin instance;

    /**
     * These fields are volatile so that a getter's first unsynchronized read sees a fully assigned
     * reference. stop sets every one of them back to null, so a later start rebuilds them lazily.
     */
    private volatile GeneratorContext generatorContext;
    private volatile EvaluatorStore evaluatorRegistry;
    private volatile ReverseEngine reverseEngine;
    private volatile UsageCacheListener usageCacheListener;
    private volatile ResourceChangeListener resourceChangeListener;
    private volatile DataProvider<?> dataProvider;
    /**
     * Filled either by the extension point lookup in getTemplateLanguage or directly through
     * setTemplateLanguage.
     */
    private volatile ReverseSource<?> templateLanguage;
    private volatile Factory resourceFactory;
    private volatile Searcher searcher;
    private volatile ReversePreferences preferenceStore;
    /**
     * outputListener and resultViewerFactory can also be injected through their setters instead of
     * being built here.
     */
    private volatile OutputListener outputListener;
    private volatile ResultViewerFactory resultViewerFactory;
    // Providing target languages
    private volatile Map<String, TargetLanguage> targetLanguages;
    /**
     * Holds the ConventionSource list built by createReverseProviders. getAccessors does not read
     * this field; it returns the target language map.
     */
    private volatile List<ConventionSource> accessors;
    // Informs the user of what is going on
    private volatile ModelRefresher userFeedback;
    
    private final boolean disabled = false;
    /**
     * Kept so unregisterRegistryListener can remove the same object. It stays null when the
     * platform was not running during start.
     */
    private IRegistryChangeListener registryListener;

    public ReversePlugin() {
    }

    /**
     * A null context skips the superclass start and the workspace listener. The singleton and
     * logging are still set up, so the plugin can run without an OSGi bundle context.
     */
    public void start(BundleContext context) throws Exception {
        if (context != null) {
            super.start(context);
        }

        instance = this;

        URL l4jCfg;
        // Prefers the bundle's resource when a bundle is available and falls back to the class
        // loader otherwise.
        if(getBundle() != null) {
        	l4jCfg = getBundle().getResource(LOG4J_CONFIG);
        } else {
        	l4jCfg = getClass().getClassLoader().getResource(LOG4J_CONFIG);
        }
        PropertyConfigurator.configure(l4jCfg);

        if (context != null) {
	        // Uses the lazy getter so the stored listener is the very object that stop later
	        // removes from the workspace.
	        ResourceChangeListener listener = getResourceChangeListener();
	        ResourcesPlugin.getWorkspace().addResourceChangeListener(listener, IResourceChangeEvent.POST_CHANGE);
        }

        // The same condition is checked again in stop before removal.
        if (PluginRegistryListeners.isPlatformRunning()) {
            registerRegistryListener();
        }
    }

    public static ReversePlugin getInstance() {
        return instance;
    }

    /**
     * Unregisters from PluginRegistry and clears the singleton. It then calls removeYou on the Log
     * instance and releases every cached service before detaching listeners.
     */
    public void stop(BundleContext context) throws Exception {
        PluginRegistry.unregister(this);
        instance = null;
        Log.getInstance().removeYou();

        accessors = null;
        generatorContext = null;
        outputListener = null;
        searcher = null;
        preferenceStore = null;
        dataProvider = null;
        usageCacheListener = null;
        evaluatorRegistry = null;
        reverseEngine = null;
        resourceFactory = null;
        templateLanguage = null;
        resultViewerFactory = null;
        userFeedback = null;
        targetLanguages = null;

        if (context != null) {
        	// This must run before the field is nulled below, because removal needs the stored
        	// listener. It is skipped without a context, matching start.
        	ResourcesPlugin.getWorkspace().removeResourceChangeListener(resourceChangeListener);
        }
        resourceChangeListener = null;

        if (PluginRegistryListeners.isPlatformRunning()) {
            unregisterRegistryListener();
        }

        // The superclass stop comes last, after all plugin state has been released.
        if (context != null) {
            super.stop(context);
        }
    }

    /**
     * Double-checked locking: the first read of the volatile field serves later calls without
     * locking. The second read inside the lock stops two threads that both saw null from each
     * creating a listener. The same pattern recurs in the getters below.
     */
    public ResourceChangeListener getResourceChangeListener() {
        ResourceChangeListener listener = resourceChangeListener;
        if (listener == null)
            synchronized (this) {
                listener = resourceChangeListener;
                if (listener == null) {
                    resourceChangeListener = listener = new ResourceChangeListener();
                }
            }
        return listener;
    }

    /**
     * Returns the shared usage cache listener, creating a UsageCache on the first call.
     */
    public UsageCacheListener getModelFactory() {
        UsageCacheListener factory = usageCacheListener;
        if (factory == null)
            synchronized (this) {
                factory = usageCacheListener;
                if (factory == null) {
                    usageCacheListener = factory = new UsageCache();
                }
            }
        return factory;
    }

    /**
     * A language set here is returned by getTemplateLanguage as is, without the extension point
     * lookup and without the ModelRegistry registration done on the lazy path.
     */
    public void setTemplateLanguage(ReverseSource<?> language) {
        templateLanguage = language;
    }

    // Returns the template language, loading it from the extension point on first use
    public ReverseSource<?> getTemplateLanguage() {
        ReverseSource template = templateLanguage;
        if (template == null) {
            synchronized (this) {
                // Simple lazy initialization
                template = templateLanguage;
                if (template == null) {
                    templateLanguage = template = createTemplateLanguage();
                }
            }
            // No provider may be installed
            if (template != null) {
                // This runs after the lock is released and only on a call that found the field
                // empty at its first read. It registers the language's model handler with the
                // ModelRegistry.
                ModelRegistry.getInstance().register(templateLanguage.getModelHandler());
            }
        }
        return template;
    }

    /**
     * Picks the first extension of the template language point that has at least one configuration
     * element. It instantiates the class attribute of that extension's first element and ignores
     * later extensions and elements. Returns null when there is no extension registry or no
     * extension has elements. A CoreException is rethrown unchecked.
     */
    private ReverseSource<?> createTemplateLanguage() {
        IExtensionRegistry reg = Platform.getExtensionRegistry();
        if (reg != null) {
            IConfigurationElement[] elements;
            IExtensionPoint point = reg.getExtensionPoint(EXT_POINT_TEMPLATE_LANGUAGE_PROVIDER);
            IExtension[] exts = point.getExtensions();
            for (IExtension ext : exts) {
                elements = ext.getConfigurationElements();
                if (elements.length == 0) {
                    continue;
                }
                IConfigurationElement element = elements[0];
                try {
                    // The class attribute must name a ReverseSource implementation. Any other type
                    // fails the cast with a ClassCastException.
                    ReverseSource createExecutableExtension = (ReverseSource) element.createExecutableExtension("class");
                    return createExecutableExtension;
                } catch (CoreException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return null;
    }

    /**
     * Every configuration element of every extension becomes a provider, in registry order. The
     * list is empty without a registry or extensions. One failing instantiation aborts the whole
     * list with a RuntimeException.
     */
    private List<ConventionSource> createReverseProviders() {
        List<ConventionSource> providers = new ArrayList<ConventionSource>();
        IExtensionRegistry reg = Platform.getExtensionRegistry();
        if (reg != null) {
            IExtensionPoint point = reg.getExtensionPoint(EXT_POINT_REVERSE_PROVIDER);
            IExtension[] exts = point.getExtensions();
            for (IExtension ext : exts) {
                IConfigurationElement[] elements = ext.getConfigurationElements();
                for (IConfigurationElement element : elements) {
                    try {
                        ConventionSource accessor = (ConventionSource) element.createExecutableExtension("class");
                        providers.add(accessor);
                    } catch (CoreException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        return providers;
    }

    /**
     * Creates the plugin-wide store once and registers the default values for optimizer, parser,
     * round-trip, debug and whitespace options. This store is the last layer of every chain built
     * by getPreferences.
     */
    public ReversePreferences getPreferenceStore() {
    	ReversePreferences store = preferenceStore;
        if (store == null) {
            synchronized (this) {
                // Simple lazy initialization
                store = preferenceStore;
                if (store == null) {
                    preferenceStore = store = new ReversePreferences();
                    preferenceStore.setDefault("com.velmetia.codegen.reverse.frontend.templatepreprocessor.OptimizeTemplates", true);
                    preferenceStore.setDefault(TemplateOptimizerOptions.OPTIMIZE_TEMPLATE_BY_FOLDING_USE_XOR, false);
                    preferenceStore.setDefault(TemplateOptimizerOptions.OPTIMIZE_TEMPLATE_BY_FOLDING_ENSURE_SAME_ALTERNATIVES_VISIT_FLAG, false);
                    preferenceStore
                            .setDefault("com.velmetia.codegen.reverse.frontend.templatepreprocessor.RemoveComments", true);
                    preferenceStore.setDefault(ConventionOptions.OPTIMIZE_TEMPLATE_BY_REMOVING_UNUSED_VARIABLES_COLLAPSE_EOBJECT,
                            false);
                    preferenceStore.setDefault(ConventionOptions.OPTIMIZE_TEMPLATE_BY_REMOVING_UNUSED_VARIABLES_COLLAPSE_NUMERICAL,
                            true);
                    preferenceStore
                            .setDefault(ConventionOptions.OPTIMIZE_TEMPLATE_BY_REMOVING_UNUSED_VARIABLES_COLLAPSE_OTHER,
                                    false);
                    preferenceStore
                            .setDefault("com.velmetia.codegen.reverse.frontend.templatepreprocessor.RemoveAssignments",
                                    true);
                    preferenceStore
                            .setDefault(
                                    LanguageOptions.REMOVE_UNUSED_NEW_DEFINITIONS,
                                    true);
                    preferenceStore
                            .setDefault(LanguageOptions.IS_NEW_LANGUAGE, false);
                    // Parser options
                    preferenceStore
                            .setDefault(
                                    "com.velmetia.codegen.reverse.frontend.UseDelimiterInformation",
                                    false);
                    preferenceStore
                            .setDefault(
                                    "com.velmetia.codegen.reverse.ParseClassDiagrams",
                                    true);
                    preferenceStore
                            .setDefault(
                                    "com.velmetia.codegen.reverse.ParseActivityDiagrams",
                                    false);
                    preferenceStore
                            .setDefault(
                                    "com.velmetia.codegen.reverse.ParseStoryPattern",
                                    false);
                    // Round trip engineering                    
                    preferenceStore.setDefault("com.velmetia.codegen.reverse.roundtrip.ReverseEngineerChangedFiles",
                            true);
                    preferenceStore.setDefault("com.velmetia.codegen.reverse.roundtrip.ReverseEngineerNewFiles",
                            true);
                    preferenceStore.setDefault("com.velmetia.codegen.reverse.roundtrip.RemoveDeletedFiles",
                            true);
                    preferenceStore
                            .setDefault(
                                    "com.velmetia.codegen.reverse.frontend.Threshold",
                                    150000);
                    // Check for ignored files
                    preferenceStore.setDefault("com.velmetia.codegen.roundtrip.ExcludeSCMFolder",
                            true);
                    // Keep debug information
                    preferenceStore.setDefault(AbstractRoundTripOperation.KEEP_DEBUG_INFO_PREF,
                            false);
                    // Ignore Whitespaces at the start and end of templates
                    preferenceStore.setDefault("com.velmetia.codegen.reverse.IgnoreWhitespacesSurroundTemplate",
                            true);
                    preferenceStore.setDefault(ConventionOptions.COMBINE_ARRAYS,
                            false);
                }
            }
        }
        return store;
    }

    /**
     * Builds a preference chain for a model in the order file node, project-scope node,
     * plugin-wide store. A null model, or one whose file cannot be resolved, gets only the
     * plugin-wide store.
     */
    public IEclipsePreferences getPreferences(org.eclipse.uml2.uml.Package model) {
        if (model == null)
            return getPreferenceStore();

        IEclipsePreferences defaultStore = getPreferenceStore();


        IFile file = AppContext.getInstance().getFileResolver().getFile(model);
        if (file == null) {
            return defaultStore;
        }
        // Both the file-level node and the project-scope node are keyed by PLUGIN_ID.
        IEclipsePreferences projectStore = new ProjectPreferencesNode(file).getNode(ReversePlugin.PLUGIN_ID);
        IProject project = file.getProject();
        // A file without a project gets a two-layer chain without the project scope.
        if (project == null)
            return new CompositePreferences(new IEclipsePreferences[] { projectStore, defaultStore });
        IEclipsePreferences pluginStore = new ProjectScope(project).getNode(ReversePlugin.PLUGIN_ID);

        return new CompositePreferences(new IEclipsePreferences[] { projectStore, pluginStore, defaultStore });
    }

    /**
     * Returns a lazily created SearcherDispatcher, shared across callers.
     */
    public Searcher getOptionsProvider() {
        Searcher option;
        option = searcher;
        if (option == null)
            synchronized (this) {
                // Simple lazy initialization
                option = searcher;
                if (option == null) {
                    searcher = option = new SearcherDispatcher();
                }
            }
        return option;
    }

    /**
     * createGeneratorContext runs while holding this monitor and calls getTemplateLanguage and
     * getReverseProviders, which lock the same monitor. Java monitors are reentrant, so the nested
     * locking does not deadlock.
     */
    public GeneratorContext getGeneratorContext() {
        GeneratorContext assemblerHelper = generatorContext;
        if (assemblerHelper == null)
            synchronized (this) {
                // Simple lazy initialization
                assemblerHelper = generatorContext;
                if (assemblerHelper == null) {
                    generatorContext = assemblerHelper = createGeneratorContext();
                }
            }
        return assemblerHelper;
    }

    /**
     * Without a template language, an empty context is returned and cached, so a language set
     * later through setTemplateLanguage never reaches it.
     */
    private GeneratorContext createGeneratorContext() {
        GeneratorContext assemblerHelper = new GeneratorContext();
        ReverseSource reverseLanguage = getTemplateLanguage();
        if (reverseLanguage == null)
            return assemblerHelper;
        // Get the mappings provided by the current Reverse source
        MappingSet mappingSet = reverseLanguage.getMappingSet();
        // Set those mappings to be the list used by the GeneratorContext
        assemblerHelper.getConfiguration().setMappingSet(mappingSet);

        AnnotationSource annotationProvider = reverseLanguage.getAnnotationSource();
        // When the mapping set has no list yet, the annotations become the mapping list. Otherwise
        // they are appended after the existing mappings.
        if (annotationProvider != null) {
            List list = annotationProvider.getAnnotations();
            if (mappingSet.getMappings() == null)
                mappingSet.setMappings(list);
            else
                mappingSet.getMappings().addAll(list);
        }

        List<ConventionSource> reverseProviders = getReverseProviders();
        // Providers are visited in the order getReverseProviders returned them, and each
        // provider's optimizers in list order. A provider with a null optimizer list is skipped.
        for (ConventionSource provider : reverseProviders) {
            List<ConventionStrategy> optimizers = provider.getOptimizers();
            if (optimizers == null)
                continue;
            for (ConventionStrategy opt : optimizers) {
                // An optimizer that names a replaced type targets the first existing optimizer
                // whose exact class, not a subclass, equals that type. For example, if the set
                // holds an instance of A and the new optimizer reports A, that instance goes to
                // replaceOptimizer with the new one. When nothing matches, an error is logged and
                // the optimizer is added. Optimizers without a replaced type are added directly.
                Class<?> replacedType = opt.getReplacedType();
                if (replacedType != null) {
                    ConventionStrategy skip = null;
                    Iterator<?> procitr = mappingSet.iterateOptimizers();
                    while (procitr.hasNext()) {
                        ConventionStrategy old = (ConventionStrategy) procitr.next();
                        if (old.getClass() == replacedType) {
                            skip = old;
                            break;
                        }
                    }
                    if (skip == null) {
                        ErrorReporter.getInstance().log(
                                LogMessage.ERROR_ADDING_TEMPLATE_OPTIMIZER, new Object[] { opt });
                        mappingSet.addOptimizer(opt);
                        continue;
                    }
                    mappingSet.replaceOptimizer(skip, opt);
                } else
                    mappingSet.addOptimizer(opt);
            }
        }

        return assemblerHelper;
    }

    /**
     * Goes through getGeneratorContext, so the first call builds the whole generator context, with
     * the template language and providers.
     */
    public ConventionState getOptions() {
        return getGeneratorContext().getConfiguration().getMappingSet().getConventionState();
    }

    /**
     * Returns a lazily created UmlModelSynchronizer as the resource factory.
     */
    public Factory getResourceFactory() {
        Factory resourceFactory2 = resourceFactory;
        if (resourceFactory2 == null)
            synchronized (this) {
                // Simple lazy initialization
                resourceFactory2 = resourceFactory;
                if (resourceFactory2 == null) {
                    resourceFactory = resourceFactory2 = new UmlModelSynchronizer();
                }
            }
        return resourceFactory2;
    }

    /**
     * Note: this method triggers initialization of the evaluators.
     */
    public EvaluatorStore getEvaluatorRegistry() {
        EvaluatorStore evStore = evaluatorRegistry;
        if (evStore == null)
            synchronized (this) {
                // Simple lazy initialization
                evStore = evaluatorRegistry;
                if (evStore == null) {
                    evaluatorRegistry = evStore = createEvaluatorRegistry();
                }
            }
        return evStore;
    }

    /**
     * Fills the store's own evaluator map and accessor list in provider order. A duplicate handler
     * in either one throws a RuntimeException. Because getEvaluatorRegistry assigns the field only
     * after this returns, the field then stays null and the next call builds the store again.
     */
    private EvaluatorStore createEvaluatorRegistry() {
        EvaluatorStore evStore = new EvaluatorStore();
        List<StringValueAccessor> rules = evStore.getAccessors();
        Map<FeatureHandler, Convention> registeredRules = evStore.getEvaluatorMap();

        // Gather the evaluators and accessors of all reverse providers
        for (ConventionSource p : getReverseProviders()) {
            List<Convention> evaluators = p.getEvaluators();
            if (evaluators != null) {
            	// Iterate all evaluators
                for (Convention e : evaluators) {
                	// Get the handler
                    FeatureHandler k = e.getFeatureHandler();
                    // Register the evaluator; a previous one for the same handler is an error
                    Convention old = registeredRules.put(k, e);
                    // put has already stored the new evaluator when the duplicate is detected, so
                    // the map briefly holds the newer one before the exception abandons the store.
                    if (old != null) {
                        throw new RuntimeException(
                                "There already is a reverse evaluator registered for method '" //$NON-NLS-1$
                                        + k + "': old '" + old + "', new '" + e + "'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    }
                }
            }
            
          // Do the same for the accessors
            List<StringValueAccessor> accessors = p.getAccessors();
            if (accessors == null)
            	continue;
            // A provider with a null accessor list still contributes its evaluators, since the
            // continue comes after the evaluator loop.
            for (StringValueAccessor r : accessors) {
            	// Again, get the handler
                FeatureHandler k = r.getFeatureHandler();
                // Look for an accessor already registered for the same handler
                StringValueAccessor old = null;
                for (Iterator<StringValueAccessor> it = rules.iterator(); it.hasNext();) {
                    StringValueAccessor evi = it.next();
                    // Handlers are compared by reference in this linear scan over the accessors
                    // registered so far.
                    if (evi.getFeatureHandler() == k) {
                        old = evi;
                        break;
                    }
                }
                if (old != null) {
                    throw new RuntimeException(
                            "There already is a string value accessor registered for method '" //$NON-NLS-1$
                                    + k + "': old '" + old + "', new '" + r + "'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                }
                rules.add(r);
            }
        }
        return evStore;
    }

    /**
     * Creates the engine from the template language inside the lock and registers it with
     * ModelRegistry. callReverse ensures that only the thread that created the engine schedules
     * the load job, after the lock is released. With no template language, null is returned and
     * creation is tried again on the next call.
     */
    public ReverseEngine getReverseEngine() {
        if (disabled)
            return null;
        ReverseEngine engine = reverseEngine;
        if (engine == null) {
            // Synchronized only for the actual creation of the reverse engine
            boolean callReverse = false;
            synchronized (this) {
                engine = reverseEngine;
                if (engine == null) {
                    ReverseSource e = getTemplateLanguage();
                    if (e != null) {
                        reverseEngine = engine = e.createReverseEngine();
                        ModelRegistry.getInstance().register(reverseEngine);
                        callReverse = true;
                    }
                }
            }
            // Schedule a load job for the newly created engine
            if (callReverse) {
                // The request carries a null file list and false for fullParse, and the job is
                // scheduled at once.
                JobScheduler.asJob(JobRunner.getInstance().createJob(new TemplateLoadJob.TemplateLoadRequest(null, false))).schedule();
            }
        }
        return engine;
    }

    // Takes a model element and returns the matching reverse element
    public ReverseElement<?> getReverseElement(EObject originalElement) {
        EObject e = originalElement;
        ModelRegistry mn = ModelRegistry.getInstance();
        // resolve returns a plain Object. A null result passes through the cast as null.
        Object re = mn.resolve(e);
        return (ReverseElement<?>) re;
    }

    /**
     * When no template language exists, the field stays null, so every call repeats the locked
     * check until a language appears.
     */
    public DataProvider<?> getDataProvider() {
        DataProvider<?> provider = dataProvider;
        if (provider == null)
            synchronized (this) {
                // Simple lazy initialization
                provider = dataProvider;
                if (provider == null) {
                    ReverseSource templ = getTemplateLanguage();
                    if (templ != null) {
                        dataProvider = provider = templ.createDataProvider();
                    }
                }
            }
        return provider;
    }

    /**
     * Built once from the extension registry. The same list instance is returned to all callers
     * until stop clears it.
     */
    public List<ConventionSource> getReverseProviders() {
        List<ConventionSource> tt = accessors;
        if (tt == null)
            synchronized (this) {
                // Simple lazy initialization
                tt = accessors;
                if (tt == null) {
                    accessors = tt = createReverseProviders();
                }
            }
        return tt;
    }

    // Forwards the object to the output listener, if any
    public void emit(Object object) {
        if (outputListener != null)
            outputListener.emit(object);
    }

    public void setOutputListener(OutputListener listener) {
        outputListener = listener;
    }

    /**
     * A factory set here is returned by getResultViewerFactory without consulting the extension
     * point.
     */
    public void setResultViewerFactory(ResultViewerFactory viewerFactory) {
        resultViewerFactory = viewerFactory;
    }

    /**
     * Looks only at the first extension of the UI contributor point. When no factory is found, the
     * field stays null and the lookup repeats on the next call.
     */
    public ResultViewerFactory getResultViewerFactory() {
        ResultViewerFactory factory = resultViewerFactory;
        if (factory == null)
            synchronized (this) {
                factory = resultViewerFactory;
                if (factory == null) {
                    IExtensionRegistry reg = Platform.getExtensionRegistry();
                    if (reg != null) {
                        IExtensionPoint point = reg.getExtensionPoint(EXT_POINT_UI_CONTRIBUTOR);
                        if (point.getExtensions().length > 0) {
                            IExtension ext = point.getExtensions()[0];
                            IConfigurationElement[] elements = ext.getConfigurationElements();
                            for (IConfigurationElement element : elements) {
                                // Elements with another name are skipped. The break keeps the
                                // first element named resultViewerFactory, built from its factory
                                // attribute.
                                if (!"resultViewerFactory".equals(element.getName())) //$NON-NLS-1$
                                    continue;
                                try {
                                    resultViewerFactory = factory = (ResultViewerFactory) element
                                            .createExecutableExtension("factory"); //$NON-NLS-1$
                                    break;
                                } catch (CoreException e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        }
                    }
                }
            }
        return factory;
    }

    /**
     * Returns target languages keyed by name, fetched once from TargetLanguageRegistry and then
     * cached.
     */
    public Map<String, TargetLanguage> getAccessors() {
        Map<String, TargetLanguage> v = targetLanguages;
        if (v == null)
            synchronized (this) {
                // Simple lazy initialization
                v = targetLanguages;
                if (v == null) {
                    targetLanguages = v = TargetLanguageRegistry.getAllTargetLanguages();
                }
            }

        return v;
    }

    /**
     * Names missing from the cached map go to createTargetLanguage with a null second argument. A
     * non-null result is stored, so the next lookup of that name hits the map. getAccessors runs
     * first, so the map field is already filled when put is reached.
     */
    public TargetLanguage findAccessor(String name) {
        TargetLanguage accessor = getAccessors().get(name);
        if (accessor == null) {
            accessor = TargetLanguageRegistry.createTargetLanguage(name, null);
            if (accessor != null)
                targetLanguages.put(name, accessor);
        }
        return accessor;
    }

    /**
     * On each registry change, calls removeYou on the engine of every connection group of the
     * reverse engine and skips groups without one. Calling getReverseEngine here creates the
     * engine, and schedules its load job, if none exists yet.
     */
    private void registerRegistryListener() {
        registryListener = new IRegistryChangeListener() {

            @Override
            public void registryChanged(IRegistryChangeEvent event) {
            	// For all found connection groups
                for (ConnectionGroup g : getReverseEngine().getConnectionGroups()) {
                    Engine engine = g.getEngine();
                    if (engine != null) {
                        engine.removeYou();
                    }
                }
            }

        };
        PluginRegistryListeners.addRegistryChangeListener(registryListener, PLUGIN_ID);
    }

    private void unregisterRegistryListener() {
        // The null check covers a stop in which the platform runs although start did not register
        // a listener.
        if (registryListener != null)
            PluginRegistryListeners.removeRegistryChangeListener(registryListener);
    }

    /**
     * Instantiates the class of every element of every feedback extension in turn, so the field
     * ends up holding the last one created. There is no lock here. When no extension provides one,
     * the lookup repeats on each call.
     */
    public ModelRefresher getUserFeedback() {
        if (userFeedback == null) {
            IExtensionRegistry reg = Platform.getExtensionRegistry();
            if (reg != null) {
                IExtensionPoint point = reg.getExtensionPoint(EXT_POINT_USER_FEEDBACK);
                IExtension[] exts = point.getExtensions();
                for (IExtension ext : exts) {
                    IConfigurationElement[] elements = ext.getConfigurationElements();
                    for (IConfigurationElement element : elements) {
                        try {
                            userFeedback = (ModelRefresher) element.createExecutableExtension("class");
                        } catch (CoreException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
        }
        return userFeedback;
    }

    public boolean isFeatureEnabled() {
        // Asks the shared state of UmlLabPlugin whether the REVERSE_ENGINEERING scope is licensed.
        return UmlLabPlugin.getInstance().getSharedState().isLicensed(LicenseScope.REVERSE_ENGINEERING);
    }
    
}
