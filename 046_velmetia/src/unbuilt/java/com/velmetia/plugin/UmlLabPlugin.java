/*
 * Serves as the plugin's activator and central access point: start records the running instance
 * and the detected platform version, and the static getInstance hands that instance to the rest of
 * the program. Most services are created on first request and cached in fields, either built
 * directly or looked up through ExtensionLoader at a fixed extension point ID, with a default for
 * some. stop disposes operation jobs, clears the instance and resets part of the cached state so
 * later use rebuilds it. Debug flags are cached in a static map that a registered listener empties
 * whenever the debug options change.
 */
package com.velmetia.plugin;

import com.velmetia.features.FeatureAccessModule;
import com.velmetia.obf.callback.HandlerProvider;
import com.velmetia.command.OperationContext;
import com.velmetia.licensing.LicenseManager;
import com.velmetia.obf.logging.StatusLogger;
import com.velmetia.model.undo.CompositeUndoContext;
import com.velmetia.obf.model.EditingDomains;
import com.velmetia.model.undo.ModelTasks;
import com.velmetia.obf.model.ResourceSetUndoContext;
import com.velmetia.obf.model.SynchronizationDelegate;
import com.velmetia.obf.model.UmlEditingDomain;
import com.velmetia.obf.problem.ExtensionLoader;
import com.velmetia.obf.problem.MarkerManager;
import com.velmetia.obf.problem.ModelUtils;
import com.velmetia.obf.problem.OperationJob;
import com.velmetia.obf.problem.OwnedLock;
import com.velmetia.obf.resources.CloseResourceHandler;
import com.velmetia.umllab.update.UpdateChecker;
import com.velmetia.umllab.features.api.UmlLabFeaturesConfigurationApi;
import com.velmetia.umllab.managers.ManagersFactory;
import com.velmetia.umllab.managers.ModelManager;
import com.velmetia.umllab.managers.Workspace;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.ObjectUndoContext;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.transaction.impl.InternalTransactionalEditingDomain;
import org.eclipse.emf.workspace.IWorkspaceCommandStack;
import org.eclipse.osgi.service.debug.DebugOptions;
import org.eclipse.osgi.service.debug.DebugOptionsListener;
import org.eclipse.uml2.uml.Profile;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;

public class UmlLabPlugin extends Plugin {

	/**
	 * Releases that detectPlatformVersion can report, mapped from 3.x minor versions: HELIOS is
	 * 3.6, INDIGO 3.7, JUNO 3.8 and KEPLER 3.9.
	 */
	public enum EclipseVersion {
		HELIOS, INDIGO, JUNO, KEPLER
	}

	/**
	 * Null until a start with a context detects a match, and null again when detection finds none.
	 * A start with a null context leaves it unchanged, and stop never clears it.
	 */
	private static EclipseVersion platformVersion;

	public static EclipseVersion getPlatformVersion() {
		return platformVersion;
	}

	public static final String PLUGIN_ID = "com.velmetia.umllab";
	public static final String BUNDLE_ID = PLUGIN_ID;
	
	public static final String DONT_SHOW_POINT = "com.velmetia.umllab.dontshow";

	/**
	 * Extension point for marker creators.
	 */
	public static final String MARKER_CREATORS_POINT = "com.velmetia.umllab.markerCreators";
	
	/**
	 * Extension point for operation factories.
	 */
	public static final String OPERATION_FACTORIES_POINT = "com.velmetia.umllab.operationFactories";
	
	/**
	 * Identifier of the extension point providing profiles.
	 */
	public static final String PROFILE_PROVIDER_POINT = "com.velmetia.umllab.profileProvider";
	
	public static final String REPORTING_CONNECTOR_POINT = "com.velmetia.umllab.reportingConnector";
	
