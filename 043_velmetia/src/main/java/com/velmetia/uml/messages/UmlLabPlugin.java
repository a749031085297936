/*
 * Acts as the bundle activator and process-wide access point for the modelling services. start
 * records the singleton, detects the platform release and launches an analytics heartbeat that
 * reschedules itself, while stop cancels jobs and clears cached state. Most services, such as the
 * model manager, undo context, marker and license objects and the contributed frontends, are
 * created lazily on first request and cached in fields. Several of them are obtained from
 * extension points through ExtensionLoader. Static helpers such as resolve and shouldTrace go
 * through the singleton, so they depend on start having run. Trace option lookups are cached in a
 * shared map that a debug options listener clears.
 */
package com.velmetia.uml.messages;

import com.velmetia.features.FeatureAccessModule;
import com.velmetia.obf.umllab.UmlLabHeartbeatEvent;
import com.velmetia.editing.CompositeUndoContext;
import com.velmetia.editing.EditingDomainFactory.DomainCallback;
import com.velmetia.editing.ResourceSetUndoContext;
import com.velmetia.editing.ResourceWatcher.ReloadFilter;
import com.velmetia.editing.TracingEditingDomain;
import com.velmetia.editing.TransactionUtils;
import com.velmetia.logging.UmlLabLogger.MessageHandler;
import com.velmetia.obf.callback.HandlerProvider;
import com.velmetia.licensing.LicenseManager;
import com.velmetia.umllab.operation.OperationExecutor.OperationRunner;
import com.velmetia.umllab.managers.impl.ResourceCloser.CloseHandler;
import com.velmetia.obf.updatecheck.UpdateChecker;
import com.velmetia.obf.updatecheck.UpdateChecker.UpdateListener;
import com.velmetia.emf.util.BundleJob;
import com.velmetia.emf.util.ExtensionLoader;
import com.velmetia.emf.util.OwnedLock.LockStrategy;
import com.velmetia.emf.util.ProblemMarkerManager;
import com.velmetia.emf.util.UmlLabUtil.ResourceSetConfigurer;
import com.velmetia.umllab.features.api.UmlLabFeaturesConfigurationApi;
import com.velmetia.umllab.managers.ManagersFactory;
import com.velmetia.umllab.managers.ModelManager;
import com.velmetia.umllab.managers.ModelSet;

import de.ixveza.platform.analytics.PlatformAnalytics;
import de.ixveza.platform.analytics.eclipse.EclipseAnalyticsPlugin;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.ObjectUndoContext;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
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

/**
 * The UML Lab plug-in.
 */
@SuppressWarnings("restriction")
public class UmlLabPlugin extends Plugin {

	/**
	 * Set only by start when it receives a non-null context. It stays null if detection fails or
	 * the runtime is not 3.6 through 3.9.
	 */
	private static EclipseVersion platformVersion;

	public enum EclipseVersion {
				HELIOS,
				INDIGO,
				JUNO,
				KEPLER
	}

	/**
	 * Callers must handle null, which covers a start without a context, a detection error and any
	 * release outside the enum.
	 */
	public static EclipseVersion getPlatformVersion() {
		return platformVersion;
	}

	/**
	 * Plug-in and feature share the same identifier string.
	 */
	public static final String PLUGIN_ID = "com.velmetia.umllab"; //$NON-NLS-1$

	public static final String FEATURE_ID = "com.velmetia.umllab"; //$NON-NLS-1$

	public static final String DONT_SHOW_ID = "com.velmetia.umllab.dontshow";

	/** Marker creators extension point. */
	public static final String MARKER_CREATORS_ID = "com.velmetia.umllab.markerCreators"; //$NON-NLS-1$

	/** Operation factories extension point. */
	public static final String OPERATION_FACTORIES_ID = "com.velmetia.umllab.operationFactories"; //$NON-NLS-1$

	/** Profile provider extension point. */
	public static final String PROFILE_PROVIDER_ID = "com.velmetia.umllab.profileProvider"; //$NON-NLS-1$

