/*
 * Bundle activator for the reverse-engineering plugin. start publishes the static instance,
 * configures log4j, and, when it gets an OSGi context, registers a workspace listener and a
 * namespace adapter factory; stop cancels the bundle's jobs and drops the cached services. Most
 * services are built lazily on first request through double-checked locking on the plugin object,
 * many of them from extension points. The template-language provider is the hub: the frontend
 * parser, template registry and layout context are derived from it, while the reverse providers
 * add optimizers, rule definitions and resolvers. Model preferences are chained from model scope
 * through project scope to plugin defaults.
 */
package com.velmetia.adapters;

import com.velmetia.features.FeatureHandler;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.ast.TemplateRegistry;
import com.velmetia.obf.commands.AbstractCommand;
import com.velmetia.umllab.operation.OperationJobs;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.licensing.LicenseScope;
import com.velmetia.obf.matcher3.MatcherDispatcher;
import com.velmetia.obf.rules.Resolver;
import com.velmetia.obf.rules.RuleDefinition;
import com.velmetia.obf.frontend.ReverseFrontendParser;
import com.velmetia.obf.templates.OptimizingGenerator;
import com.velmetia.obf.templates.ReferenceIndex;
import com.velmetia.language.TargetLanguage;
import com.velmetia.language.TargetLanguageLoader;
import com.velmetia.layout.LayoutContext;
import com.velmetia.layout.LayoutSnapshotProcessor;
import com.velmetia.obf.roundtrip2.RoundtripListener;
import com.velmetia.logic.RuleEngine2;
import com.velmetia.obf.cache.MatchCache;
import com.velmetia.obf.messages.LogMessage;
import com.velmetia.ast.Reference;
import com.velmetia.obf.matching.AbstractTypeNameResolver;
import com.velmetia.obf.matching.ModelMapper;
import com.velmetia.obf.optimizer.AssignmentStrategy;
import com.velmetia.obf.optimizer.StateMachineOptimizer;
import com.velmetia.obf.optimizer.TextNodeOptimizer;
import com.velmetia.emf.util.BundleJob;
import com.velmetia.emf.util.PluginRegistryListeners;
import com.velmetia.obf.settings.ReversePreferences;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.constraints.ConstraintListener;
import com.velmetia.obf.constraints.LoggerRegistry;
import com.velmetia.obf.results.ResultViewerFactory;
import com.velmetia.obf.roundtrip.AbstractRoundTripOperation;
import com.velmetia.obf.reverse.persistence.ModelRefresher;
import com.velmetia.obf.roundtrip.TemplateUpdateJob.TemplateUpdateArgs;
import com.velmetia.conventions.rules.RuleProvider;
import com.velmetia.obf.preferences.ChainedPreferences;
import com.velmetia.obf.preferences.ModelScopeContext;
import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.obf.mapping.StrategyLoader;
import com.velmetia.usages.UsageRegistry;
import com.velmetia.usages.UsageTracker;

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

   public static final String PLUGIN_ID = "com.velmetia.codegen.reverse";
   private static final String UI_CONTRIBUTOR_EXTENSION_POINT = PLUGIN_ID + ".reverseUiContributor";
   private static final String TEMPLATE_LANGUAGE_EXTENSION_POINT = PLUGIN_ID + ".templateLanguageProvider";
   private static final String REVERSE_PROVIDER_EXTENSION_POINT = PLUGIN_ID + ".reverseProvider";
   private static final String USER_FEEDBACK_EXTENSION_POINT = PLUGIN_ID + ".reverseFilesUserFeedback";
   private static final String LOG4J_CONFIG_FILE = "codegen.reverse.log4j.properties";
   /**
    * Set in start and cleared in stop, so getInstance returns null before the bundle starts and
    * after it stops.
    */
   private static ReversePlugin instance;
   /**
    * These fields are volatile so that the unlocked first read in each lazy getter only sees fully
    * published objects. stop sets them all back to null, so the next request rebuilds them.
    */
   private volatile ReverseFrontendParser operationRunner;
   private volatile RuleEngine2 reverseEvaluators;
   private volatile TemplateRegistry reverseTemplateSet;
   private volatile UsageRegistry projectHandler;
   private volatile LayoutContext<?> templateEngine;
   private volatile ReverseProvider<?> templateLanguageProvider;
   private volatile ReversePreferences preferences;
   private volatile Map<String, TargetLanguage> valueAccessors;
   private volatile List<ReverseProviderBase> providers;
   private volatile ResultViewerFactory resultViewerFactory;
   private volatile ModelRefresher userFeedback;
   private volatile AbstractTypeNameResolver codeGenerator;
   private volatile MatchCache settings;
   private volatile RoundtripListener resourceChangeListener;
   private volatile ConstraintListener changeListener;
   /**
    * The constructor sets this to false. When it is true, getReverseTemplateSetCache returns null,
    * and so the registry listener does nothing.
    */
   private final boolean headless;
   /**
    * Kept so that stop can remove the same listener. It is not cleared after removal.
    */
   private IRegistryChangeListener registryChangeListener;


   public ReversePlugin() {
      this.headless = false;
   }

   @Override
   public void start(BundleContext context) throws Exception {
      // A null context skips the superclass start and the workspace listener and adapter registration.
      // The log4j setup still runs.
      if(context != null) {
         super.start(context);
      }

      instance = this;
      // Outside an OSGi runtime getBundle() is null, so the properties file is looked up on this
      // class's class loader instead.
      URL log4jConfig;
      if(this.getBundle() != null) {
         log4jConfig = this.getBundle().getResource("codegen.reverse.log4j.properties");
      } else {
         log4jConfig = this.getClass().getClassLoader().getResource("codegen.reverse.log4j.properties");
      }

      PropertyConfigurator.configure(log4jConfig);
      if(context != null) {
         // The listener comes from the lazy getter so that stop removes this same instance. Only
         // POST_CHANGE events are delivered to it.
         RoundtripListener listener = this.getResourceChangeListener();
         ResourcesPlugin.getWorkspace().addResourceChangeListener(listener, IResourceChangeEvent.POST_CHANGE);
         // the model update's type lookups (TypeResolver) adapt a namespace to its member cache
         org.eclipse.core.runtime.Platform.getAdapterManager().registerAdapters(
               new com.velmetia.obf.namespacemember.NamespaceMemberAdapter.Factory(), org.eclipse.uml2.uml.Namespace.class);
      }

      // stop checks the same condition before unregistering, so register and unregister stay
      // paired.
      if(PluginRegistryListeners.isRegistryAvailable()) {
         this.registerRegistryListener();
      }

   }

   public static ReversePlugin getInstance() {
      return instance;
   }

   @Override
   public void stop(BundleContext context) throws Exception {
      // Running jobs of this plugin are cancelled first, before the services they may use are set
      // to null.
      BundleJob.cancelJobs(this);
      instance = null;
      LoggerRegistry.getInstance().reset();
      this.providers = null;
      this.operationRunner = null;
      this.changeListener = null;
      this.settings = null;
      this.preferences = null;
      this.templateEngine = null;
      this.projectHandler = null;
      this.reverseEvaluators = null;
      this.reverseTemplateSet = null;
      this.codeGenerator = null;
      this.templateLanguageProvider = null;
      this.resultViewerFactory = null;
      this.userFeedback = null;
      this.valueAccessors = null;
      if(context != null) {
         // The listener is removed through the field, so this must run before the field is cleared
         // two steps later.
         ResourcesPlugin.getWorkspace().removeResourceChangeListener(this.resourceChangeListener);
      }

      this.resourceChangeListener = null;
      if(PluginRegistryListeners.isRegistryAvailable()) {
         this.unregisterRegistryListener();
      }

      // super.stop runs last, after all of this plugin's own teardown.
      if(context != null) {
         super.stop(context);
      }

   }

   /**
    * Lazy double-checked creation. The volatile field is read once into a local and checked again
    * inside synchronized(this), so concurrent callers share a single RoundtripListener. The
    * getters below follow the same pattern.
    */
   public RoundtripListener getResourceChangeListener() {
      RoundtripListener listener = this.resourceChangeListener;
      if(listener == null) {
         synchronized(this) {
            listener = this.resourceChangeListener;
            if(listener == null) {
               this.resourceChangeListener = listener = new RoundtripListener();
            }
         }
      }

      return listener;
   }

   public UsageRegistry getProjectHandler() {
      UsageRegistry handler = this.projectHandler;
      if(handler == null) {
         synchronized(this) {
            handler = this.projectHandler;
            if(handler == null) {
               this.projectHandler = handler = new UsageTracker();
            }
         }
      }

      return handler;
   }

   /**
    * This only replaces the field. Services already derived from the old provider keep it, and the
    * CodegenPlugin resource handler is not updated here.
    */
   public void setTemplateLanguageProvider(ReverseProvider<?> templateLanguageProvider) {
      this.templateLanguageProvider = templateLanguageProvider;
   }

   public ReverseProvider<?> getTemplateLanguageProvider() {
      ReverseProvider<?> provider = this.templateLanguageProvider;
      if(provider == null) {
         synchronized(this) {
            provider = this.templateLanguageProvider;
            if(provider == null) {
               this.templateLanguageProvider = provider = this.createTemplateLanguageProvider();
            }
         }

         // This runs outside the lock whenever the field was null on entry, so a thread that lost
         // the creation race sets the same repository again. When creation returned null, nothing
         // is pushed and the next call scans the extensions again. It re-reads the field rather
         // than the local.
         if(this.templateLanguageProvider != null) {
            CodegenPlugin.getDefault().setResourceHandler(this.templateLanguageProvider.getRepository());
         }
      }

      return provider;
   }

   /**
    * Uses only the first extension that has at least one configuration element. Its first
    * element's "class" attribute is instantiated, and later contributions are ignored. Returns
    * null without a registry or without such a contribution. A CoreException is rethrown
    * unchecked.
    */
   private ReverseProvider<?> createTemplateLanguageProvider() {
      IExtensionRegistry reg = Platform.getExtensionRegistry();
      if(reg != null) {
         IExtensionPoint ep = reg.getExtensionPoint(TEMPLATE_LANGUAGE_EXTENSION_POINT);
         IExtension[] extensions = ep.getExtensions();
         int length = extensions.length;

         for(int index = 0; index < length; ++index) {
            IExtension ex = extensions[index];
            IConfigurationElement[] ce = ex.getConfigurationElements();
            if(ce.length != 0) {
               IConfigurationElement element = ce[0];

               try {
                  return (ReverseProvider)element.createExecutableExtension("class");
               } catch (CoreException e) {
                  throw new RuntimeException(e);
               }
            }
         }
      }

      return null;
   }

   /**
    * Instantiates the "class" attribute of every configuration element of every extension, in
    * registry order. A single failing element throws and discards the whole list.
    */
   private List<ReverseProviderBase> createReverseProviders() {
      ArrayList providers = new ArrayList();
      IExtensionRegistry reg = Platform.getExtensionRegistry();
      if(reg != null) {
         IExtensionPoint ep = reg.getExtensionPoint(REVERSE_PROVIDER_EXTENSION_POINT);
         IExtension[] extensions = ep.getExtensions();
         int length = extensions.length;

         for(int index = 0; index < length; ++index) {
            IExtension ex = extensions[index];
            IConfigurationElement[] elements = ex.getConfigurationElements();
            int elementCount = elements.length;

            for(int elementIndex = 0; elementIndex < elementCount; ++elementIndex) {
               IConfigurationElement element = elements[elementIndex];

               try {
                  providers.add((ReverseProviderBase) element.createExecutableExtension("class"));
               } catch (CoreException e) {
                  throw new RuntimeException(e);
               }
            }
         }
      }

      return providers;
   }

   /**
    * On first creation a fixed set of default values is registered on the new ReversePreferences.
    * Stored values are left as they are. One default is an int: 150000 for the frontend Threshold
    * key.
    */
   public ReversePreferences getPreferences() {
      ReversePreferences props = this.preferences;
      if(props == null) {
        synchronized(this) {
           props = this.preferences;
           if(props == null) {
              this.preferences = props = new ReversePreferences();
              this.preferences.setDefaultBoolean("com.velmetia.codegen.reverse.frontend.templatepreprocessor.OptimizeTemplates", true);
              this.preferences.setDefaultBoolean(TextNodeOptimizer.OPTION_JOIN_OVER_BORDERS, false);
              this.preferences.setDefaultBoolean(TextNodeOptimizer.OPTION_JOIN_NON_WHITESPACE, false);
              this.preferences.setDefaultBoolean("com.velmetia.codegen.reverse.frontend.templatepreprocessor.RemoveComments", true);
              this.preferences.setDefaultBoolean(StateMachineOptimizer.CREATE_DECISION_TREE_OPTION, false);
              this.preferences.setDefaultBoolean(StateMachineOptimizer.SUPPORT_VARIABLE_SUCCESSOR_OPTION, true);
              this.preferences.setDefaultBoolean(StateMachineOptimizer.SUPPORT_WHITESPACE_SUCCESSOR_OPTION, false);
              this.preferences.setDefaultBoolean("com.velmetia.codegen.reverse.frontend.templatepreprocessor.RemoveAssignments", true);
              this.preferences.setDefaultBoolean(StrategyLoader.USE_CONSTRAINTS_KEY, true);
              this.preferences.setDefaultBoolean(StrategyLoader.CREATE_UNKNOWN_HANDLER_KEY, false);
              this.preferences.setDefaultBoolean("com.velmetia.codegen.reverse.frontend.UseDelimiterInformation", false);
              this.preferences.setDefaultBoolean("com.velmetia.codegen.reverse.ParseClassDiagrams", true);
              this.preferences.setDefaultBoolean("com.velmetia.codegen.reverse.ParseActivityDiagrams", false);
              this.preferences.setDefaultBoolean("com.velmetia.codegen.reverse.ParseStoryPattern", false);
              this.preferences.setDefaultBoolean("com.velmetia.codegen.reverse.roundtrip.ReverseEngineerChangedFiles", true);
              this.preferences.setDefaultBoolean("com.velmetia.codegen.reverse.roundtrip.ReverseEngineerNewFiles", true);
              this.preferences.setDefaultBoolean("com.velmetia.codegen.reverse.roundtrip.RemoveDeletedFiles", true);
              this.preferences.setDefaultInt("com.velmetia.codegen.reverse.frontend.Threshold", 150000);
              this.preferences.setDefaultBoolean("com.velmetia.codegen.roundtrip.ExcludeSCMFolder", true);
              this.preferences.setDefaultBoolean(AbstractRoundTripOperation.KEEP_DEBUG_INFO_KEY, false);
              this.preferences.setDefaultBoolean("com.velmetia.codegen.reverse.IgnoreWhitespacesSurroundTemplate", true);
              this.preferences.setDefaultBoolean(StateMachineOptimizer.CREATE_STATE_MACHINE_OPTION, false);
           }
        }
      }

      return props;
   }

   /**
    * A null model, or a model with no backing file, gets the plugin-wide preferences. Otherwise
    * the returned chain lists the model-scoped node (keyed by the model file) first, then the
    * project-scoped node, then the plugin preferences, going from most specific to most general.
    */
   public IEclipsePreferences getModelPreferences(org.eclipse.uml2.uml.Package model) {
      if(model == null) {
         return this.getPreferences();
      } else {
         IEclipsePreferences preferences = this.getPreferences();
         IFile file = UmlLabPlugin.getInstance().getManagerService().getModelFile(model);
         if(file != null) {
            ModelScopeContext modelInstanceScope = new ModelScopeContext(file);
            IEclipsePreferences modelScopedPreferences = modelInstanceScope.getNode("com.velmetia.codegen.reverse");
            IProject project = file.getProject();
            // With no project, the chain holds only the model-scoped node and the plugin
            // preferences.
            if(project == null) {
               IEclipsePreferences[] lookup = new IEclipsePreferences[]{modelScopedPreferences, preferences};
               return new ChainedPreferences(lookup);
            }

            ProjectScope projectInstanceScope = new ProjectScope(project);
            IEclipsePreferences projectScopedPreferences = projectInstanceScope.getNode("com.velmetia.codegen.reverse");
            IEclipsePreferences[] lookup1 = new IEclipsePreferences[]{modelScopedPreferences, projectScopedPreferences, preferences};
            return new ChainedPreferences(lookup1);
         } else {
            return preferences;
         }
      }
   }

   public MatchCache getSettings() {
      MatchCache creator = this.settings;
      if(creator == null) {
         synchronized(this) {
            creator = this.settings;
            if(creator == null) {
               this.settings = creator = new MatcherDispatcher();
            }
         }
      }

      return creator;
   }

   public ReverseFrontendParser getOperationRunner() {
      ReverseFrontendParser runner = this.operationRunner;
      if(runner == null) {
         synchronized(this) {
            runner = this.operationRunner;
            if(runner == null) {
               this.operationRunner = runner = this.createOperationRunner();
            }
         }
      }

      return runner;
   }

   /**
    * Builds the frontend parser. When a template-language provider exists, the parser's tracker
    * store becomes the provider's code generator, and the filter's rules are added to the
    * generator's sources (setting them when there are none yet). Then the typed items of every
    * reverse provider are merged into the generator's optimizer chain. Without a provider, a bare
    * parser is returned and no store is set.
    */
   private ReverseFrontendParser createOperationRunner() {
      ReverseFrontendParser runner = new ReverseFrontendParser();
      ReverseProvider<?> provider = this.getTemplateLanguageProvider();
      if(provider != null) {
         OptimizingGenerator codeGenerator = provider.getCodeGenerator();
         runner.getTracker().setStore(codeGenerator);
         RuleProvider filter = provider.getFilter();
         if(filter != null) {
            List rules = filter.getRules();
            if(codeGenerator.getSources() == null) {
               codeGenerator.setSources(rules);
            } else {
               codeGenerator.getSources().addAll(rules);
            }
         }

         Iterator providerIterator = this.getProviders().iterator();

         // The two while(true) loops end only through continue nextProvider, once the current
         // provider's items are used up.
         nextProvider:
         while(providerIterator.hasNext()) {
            ReverseProviderBase pv = (ReverseProviderBase)providerIterator.next();
            List typedItems = pv.getTypedItems();
            if(typedItems != null) {
               Iterator itemIterator = typedItems.iterator();

               while(true) {
                  while(true) {
                     if(!itemIterator.hasNext()) {
                        continue nextProvider;
                     }

                     AssignmentStrategy sv = (AssignmentStrategy)itemIterator.next();
                     // An item with a handled type goes right after the first optimizer whose
                     // exact class equals that type (== on getClass, so subclasses do not match).
                     // Example: chain [X0, Y0] and items [A handling X0's class, B with no type]
                     // give [X0, A, Y0, B]. If no optimizer matches, an error is reported and the
                     // item is appended at the end.
                     Class type = sv.getHandledType();
                     if(type != null) {
                        AssignmentStrategy existing = null;
                        Iterator optimizers = codeGenerator.optimizerIterator();

                        while(optimizers.hasNext()) {
                           AssignmentStrategy value = (AssignmentStrategy)optimizers.next();
                           if(value.getClass() == type) {
                              existing = value;
                              break;
                           }
                        }

                        if(existing == null) {
                           ErrorReporter.getDefault().report(LogMessage.ERROR_ADDING_TEMPLATE_OPTIMIZER, new Object[]{sv});
                           codeGenerator.addOptimizer(sv);
                        } else {
                           codeGenerator.insertAfter(existing, sv);
                        }
                     } else {
                        codeGenerator.addOptimizer(sv);
                     }
                  }
               }
            }
         }
      }

      return runner;
   }

   /**
    * Reaching the index forces the operation runner, and through it the template-language
    * provider, to be created first.
    */
   public ReferenceIndex getReverseTemplateSet() {
      return this.getOperationRunner().getTracker().getStore().getIndex();
   }

   public AbstractTypeNameResolver getCodeGenerator() {
      AbstractTypeNameResolver generator = this.codeGenerator;
      if(generator == null) {
         synchronized(this) {
            generator = this.codeGenerator;
            if(generator == null) {
               this.codeGenerator = generator = new ModelMapper();
            }
         }
      }

      return generator;
   }

   public RuleEngine2 getReverseEvaluators() {
      RuleEngine2 evaluators = this.reverseEvaluators;
      if(evaluators == null) {
         synchronized(this) {
            evaluators = this.reverseEvaluators;
            if(evaluators == null) {
               this.reverseEvaluators = evaluators = this.createReverseEvaluators();
            }
         }
      }

      return evaluators;
   }

   /**
    * Builds the rule engine from all reverse providers. Each RuleDefinition is keyed by its
    * FeatureHandler in the feature-handler map, and each Resolver is appended to the listener
    * list. A duplicate handler in either collection throws, so the engine is never published, and
    * the next call builds it again from scratch.
    */
   private RuleEngine2 createReverseEvaluators() {
      RuleEngine2 evaluators = new RuleEngine2();
      List listeners = evaluators.getListeners();
      Map featureHandlers = evaluators.getFeatureHandlers();
      Iterator providerIterator = this.getProviders().iterator();

      while(providerIterator.hasNext()) {
         ReverseProviderBase pv = (ReverseProviderBase)providerIterator.next();
         List mappings = pv.getMappings();
         if(mappings != null) {
            Iterator occurence = mappings.iterator();

            while(occurence.hasNext()) {
               RuleDefinition mapping = (RuleDefinition)occurence.next();
               FeatureHandler handler = mapping.getHandler();
               // Map.put returns the previous mapping, so a duplicate handler is detected in the
               // same step that stores the new one. Duplicates are judged by the map's own key
               // comparison.
               RuleDefinition old = (RuleDefinition)featureHandlers.put(handler, mapping);
               if(old != null) {
                  StringBuilder msg = new StringBuilder();
                  msg.append("There already is a reverse evaluator registered for method \'");
                  msg.append(handler);
                  msg.append("\': old \'");
                  msg.append(old);
                  msg.append("\', new \'");
                  msg.append(mapping);
                  msg.append("\'");
                  throw new RuntimeException(msg.toString());
               }
            }
         }

         List mappings1 = pv.getHandlers();
         if(mappings1 != null) {
            Iterator occurence1 = mappings1.iterator();

            while(occurence1.hasNext()) {
               Resolver mapping1 = (Resolver)occurence1.next();
               FeatureHandler handler1 = mapping1.getHandler();
               Iterator registered = listeners.iterator();

               while(registered.hasNext()) {
                  Resolver old1 = (Resolver)registered.next();
                  // Resolver duplicates are found by reference identity of the handler, with a
                  // linear scan of the listeners added so far.
                  if(old1.getHandler() == handler1) {
                     StringBuilder msg1 = new StringBuilder();
                     msg1.append("There already is a string value accessor registered for method \'");
                     msg1.append(handler1);
                     msg1.append("\': old \'");
                     msg1.append(old1);
                     msg1.append("\', new \'");
                     msg1.append(mapping1);
                     msg1.append("\'");
                     throw new RuntimeException(msg1.toString());
                  }
               }

               listeners.add(mapping1);
            }
         }
      }

      return evaluators;
   }

   /**
    * Returns null when headless, or while no template-language provider exists; in that case the
    * next call tries again. The registry comes from the provider's root and is also handed to
    * CodegenPlugin as its property holder.
    */
   public TemplateRegistry getReverseTemplateSetCache() {
      if(this.headless) {
         return null;
      }

      TemplateRegistry cache = this.reverseTemplateSet;
      if(cache == null) {
         // Set only by the thread that actually created the registry, so the update job below is
         // scheduled once per creation, outside the lock.
         byte notify = 0;
         synchronized(this) {
            cache = this.reverseTemplateSet;
            if(cache == null) {
               ReverseProvider<?> provider = this.getTemplateLanguageProvider();
               if(provider != null) {
                  this.reverseTemplateSet = cache = provider.getRoot();
                  CodegenPlugin.getDefault().setPropertyHolder(this.reverseTemplateSet);
                  notify = 1;
               }
            }
         }

         if(notify != 0) {
            OperationExecutor operationManager = OperationExecutor.getInstance();
            // Schedules a background template update with no file list and verbose off, run
            // through the same OperationExecutor path that ReverseFilesOperation uses for explicit
            // files.
            TemplateUpdateArgs args = new TemplateUpdateArgs(null, false);
            AbstractCommand command = (AbstractCommand) operationManager.createOperation(args);
            OperationJobs.createJob(command).schedule();
         }
      }

      return cache;
   }

   /**
    * Delegates to CodegenPlugin's generator lookup. The cast fails with ClassCastException if that
    * generator is not a LayoutSnapshotProcessor.
    */
   public LayoutSnapshotProcessor<?> getObjectHandler(EObject object) {
      return (LayoutSnapshotProcessor<?>)CodegenPlugin.getDefault().getGeneratorFor(object);
   }

   /**
    * Stays null, and is retried on the next call, while there is no template-language provider.
    */
   public LayoutContext<?> getTemplateEngine() {
      LayoutContext<?> context = this.templateEngine;
      if(context == null) {
         synchronized(this) {
            context = this.templateEngine;
            if(context == null) {
               ReverseProvider<?> provider = this.getTemplateLanguageProvider();
               if(provider != null) {
                  this.templateEngine = context = provider.getContextProvider();
               }
            }
         }
      }

      return context;
   }

   public List<ReverseProviderBase> getProviders() {
      List<ReverseProviderBase> b = this.providers;
      if(b == null) {
         synchronized(this) {
            b = this.providers;
            if(b == null) {
               this.providers = b = this.createReverseProviders();
            }
         }
      }

      return b;
   }

   public void setChangeListener(ConstraintListener listener) {
      this.changeListener = listener;
   }

   /**
    * Passes the object to the single registered listener. Does nothing when none is set.
    */
   public void notifyChange(Object object) {
      if(this.changeListener != null) {
         this.changeListener.accept(object);
      }
   }

   public void setResultViewerFactory(ResultViewerFactory resultViewerFactory) {
      this.resultViewerFactory = resultViewerFactory;
   }

   /**
    * Only the first extension of the UI contributor point is examined. Its first element named
    * resultViewerFactory is instantiated from the "factory" attribute. If none is found, the
    * result is null and the registry is scanned again on the next call.
    */
   public ResultViewerFactory getResultViewerFactory() {
      ResultViewerFactory result = this.resultViewerFactory;
      if(result == null) {
         synchronized(this) {
            result = this.resultViewerFactory;
            if(result == null) {
               IExtensionRegistry reg = Platform.getExtensionRegistry();
               if(reg != null) {
                  IExtensionPoint ep = reg.getExtensionPoint(UI_CONTRIBUTOR_EXTENSION_POINT);
                  if(ep.getExtensions().length > 0) {
                     IConfigurationElement[] elements = ep.getExtensions()[0].getConfigurationElements();
                     int length = elements.length;

                     for(int index = 0; index < length; ++index) {
                        IConfigurationElement element = elements[index];
                        if("resultViewerFactory".equals(element.getName())) {
                           try {
                              this.resultViewerFactory = result = (ResultViewerFactory)element.createExecutableExtension("factory");
                              break;
                           } catch (CoreException e) {
                              throw new RuntimeException(e);
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      return result;
   }

   public Map<String, TargetLanguage> getValueAccessors() {
      Map<String, TargetLanguage> b = this.valueAccessors;
      if(b == null) {
         synchronized(this) {
            b = this.valueAccessors;
            if(b == null) {
               this.valueAccessors = b = TargetLanguageLoader.loadAll();
            }
         }
      }

      return b;
   }

   /**
    * On a miss, it tries to create the target language directly from its id. Successful results
    * are stored in the shared map, so later calls find them. An id that yields null is attempted
    * again on every call.
    */
   public TargetLanguage getValueAccessor(String requestedValueAccessorId) {
      TargetLanguage accessor = this.getValueAccessors().get(requestedValueAccessorId);
      if(accessor == null) {
         accessor = TargetLanguageLoader.create(requestedValueAccessorId, null);
         if(accessor != null) {
            this.valueAccessors.put(requestedValueAccessorId, accessor);
         }
      }

      return accessor;
   }

   /**
    * On each registry change for this plugin id, the layout of every template in the reverse
    * template registry is disposed. Because it goes through getReverseTemplateSetCache, the first
    * change may also create that registry and schedule its update job.
    */
   private void registerRegistryListener() {
      this.registryChangeListener = new IRegistryChangeListener() {
         public void registryChanged(IRegistryChangeEvent event) {
            TemplateRegistry reverseTemplateSet = ReversePlugin.this.getReverseTemplateSetCache();
            if(reverseTemplateSet == null) {
               return;
            }

            Iterator templates = reverseTemplateSet.getTemplates().iterator();

            while(templates.hasNext()) {
               Template template = (Template)templates.next();
               Reference layout = template.getLayout();
               if(layout != null) {
                  layout.dispose();
               }
            }

         }
      };
      PluginRegistryListeners.addRegistryChangeListener(this.registryChangeListener, "com.velmetia.codegen.reverse");
   }

   private void unregisterRegistryListener() {
      if(this.registryChangeListener != null) {
         PluginRegistryListeners.removeRegistryChangeListener(this.registryChangeListener);
      }

   }

   /**
    * Unlike the other getters, this one takes no lock. Every element of every extension is
    * instantiated in turn and overwrites the field, so the last one contributed wins. It stays
    * null, and is scanned again each call, when nothing is contributed.
    */
   public ModelRefresher getUserFeedback() {
      if(this.userFeedback == null) {
         IExtensionRegistry reg = Platform.getExtensionRegistry();
         if(reg != null) {
            IExtensionPoint ep = reg.getExtensionPoint(USER_FEEDBACK_EXTENSION_POINT);
            IExtension[] extensions = ep.getExtensions();
            int length = extensions.length;

            for(int index = 0; index < length; ++index) {
               IExtension ex = extensions[index];
               IConfigurationElement[] elements = ex.getConfigurationElements();
               int elementCount = elements.length;

               for(int elementIndex = 0; elementIndex < elementCount; ++elementIndex) {
                  IConfigurationElement element = elements[elementIndex];

                  try {
                     this.userFeedback = (ModelRefresher) element.createExecutableExtension("class");
                  } catch (CoreException e) {
                     throw new RuntimeException(e);
                  }
               }
            }
         }
      }

      return this.userFeedback;
   }

   /**
    * True only when the shared UML Lab state reports a license for the reverse-engineering scope.
    */
   public boolean isRoundtripFeatureEnabled() {
      return UmlLabPlugin.getInstance().getSharedState().isLicensed(LicenseScope.REVERSE_ENGINEERING);
   }
}