	/**
	 * Each private point ID here is read by exactly one getter or initializer loop below.
	 */
	private static final String LICENSING_FRONTEND_POINT = "com.velmetia.umllab.licensingFrontendProvider"; //$NON-NLS-1$
	private static final String ERROR_MANAGER_FRONTEND_POINT = "com.velmetia.umllab.errorManagerFrontend"; //$NON-NLS-1$
	private static final String CLOSE_RESOURCE_FRONTEND_POINT = "com.velmetia.umllab.closeResourceFrontend"; //$NON-NLS-1$
	private static final String UPDATE_NOTIFICATION_FRONTEND_POINT = "com.velmetia.umllab.updateNotificationFrontend"; //$NON-NLS-1$
	private static final String SYNCHRONIZATION_DELEGATE_FRONTEND_POINT = "com.velmetia.umllab.synchronizationDelegateFrontend"; //$NON-NLS-1$
	private static final String OPERATION_MANAGER_FRONTEND_POINT = "com.velmetia.umllab.operationManagerFrontend"; //$NON-NLS-1$
	private static final String RESOURCE_SET_INITIALIZER_POINT = "com.velmetia.umllab.resourceSetInitializer"; //$NON-NLS-1$
	private static final String EDITING_DOMAIN_INITIALIZER_POINT = "com.velmetia.umllab.editingDomainInitializer"; //$NON-NLS-1$
	private static final String UML_ADAPTER_FACTORY_POINT = "com.velmetia.umllab.umlAdapterFactory"; //$NON-NLS-1$	
	private static final String LOCK_HANDLER_POINT = "com.velmetia.umllab.lockHandler"; //$NON-NLS-1$
	public static final String NONINTERACTIVE = "com.velmetia.umllab.noninteractive"; //$NON-NLS-1$
	
	/**
	 * Read by isDevMode as a JVM system property; Boolean.getBoolean is true only when the value
	 * equals true, ignoring case.
	 */
	public static final String DEVMODE = "com.velmetia.umllab.devmode"; //$NON-NLS-1$
	public static final String PERSPECTIVE = "com.velmetia.umllab.perspective"; //$NON-NLS-1$
	public static final String BRANDING_PRODUCT = "com.velmetia.umllab.branding.product"; //$NON-NLS-1$
	
	/**
	 * Read by the static helpers. start sets it last, and stop clears it only if it still points
	 * at the stopping object.
	 */
	private static UmlLabPlugin instance;

	private boolean profilesLoaded;
	
	private ModelManager managers;
	
	private IUndoContext undoContext;

	
	@Override 
	public void start(BundleContext context) throws Exception {
		// With a null context the framework calls are skipped, so neither the debug listener nor
		// platformVersion is touched and only instance is set.
		if (context != null) {
			super.start(context); 
			Hashtable<String, String> properties = new Hashtable<String, String>(4);
			properties.put("listener.symbolic.name", PLUGIN_ID); //$NON-NLS-1$
			// Emptying debugOptionCache on every options change makes isDebugOptionEnabled re-read
			// each option instead of returning a stale cached flag. The listener.symbolic.name
			// property keys the listener to this plugin's ID.
			context.registerService(DebugOptionsListener.class.getName(), new DebugOptionsListener() {
				public void optionsChanged(DebugOptions options) {
					debugOptionCache.clear();
				}
			}, properties);
			platformVersion = detectPlatformVersion(context);
		}
		// Assigned last, so getInstance stays null if super.start or service registration throws.
		instance = this;

		
	}
	
	/**
	 * Looks only at major version 3 with minors 6 to 9: 3.8.2 gives JUNO, while 3.5 or any 4.x
	 * gives null. Any exception is logged as a warning and also yields null.
	 */
	private EclipseVersion detectPlatformVersion(BundleContext context) {
		EclipseVersion result = null;
		try {
			Bundle platform = findRuntimeBundle(context);
			if (platform != null) {
				Version currentVersion = platform.getVersion(); 
				if  (currentVersion.getMajor() == 3) 
					switch (currentVersion.getMinor()) {
					case 6:
						result = EclipseVersion.HELIOS;
						break;
					case 7:
						result = EclipseVersion.INDIGO;
						break;
					case 8:
						result = EclipseVersion.JUNO;
						break;
					case 9:
						result = EclipseVersion.KEPLER;
						break;
					}
			}
		} catch (Exception e) {
			getLog().log(new Status(Status.WARNING, PLUGIN_ID, "Error checking platform version", e));
		}
		return result;
	}
	