	/** Reporting connector extension point. */
	public static final String REPORTING_CONNECTOR_ID = "com.velmetia.umllab.reportingConnector"; //$NON-NLS-1$

	/** Licensing frontend extension point. */
	private static final String LICENSING_FRONTEND_ID = "com.velmetia.umllab.licensingFrontendProvider"; //$NON-NLS-1$

	/** Error manager frontend extension point. */
	private static final String ERROR_MANAGER_FRONTEND_ID = "com.velmetia.umllab.errorManagerFrontend"; //$NON-NLS-1$

	/** Resource close handler frontend extension point. */
	private static final String CLOSE_RESOURCE_FRONTEND_ID = "com.velmetia.umllab.closeResourceFrontend"; //$NON-NLS-1$

	/** Update notification frontend extension point. */
	private static final String UPDATE_NOTIFICATION_FRONTEND_ID = "com.velmetia.umllab.updateNotificationFrontend"; //$NON-NLS-1$

	/** Synchronization delegate frontend extension point. */
	private static final String SYNCHRONIZATION_DELEGATE_FRONTEND_ID = "com.velmetia.umllab.synchronizationDelegateFrontend"; //$NON-NLS-1$

	/** Operation manager frontend extension point. */
	private static final String OPERATION_MANAGER_FRONTEND_ID = "com.velmetia.umllab.operationManagerFrontend"; //$NON-NLS-1$

	/** Resource set initialization extension point. */
	private static final String RESOURCE_SET_INITIALIZER_ID = "com.velmetia.umllab.resourceSetInitializer"; //$NON-NLS-1$

	/** Editing domain initialization extension point. */
	private static final String EDITING_DOMAIN_INITIALIZER_ID = "com.velmetia.umllab.editingDomainInitializer"; //$NON-NLS-1$

	/** UML adapter factory extension point. */
	private static final String UML_ADAPTER_FACTORY_ID = "com.velmetia.umllab.umlAdapterFactory"; //$NON-NLS-1$

	/** Lock handler extension point. */
	private static final String LOCK_HANDLER_ID = "com.velmetia.umllab.lockHandler"; //$NON-NLS-1$

	/** Non interactive mode property. */
	public static final String NONINTERACTIVE_ID = "com.velmetia.umllab.noninteractive"; //$NON-NLS-1$

	/** Development mode switch. */
	public static final String DEVMODE_ID = "com.velmetia.umllab.devmode";

	/** The perspective id. */
	public static final String PERSPECTIVE_ID = "com.velmetia.umllab.perspective";

	/** Branding product id */
	public static final String BRANDING_PRODUCT_ID = "com.velmetia.umllab.branding.product";

	/** Heartbeat interval. */
	private static final long heartbeatInterval = TimeUnit.HOURS.toMillis(2);

	/** Singleton instance. */
	private static UmlLabPlugin instance;

	/**
	 * A null context is tolerated: it skips super.start, the debug listener and version detection,
	 * but still schedules the heartbeat and publishes the instance. The instance is assigned last,
	 * so getInstance returns null until the rest of start has finished.
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		if (context != null) {
			super.start(context);

			// register debug trace option change event handler
			Hashtable<String, String> props = new Hashtable<String, String>(4);
			// This property restricts listener callbacks to trace options belonging to this
			// plug-in's symbolic name.
			props.put(DebugOptions.LISTENER_SYMBOLICNAME, PLUGIN_ID);
			context.registerService(DebugOptionsListener.class.getName(), new DebugOptionsListener() {
				@Override
				public void optionsChanged(DebugOptions options) {
					// Cached option values become stale when options change, so the whole cache is
					// dropped and shouldTrace(String) re-reads from Platform on the next call.
					traceOptionCache.clear();
				}
			}, props);

			// detect Eclipse platform version
			platformVersion = detectVersion(context);

		}

		// start usage heartbeat
		scheduleHeartbeat();

		instance = this;
	}

	/**
	 * The field is kept so stop can cancel the job. Without it the job would keep rescheduling
	 * after shutdown.
	 */
	private Job heartbeatJob;

	/**
	 * Each run reports one heartbeat event and then, in finally, schedules the next run
	 * heartbeatInterval later, which is 2 hours or 7,200,000 ms. Because every Throwable is
	 * swallowed and the reschedule sits in finally, a failing report does not end the loop. The
	 * job always returns OK.
	 */
	private void scheduleHeartbeat() {
		heartbeatJob = new Job("UML Lab heartbeat") { //$NON-NLS-1$
					@Override
					protected IStatus run(IProgressMonitor monitor) {
						try {
							PlatformAnalytics analytics = getAnalytics2();
							if (analytics != null) {
								analytics.reportUsage(new UmlLabHeartbeatEvent());
							}
						} catch (Throwable e) {
							// Ignore exceptions
						} finally {
							// When stop cancels the job during a run, the monitor is canceled, so
							// the job does not schedule itself again.
							if (!monitor.isCanceled()) {
								schedule(heartbeatInterval);
							}
						}
						return Status.OK_STATUS;
					}
		};
		// Run quietly as system job
		heartbeatJob.setSystem(true);
		// A system job with no user flag and DECORATE priority stays out of progress views and
		// yields to most other work.
		heartbeatJob.setUser(false);
		heartbeatJob.setPriority(Job.DECORATE);
		// Start heartbeat job.
		heartbeatJob.schedule();
	}

	/**
	 * Maps the highest installed core runtime bundle's version to a release, for example 3.8.2
	 * becomes JUNO. Any major version other than 3, such as 4.x, leaves the result null.
	 * Exceptions are logged as warnings and also produce null.
	 */
	private EclipseVersion detectVersion(BundleContext context) {
		EclipseVersion result = null;

		try {
			Bundle bundle = findCoreRuntimeBundle(context);

			if (bundle != null) {
				Version version = bundle.getVersion();
				if (version.getMajor() == 3) {
					switch (version.getMinor()) {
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
					default:
						result = null;
					}
				}
			}
		} catch (Exception e) {
			getLog().log(
					new Status(IStatus.WARNING, PLUGIN_ID, "Error checking platform version", //$NON-NLS-1$
							e));
		}

		return result;
	}

	/**
	 * If several bundles share the symbolic name, the one with the greatest Version wins. It
	 * returns null when none is installed.
	 */
	private Bundle findCoreRuntimeBundle(BundleContext context) {
		Bundle result = null;

		for (Bundle b : context.getBundles()) {
			if ("org.eclipse.core.runtime".equals(b.getSymbolicName()) && ((result == null) || (result.getVersion() //$NON-NLS-1$
					.compareTo(b.getVersion()) < 0))) {
				result = b;
			}
		}

		return result;
	}

	/**
	 * Resets the lazily created fields listed below so that a later start builds them again.
	 * Fields not cleared here, such as registry, sharedState, lockHandler,
	 * operationManagerFrontend and modelsInitialized, keep their values.
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		BundleJob.cancelJobs(this);

		// dispose the instance
		if (instance == this) {
			instance = null;
		}

		profilesLoaded = false;
		managers = null;
		undoContext = null;

		licensingFrontend = null;
		errorManagerFrontend = null;
		closeResourceFrontend = null;
		updateNotificationFrontend = null;
		synchronizationDelegateFrontend = null;
		analytics = null;
		// Canceling marks the job's monitor as canceled, so the finally block in run skips
		// rescheduling.
		if (heartbeatJob != null) {
			heartbeatJob.cancel();
			heartbeatJob = null;
		}

		// perform shutdown
		if (context != null) {
			super.stop(context);
		}
	}

	/**
	 * Returns the singleton instance of the plug-in.
	 * 
	 * @return the singleton instance.
	 */
	public static UmlLabPlugin getInstance() {
		return instance;
	}

	private PlatformAnalytics analytics;