	/**
	 * Keeps the highest-versioned bundle named org.eclipse.core.runtime, so with 3.7.0 and 3.8.1
	 * both installed 3.8.1 wins; returns null when there is none.
	 */
	private Bundle findRuntimeBundle(BundleContext context) {
		Bundle platform = null;
		for (Bundle next : context.getBundles()) {
			if ("org.eclipse.core.runtime".equals(next.getSymbolicName())) {
				if (platform == null || platform.getVersion().compareTo(next.getVersion()) < 0) {
					platform = next;
				}
			}
		}
		return platform;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		OperationJob.dispose(this);
		// Guarded so that stopping an older object cannot wipe a newer instance.
		if (instance == this) {
			instance = null;
		}
		
		
		// These resets make the next use rebuild profiles, the model manager, the undo context and
		// these five frontends. toolsInitialized, cache, helper, operationManagerFrontend and
		// lockHandler keep their values.
		profilesLoaded = false;
		managers = null;
		undoContext = null;
		
		
		
		licensingFrontend = null;
		errorManagerFrontend = null;
		closeResourceFrontend = null;
		updateNotificationFrontend = null;
		synchronizationDelegateFrontend = null;
		if (context != null) { 
			super.stop(context);
		}
	}

	public static UmlLabPlugin getInstance() {
		return instance;
	}

	/**
	 * True only when os.name is Mac OS X or Linux, ignoring case; any other value, including a
	 * missing property, gives false.
	 */
	public static boolean isUnixLikePlatform() {
		String osName = System.getProperty("os.name");
		if ("Mac OS X".equalsIgnoreCase(osName) || "Linux".equalsIgnoreCase(osName)) {
			return true;
		}
		return false;
	}
	
	public static boolean isDevMode() {
		return Boolean.getBoolean(DEVMODE);
	}
	
	
	/**
	 * Delegates to the model manager and returns its result. Only valid while started, since
	 * getInstance is null before start and after stop.
	 */
	public static <E extends EObject> E resolveEObject(E modelObject) {
		return getInstance().getManagers().attachToResource(modelObject);
	}
	
	/**
	 * Nothing is cached here; each call asks the shared features configuration singleton.
	 */
	public  synchronized FeatureAccessModule getFeatureAccessModule(){
		return UmlLabFeaturesConfigurationApi.INSTANCE.getFeatureAccessModule();
	}
	
	/**
	 * Removes every space, then turns each :: into a dot, so "java :: util :: List" becomes
	 * java.util.List. Neither pattern holds regex metacharacters, so replaceAll matches both
	 * literally.
	 */
	public static String toQualifiedName(String name) {
		return name.replaceAll(" ", "").replaceAll("::", ".");
	}
	

	/**
	 * Synchronized so that concurrent first callers share one ModelManager, which lives until stop
	 * nulls the field.
	 */
	protected synchronized ModelManager getManagers() {
		if (managers == null) {
			managers = ManagersFactory.eINSTANCE.createModelManager();
		}
		return managers;
	}

	public Workspace getManagersInterface() {
		return getManagers();
	}

	/**
	 * Runs at most once per start. The flag is set before any work, so a call that returns early
	 * for a missing registry, or that ends in an exception from loadProfile, still counts as done.
	 */
	public void loadProfiles(IProgressMonitor progress) {
		if (profilesLoaded) {
			return;
		}
		profilesLoaded = true;
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		if (registry == null) {
			return;
		}

		IExtensionPoint extension = registry.getExtensionPoint(PROFILE_PROVIDER_POINT);
		for (IExtension ext : extension.getExtensions()) {
			for (IConfigurationElement elem : ext.getConfigurationElements()) {
				String uri = elem.getAttribute("uri");
				loadProfile(uri, progress);
			}
		}
	}