	/**
	 * Return analytics singleton instance
	 */
	public PlatformAnalytics getAnalytics2() {
		// Created lazily on first call. The analytics library's java.util.logging output is
		// switched off before it starts. Any Throwable, including a missing analytics bundle, is
		// swallowed, so callers must handle null. The field is assigned before start() runs, so if
		// start throws, later calls still return that instance without retrying.
		try {
			if (analytics == null) {
				Logger.getLogger("de.ixveza.platform.analytics").setLevel(Level.OFF);
				analytics = EclipseAnalyticsPlugin.getInstance().getAnalytics();
				analytics.start();
			}
		} catch (Throwable ignore) {
			// do nothing
		}
		return analytics;
	}

	/**
	 * Checks if the OS is supported.
	 * 
	 * @return true on MacOSX or Linux, false otherwise.
	 */
	public static boolean isSupportedOs() {
		// The match is exact and ignores case: "Linux" and "mac os x" pass, while any Windows name
		// fails. If os.name is unset, both equalsIgnoreCase calls receive null and return false.
		String os = System.getProperty("os.name"); //$NON-NLS-1$

		if ("Mac OS X".equalsIgnoreCase(os) || "Linux".equalsIgnoreCase(os)) { //$NON-NLS-1$ //$NON-NLS-2$
			return true;
		}
		return false;
	}

	/**
	 * Checks if development mode is enabled.
	 * 
	 * @return true on development mode enabled, false otherwise.
	 */
	public static boolean isDevMode() {
		// This is true only when the system property is set to "true", ignoring case, for example
		// -Dcom.velmetia.umllab.devmode=true.
		return Boolean.getBoolean(DEVMODE_ID);
	}

	/**
	 * Resolves an EObject through the model manager.
	 * 
	 * @param element
	 *            The EObject to resolve.
	 * @return The resolved element.
	 */
	public static <E extends EObject> E resolve(E element) {
		// Needs a started plug-in, because getInstance returns null before start and after stop,
		// and the call then throws NullPointerException.
		return getInstance().getManagers().resolve(element);
	}

	/**
	 * Gives access to the feature access module, to check if a feature is available.
	 */
	public synchronized FeatureAccessModule getFeatureAccessModule() {
		return UmlLabFeaturesConfigurationApi.INSTANCE.getFeatureAccessModule();
	}

	/**
	 * Remove whitespaces and convert '::' to '.' to normalize qualified names.
	 */
	public static String normalizeQualifiedName(String qualifiedName) {
		// Both arguments are literal-safe regexes. For example, "a :: b::C" loses its spaces to
		// become "a::b::C" and then becomes "a.b.C". A null argument throws NullPointerException.
		return qualifiedName.replaceAll(" ", "") //$NON-NLS-1$ //$NON-NLS-2$
				.replaceAll("::", "."); //$NON-NLS-1$ //$NON-NLS-2$
	}

	// Services & models management
	// ----------------------------------------------------------------------------------------------------

	private ModelManager managers;

	/**
	 * Synchronized so concurrent first callers share one ModelManager instead of each creating
	 * one.
	 */
	protected synchronized ModelManager getManagers() {
		if (managers == null) {
			managers = ManagersFactory.eINSTANCE.createModelManager();
		}
		return managers;
	}

	public ModelSet getManagerService() {
		return getManagers();
	}

	private boolean profilesLoaded;

	/**
	 * The flag is set before anything else, so profiles are attempted only once per start. This
	 * holds even when the registry is missing or a profile fails to load. Every configuration
	 * element of every profile provider extension is loaded by its "uri" attribute.
	 */
	public void loadProfiles(IProgressMonitor monitor) {
		if (profilesLoaded) {
			return;
		}
		profilesLoaded = true;

		IExtensionRegistry reg = Platform.getExtensionRegistry();
		if (reg == null) {
			// no extension registry available
			return;
		}

		// load all requested profiles
		IExtensionPoint ext = reg.getExtensionPoint(PROFILE_PROVIDER_ID);
		for (IExtension e : ext.getExtensions()) {
			for (IConfigurationElement ce : e.getConfigurationElements()) {
				loadProfile(ce.getAttribute("uri"), monitor); //$NON-NLS-1$
			}
		}
	}

	/**
	 * A package already known to the manager is reused; otherwise it is loaded. Any failure,
	 * including a ClassCastException when the package is not a Profile, is rethrown as a
	 * RuntimeException whose message is formatted with the URI.
	 */
	public Profile loadProfile(String profileUri, IProgressMonitor monitor) {
		try {
			ModelManager jlabs = getManagers();
			org.eclipse.uml2.uml.Package profile = jlabs.getModel(profileUri);
			if (profile == null) {
				profile = jlabs.loadPackage(profileUri, monitor);
			}
			return (Profile) profile;
		} catch (Exception e) {
			throw new RuntimeException(String.format(UmlLabMessages.UMLLabPlugin_0, profileUri), e);
		}
	}

	// Undo management
	// ----------------------------------------------------------------------------------------------------

	private IUndoContext undoContext;

	/**
	 * Built once and cached until stop. The composite matches undo operations registered against
	 * the model manager, against the workspace command stack's default context, or against the
	 * editing domain's resource set. The cast requires the domain's command stack to be an
	 * IWorkspaceCommandStack.
	 */
	public IUndoContext getUndoContext() {
		if (undoContext == null) {
			CompositeUndoContext composite = new CompositeUndoContext();

			// undo context of the manager's models
			composite.addChild(new ObjectUndoContext(getManagerService()));

			// also match undo contexts of the transactional editing domain
			InternalTransactionalEditingDomain domain = TransactionUtils.getEditingDomain();
			composite.addChild(((IWorkspaceCommandStack) domain.getCommandStack()).getDefaultUndoContext());
			composite.addChild(new ResourceSetUndoContext(domain.getResourceSet()));

			undoContext = composite;
		}

		return undoContext;
	}

	// Tracing/debugging functionality
	// ----------------------------------------------------------------------------------------------------

	private static final Map<String, Boolean> traceOptionCache = new ConcurrentHashMap<String, Boolean>();

	/**
	 * Tracing needs both a started instance and the plug-in's debugging flag.
	 */
	protected static boolean shouldTrace() {
		if ((instance != null) && instance.isDebugging()) {
			return true;
		}
		return false;
	}

	/**
	 * An unset option makes Platform.getDebugOption return null, and Boolean.valueOf(null) yields
	 * false, which is then cached. Example: the option set to "true" caches TRUE and later calls
	 * skip the platform lookup until the listener clears the cache.
	 */
	public static boolean shouldTrace(String option) {
		if (shouldTrace()) {
			Boolean result = traceOptionCache.get(option);
			if (result == null) {
				result = Boolean.valueOf(Platform.getDebugOption(option));
				traceOptionCache.put(option, result);
			}
			return result;
		}

		return false;
	}

	// Utility methods
	// ----------------------------------------------------------------------------------------------------

	private ProblemMarkerManager registry;

	/**
	 * Lazily created without synchronization, so concurrent first calls may each construct one.
	 */
	public ProblemMarkerManager getRegistry() {
		if (registry == null) {
			registry = new ProblemMarkerManager();
		}

		return registry;
	}

	private LicenseManager sharedState;

	public LicenseManager getSharedState() {
		if (sharedState == null) {
			sharedState = new LicenseManager();
		}
		return sharedState;
	}

	private boolean modelsInitialized;

	/**
	 * A one-shot guard: only the first call after start runs the update check.
	 */
	public void initModels() {
		if (modelsInitialized) {
			return;
		}
		modelsInitialized = true;

		UpdateChecker checker = new UpdateChecker();
		checker.checkForUpdates();
	}

	/**
	 * Falls back to the plain ID when no bundle is attached, for example when the instance is used
	 * outside OSGi.
	 */
	@Override
	public String toString() {
		if (getBundle() == null) {
			return PLUGIN_ID;
		}
		return super.toString();
	}

	private HandlerProvider licensingFrontend;

	/**
	 * Falls back to a default HandlerProvider when no extension is contributed, so this never
	 * returns null.
	 */
	public HandlerProvider getLicensingFrontend() {
		if (licensingFrontend == null) {
			licensingFrontend = ExtensionLoader.loadExtension(LICENSING_FRONTEND_ID, HandlerProvider.class);
			if (licensingFrontend == null) {
				licensingFrontend = new HandlerProvider();
			}
		}

		return licensingFrontend;
	}