	/**
	 * Reuses a package already known under uri, otherwise loads it. Any failure, including a
	 * package that is not a Profile and fails the cast, is rethrown as a RuntimeException with the
	 * URI formatted into Messages.UMLLabPlugin_0.
	 */
	public Profile loadProfile(String uri, IProgressMonitor progress) {
		try {
			ModelManager manager = getManagers();
			org.eclipse.uml2.uml.Package profile = manager.findPackage(uri);
			if (profile == null) {
				profile = manager.loadPackage(uri, progress);
			}
			return (Profile) profile;
		} catch (Exception e) {
			throw new RuntimeException(String.format(Messages.UMLLabPlugin_0, uri), e);
		}
	}

	/**
	 * Built on the first call and cached until stop, it joins three contexts: one on the model
	 * manager object, the command stack's default context and one on the editing domain's resource
	 * set. The cast requires that command stack to be an IWorkspaceCommandStack.
	 */
	public IUndoContext getUndoContext() {
		if (undoContext == null) {
			CompositeUndoContext context = new CompositeUndoContext();
			context.addChild(new ObjectUndoContext(getManagersInterface()));
			InternalTransactionalEditingDomain edingDomain = ModelTasks.getEditingDomain();
			context.addChild(((IWorkspaceCommandStack) edingDomain.getCommandStack())
					.getDefaultUndoContext());
			context.addChild(new ResourceSetUndoContext(edingDomain.getResourceSet()));
			undoContext = context;
		}
		
		return undoContext;
	}
	
	/**
	 * A ConcurrentHashMap lets any thread read and fill the cache but rejects null keys, so an
	 * option name must not be null once debugging is on.
	 */
	private static final Map<String, Boolean> debugOptionCache = new ConcurrentHashMap<String, Boolean>();
	
	protected static boolean isPluginDebugging() {
		if (instance != null)
			if (instance.isDebugging())
				return true;
		return false;
	}

	/**
	 * Returns false unless the plugin is debugging. The first lookup stores Boolean.valueOf of the
	 * platform value, so a missing option or anything but true (ignoring case) stays cached as
	 * false until the listener clears the map.
	 */
	public static boolean isDebugOptionEnabled(String option) {
		if (!isPluginDebugging()) {
			return false;
		}
		Boolean trace = debugOptionCache.get(option); 
		if (trace == null) { 
			trace = Boolean.valueOf(Platform.getDebugOption(option)); 
			debugOptionCache.put(option, trace);
		}
		return trace;
	}
	private MarkerManager cache;
	private LicenseManager helper;
	private boolean toolsInitialized;
	private HandlerProvider licensingFrontend;
	private StatusLogger.Handler errorManagerFrontend;
	private CloseResourceHandler.Frontend closeResourceFrontend;
	private UpdateChecker.UpdateListener updateNotificationFrontend;
	private SynchronizationDelegate.Frontend synchronizationDelegateFrontend;
	private OperationContext.ManagerFrontend operationManagerFrontend;
	private OwnedLock.Sync lockHandler;
	
	/**
	 * 
	 * @return Returns marker cache instance
	 */
	public MarkerManager getCache() {
		if (cache == null) {
			cache = new MarkerManager();
		}
		
		return cache;
	}
	
	public LicenseManager getDefaultHelper(){
		if (helper == null) {
			helper = new LicenseManager();
		}
		return helper;
				
	}
	
	/**
	 * The flag is set before the update check, so a check that throws is not retried on this
	 * object, and stop does not reset it.
	 */
	public void initializeTools() {
		if (toolsInitialized) {
			return;
		}
		toolsInitialized = true;
		new UpdateChecker().checkForUpdates();
	}
	
	@Override
	public String toString() {
		return getBundle() == null ? BUNDLE_ID : super.toString();
	}	
	
	/**
	 * Never returns null: an extension at the licensing point wins, otherwise a default
	 * HandlerProvider is created and cached.
	 */
	public HandlerProvider getLicensingFrontend() {
		if (licensingFrontend == null) {
			// obtain from extension point
			licensingFrontend = ExtensionLoader.getExtension(LICENSING_FRONTEND_POINT, HandlerProvider.class);
			
			// otherwise, create default one
			if (licensingFrontend == null) {
				licensingFrontend = new HandlerProvider();
			}
		}
		return licensingFrontend;
	}
	