	private MessageHandler errorManagerFrontend;

	/**
	 * Unlike the licensing and lock getters, this and the other frontend getters below have no
	 * default. They return null when no extension is contributed and query the extension point
	 * again on each such call.
	 */
	public MessageHandler getErrorManagerFrontend() {
		if (errorManagerFrontend == null) {
			errorManagerFrontend = ExtensionLoader.loadExtension(ERROR_MANAGER_FRONTEND_ID, MessageHandler.class);
		}

		return errorManagerFrontend;
	}

	private CloseHandler closeResourceFrontend;

	public CloseHandler getCloseResourceFrontend() {
		if (closeResourceFrontend == null) {
			closeResourceFrontend = ExtensionLoader.loadExtension(CLOSE_RESOURCE_FRONTEND_ID, CloseHandler.class);
		}

		return closeResourceFrontend;
	}

	private UpdateListener updateNotificationFrontend;

	public UpdateListener getUpdateNotificationFrontend() {
		if (updateNotificationFrontend == null) {
			updateNotificationFrontend = ExtensionLoader.loadExtension(UPDATE_NOTIFICATION_FRONTEND_ID,
					UpdateListener.class);
		}

		return updateNotificationFrontend;
	}

	private ReloadFilter synchronizationDelegateFrontend;

	public ReloadFilter getSynchronizationDelegateFrontend() {
		if (synchronizationDelegateFrontend == null) {
			synchronizationDelegateFrontend = ExtensionLoader.loadExtension(SYNCHRONIZATION_DELEGATE_FRONTEND_ID,
					ReloadFilter.class);
		}

		return synchronizationDelegateFrontend;
	}

	private OperationRunner operationManagerFrontend;

	public OperationRunner getOperationManagerFrontend() {
		if (operationManagerFrontend == null) {
			operationManagerFrontend = ExtensionLoader.loadExtension(OPERATION_MANAGER_FRONTEND_ID,
					OperationRunner.class);
		}

		return operationManagerFrontend;
	}

	/**
	 * Every contributed configurer is applied to the given resource set, in the order
	 * ExtensionLoader lists them. Nothing is cached, so extensions are listed anew on each call.
	 */
	public void initializeResourceSets(ResourceSet resources) {
		List<ResourceSetConfigurer> initializers = ExtensionLoader.listExtensions(RESOURCE_SET_INITIALIZER_ID,
				ResourceSetConfigurer.class);

		for (ResourceSetConfigurer next : initializers) {
			next.initialize(resources);
		}
	}

	/**
	 * Notifies each contributed callback about a newly created editing domain.
	 */
	public void initializeEditingDomains(TracingEditingDomain domain) {
		List<DomainCallback> callbacks = ExtensionLoader.listExtensions(EDITING_DOMAIN_INITIALIZER_ID,
				DomainCallback.class);

		for (DomainCallback next : callbacks) {
			next.onDomainCreated(domain);
		}
	}

	/**
	 * Appends to the caller's list rather than replacing it, so existing entries are kept and
	 * repeated calls add duplicates.
	 */
	public void collectAdapterFactories(List<AdapterFactory> targetList) {
		for (AdapterFactory next : ExtensionLoader.listExtensions(UML_ADAPTER_FACTORY_ID, AdapterFactory.class)) {
			targetList.add(next);
		}
	}

	private LockStrategy lockHandler;

	/**
	 * Falls back to a default LockStrategy, so the method never returns null.
	 */
	public LockStrategy getLockHandler() {
		if (lockHandler == null) {
			lockHandler = ExtensionLoader.loadExtension(LOCK_HANDLER_ID, LockStrategy.class);
			if (lockHandler == null) {
				lockHandler = new LockStrategy();
			}
		}

		return lockHandler;
	}

	/**
	 * Returns null when no bundle is attached.
	 */
	public Version getVersion() {
		Bundle bundle = getBundle();
		return bundle == null ? null : bundle.getVersion();
	}

}