	/**
	 * Returns null when the lookup finds nothing, and the field then stays null, so every later
	 * call repeats the lookup. The next four getters behave the same way.
	 */
	public StatusLogger.Handler getErrorManagerFrontend() {
		if (errorManagerFrontend == null) {
			// obtain from extension point
			errorManagerFrontend = ExtensionLoader.getExtension(ERROR_MANAGER_FRONTEND_POINT, StatusLogger.Handler.class);
		}
		return errorManagerFrontend;
	}
	
	public CloseResourceHandler.Frontend getCloseResourceFrontend() {
		if (closeResourceFrontend == null) {
			// obtain from extension point
			closeResourceFrontend = ExtensionLoader.getExtension(CLOSE_RESOURCE_FRONTEND_POINT, CloseResourceHandler.Frontend.class);
		}
		return closeResourceFrontend;
	}
	
	public UpdateChecker.UpdateListener getUpdateNotificationFrontend() {
		if (updateNotificationFrontend == null) {
			// obtain from extension point
			updateNotificationFrontend = ExtensionLoader.getExtension(UPDATE_NOTIFICATION_FRONTEND_POINT, UpdateChecker.UpdateListener.class);
		}
		return updateNotificationFrontend;
	}
	
	public SynchronizationDelegate.Frontend getSynchronizationDelegateFrontend() {
		if (synchronizationDelegateFrontend == null) {
			// obtain from extension point
			synchronizationDelegateFrontend = ExtensionLoader.getExtension(SYNCHRONIZATION_DELEGATE_FRONTEND_POINT, SynchronizationDelegate.Frontend.class);
		}
		return synchronizationDelegateFrontend;
	}
	
	
	public OperationContext.ManagerFrontend getOperationManagerFrontend() {
		if (operationManagerFrontend == null) {
			// obtain from extension point
			operationManagerFrontend = ExtensionLoader.getExtension(OPERATION_MANAGER_FRONTEND_POINT, OperationContext.ManagerFrontend.class);
		}
		return operationManagerFrontend;
	}
	
	public void initializeResourceSets(ResourceSet set) {
		// Calls every registered initializer on the same set, in the order ExtensionLoader returns
		// them; with none registered the set is untouched.
		for (ModelUtils.ResourceSetInitializer initializer : ExtensionLoader.getExtensions2(RESOURCE_SET_INITIALIZER_POINT, ModelUtils.ResourceSetInitializer.class)) {
			initializer.initializeResourceSet(set);
		}
	}
	
	/**
	 * Passes the editing domain to all registered initializers.
	 */
	public void initializeEditingDomains(UmlEditingDomain domain) {
		// All initializers receive the same domain object, so each one sees changes made by the
		// earlier ones.
		for (EditingDomains.Initializer initializer : ExtensionLoader.getExtensions2(EDITING_DOMAIN_INITIALIZER_POINT, EditingDomains.Initializer.class)) {
			initializer.initializeDomain(domain);
		}
	}
	
	/**
	 * Collect the adapter factories registered at the extension point.
	 */
	public void collectAdapterFactories(List<AdapterFactory> quadruple) {
		// Appends without clearing, so existing entries stay and repeated calls add the same
		// factories again.
		for (AdapterFactory factory : ExtensionLoader.getExtensions2(UML_ADAPTER_FACTORY_POINT, AdapterFactory.class)) {
			quadruple.add(factory);
		}
	}
	
	/**
	 * Takes the registered extension if there is one, otherwise a new default OwnedLock.Sync, and
	 * caches that choice, so it never returns null.
	 */
	public OwnedLock.Sync getLockHandler() {	
		if (lockHandler == null) {
			OwnedLock.Sync handler = ExtensionLoader
					.getExtension(LOCK_HANDLER_POINT, OwnedLock.Sync.class);
			lockHandler = (handler != null) ? handler : new OwnedLock.Sync();
		}
		return lockHandler;
	}
	
	public Version getBundleVersion() {
		final Bundle bundle = getBundle();
		// Null when no bundle is attached, otherwise that bundle's OSGi version.
		return bundle == null ? null : bundle.getVersion();
	}
}
