package com.velmetia.umllab.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.transaction.impl.InternalTransaction;
import org.eclipse.emf.transaction.impl.InternalTransactionalEditingDomain;
import org.osgi.framework.Bundle;

import com.velmetia.editing.TransactionUtils;
import com.velmetia.editing.UndoableOperationCommand;
import com.velmetia.logging.StatusLog;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.umllab.exception.ProcessingException;
import com.velmetia.uml.messages.UmlLabPlugin;

/**
 * Creates operations from registered factories and runs them.
 */
public class OperationExecutor {

	/**
	 * Operation manager extension point ID.
	 */
	private static final String EXTENSION_POINT_ID = "com.velmetia.umllab.operationManager"; //$NON-NLS-1$

	/**
	 * UI lock tracing enabled?
	 */
	private static final boolean traceLocks = UmlLabPlugin.shouldTrace("com.velmetia.umllab/debug/traceUILocks"); //$NON-NLS-1$

	/**
	 * The singleton instance.
	 */
	private static volatile OperationExecutor instance;

	/**
	 * Gets the operation manager singleton instance.
	 * 
	 * @return the instance
	 */
	public static OperationExecutor getInstance() {
		// The volatile field is read once. Creation starts only while it is still null, and
		// createInstance checks again under the class lock.
		OperationExecutor result = instance;
		if (result == null) {
			instance = result = createInstance();
		}
		return result;
	}

	/**
	 * Gets the operation manager instance if it already exists,
	 * else <code>null</code>.
	 * 
	 * @return the instance, if any
	 */
	public synchronized static OperationExecutor peekInstance() {
		return instance;
	}

	private static OperationExecutor createInstance() {
		synchronized (OperationExecutor.class) {
			// creatingThread is non-null while createFromExtensions runs outside the lock. A call
			// back into getInstance from that same thread would wait on itself, so it fails
			// instead.
			if (creatingThread != null) {
				if (creatingThread == Thread.currentThread()) {
					throw new IllegalStateException("Recursive create attempt"); //$NON-NLS-1$
				}

				// Other threads wait until the creator clears the field. Interrupts are swallowed
				// and the wait goes on.
				while (creatingThread != null) {
					// Wait for the creating thread to finish
					try {
						OperationExecutor.class.wait();
					} catch (InterruptedException e) {
						// Ignore
					}
				}
			}

			OperationExecutor instance = OperationExecutor.instance;
			if (instance != null) {
				return instance;
			}

			// The field is set and the lock released before creation, so extension code runs
			// without holding the class monitor.
			creatingThread = Thread.currentThread();
		}

		try {
			return OperationExecutor.instance = createFromExtensions();
		} finally {
			// The field is cleared and waiters are woken even when creation throws.
			synchronized (OperationExecutor.class) {
				creatingThread = null;
				OperationExecutor.class.notifyAll();
			}
		}
	}

	/**
	 * This field is guarded by the class monitor.
	 */
	private static Thread creatingThread = null;

	/**
	 * Only the first configuration element whose class attribute instantiates is used; a failing
	 * element is logged and the next one is tried. Each extension with at least one element counts
	 * once for the duplicate check. With no registry, or no element that works, the default
	 * executor is built.
	 */
	private static OperationExecutor createFromExtensions() {
		OperationExecutor result = null;
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		if (registry != null) {
			IExtensionPoint point = registry.getExtensionPoint(EXTENSION_POINT_ID);
			List<IExtension> duplicateExtensions = new ArrayList<IExtension>();
			for (IExtension extension : point.getExtensions()) {
				boolean first = true;
				for (IConfigurationElement element : extension.getConfigurationElements()) {
					if (first) {
						duplicateExtensions.add(extension);
					}

					if (result == null) {
						try {
							result = (OperationExecutor) element.createExecutableExtension("class"); //$NON-NLS-1$
						} catch (CoreException e) {
							UmlLabLogger.getInstance().log(e.getLocalizedMessage(), e);
						}
					}

					first = false;
				}
			}

			// More than one contributing extension only causes a warning; the instance already
			// chosen stays in use.
			if (duplicateExtensions.size() > 1) {
				MultiStatus status = new MultiStatus(
					"com.velmetia.umllab", Status.OK, //$NON-NLS-1$
					"Multiple extenders for operationManager extension point, only the first is used", //$NON-NLS-1$
					null);
				// Use only the first
				IExtension used = duplicateExtensions.get(0);
				status.add(new Status(
					IStatus.INFO, "com.velmetia.umllab", //$NON-NLS-1$
					"Used extension " + used.getUniqueIdentifier(), null)); //$NON-NLS-1$
				for (IExtension duplicate : duplicateExtensions) {
					if (duplicate != used) {
						status.add(new Status(
							IStatus.WARNING, "com.velmetia.umllab", //$NON-NLS-1$
							"Ignored extension " + duplicate.getUniqueIdentifier(), null)); //$NON-NLS-1$
					}
				}

				UmlLabLogger.getInstance().logWarning(status.getMessage(), new CoreException(status));
			}
		}

		if (result == null) {
			// Create the default instance
			result = new OperationExecutor();
		}

		return result;
	}

	private OperationExecutor() {
		// This is called before any factory is registered; its return value is not kept.
		UmlLabPlugin.getInstance().getManagerService();

		registerFactories();
	}

	private void registerFactories() {
        if (Platform.getExtensionRegistry() == null) {
            UmlLabLogger.getInstance().log(
                "UML Lab Operation Factories could not be created: The platform's extension registry is not available.", //$NON-NLS-1$
                new NullPointerException());
            return;
        }

        IExtensionPoint point = Platform.getExtensionRegistry().getExtensionPoint("com.velmetia.umllab.operationFactories"); //$NON-NLS-1$
        if (point == null) {
            UmlLabLogger.getInstance().log(
                "UML Lab Operation Factories could not be created: Failed to obtain Extension Point \"com.velmetia.umllab.operationFactories\"", //$NON-NLS-1$
                new NullPointerException());
            return;
        }
        
        // Each element is registered on its own. A failure is logged with the factory, the
        // parameter class and the contributing bundle, and the loop goes on.
        for (IExtension extension : point.getExtensions()) {
            for (IConfigurationElement element : extension.getConfigurationElements()) {
                try {
                    // Only the name is recorded here; no class is loaded until the factory is
                    // first needed.
                    registerFactory(element.getAttribute("ParameterClass"), element); //$NON-NLS-1$
                } catch (Exception e) {
                    UmlLabLogger.getInstance().log(
                        "Error registering Operation Factory \"" + element.getAttribute("Factory") + "\" " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            + "for parameter class \"" + element.getAttribute("ParameterClass") //$NON-NLS-1$ //$NON-NLS-2$
                            + "\" from extending bundle \"" + extension.getContributor().getName() + "\".", //$NON-NLS-1$ //$NON-NLS-2$
                        e);
                }
            }
        }
    }

	private FactoryEntry registerFactory(String parameterClassName, final IConfigurationElement element) {
		// Elements naming the same parameter class collect in one LazyFactory. If a FactoryChain
		// from addFactory already holds that name, createLazyFactory throws and registerFactories
		// logs the element.
		final LazyFactory result = getOrCreateLazyFactory(parameterClassName);
		result.configurationElements.add(element);
		return result;
	}

	/**
	 * Registers a <code>factory</code> for creating operations for the specified parameter
	 * <code>type</code> (as well as its subclasses). 
	 * Each call adds a factory to a {@link FactoryChain}.
	 * 
	 * @param type
	 *            the type of operation parameter
	 * @param factory
	 *            the operation factory to add to the chain
	 * 
	 * @return the factory chain
	 */
	@SuppressWarnings("unchecked")
	public <O extends UmlCommand<P>, P extends UmlCommand.UmlCommandArguments> FactoryChain<O, P> addFactory(
			Class<P> type, UmlCommand.UmlCommandFactory<O, P> factory) {
		// The lookup walks superclasses, so a factory for a subtype of an already registered type
		// joins the supertype's chain, and that chain is returned. A lazy entry found here is
		// loaded first.
		FactoryChain<O, P> result = getOrCreateFactory(type);
		result.factories.add(factory);
		return result;
	}

	/**
	 * There is one stack per thread, so nesting on one thread never changes currentOperation on
	 * another.
	 */
	private ThreadLocal<Stack<UmlCommand<?>>> operationStacks = 
		new ThreadLocal<Stack<UmlCommand<?>>>() {

		protected Stack<UmlCommand<?>> newStack() {
			return new Stack<UmlCommand<?>>();
		}

		@Override
		protected Stack<UmlCommand<?>> initialValue() {
			return newStack();
		}
	};
	
	/**
	 * Notifies me that an operation is starting.  I record it as the active operation.
	 * 
	 * @param operation the operation that is starting
	 */
	void beginOperation(UmlCommand<?> operation) {
		pushOperation(operation);
	}

	/**
	 * Pushes an operation on my internal stack of being-executed operations in
	 * order to manage the operation nesting.
	 * 
	 * @param operation
	 *            the operation to register
	 */
	private synchronized void pushOperation(UmlCommand<?> operation) {
		operationStacks.get().push(operation);
	}

	/**
	 * Notifies me that an operation is ending.  I unrecord it.
	 * 
	 * @param operation the operation that is ending
	 * @param status its completion status
	 */
	void endOperation(UmlCommand<?> operation, IStatus status) {
		popOperation(operation);
	}

	/**
	 * Pops an operation from my internal stack of being-executed operations to
	 * reflect the operation nesting.
	 * 
	 * @param operation
	 *            the operation to de-register
	 */
	private synchronized void popOperation(UmlCommand<?> operation) {
		// Operations must end in reverse order of beginning, on the same thread. A mismatch throws
		// and leaves the stack unchanged; ending on an empty stack throws EmptyStackException.
		if (operationStacks.get().peek() != operation) {
			throw new IllegalStateException("Operation stack invalid!"); //$NON-NLS-1$
		}

		operationStacks.get().pop();
	}

	/**
	 * Obtains the operation that is currently executing in my context.
	 * 
	 * @return the current operation; <code>null</code> if no operation is currently
	 *         executing
	 */
	public UmlCommand<?> currentOperation() {
		return operationStacks.get().isEmpty()
			? null
			: operationStacks.get().peek();
	}

	/**
	 * The map is keyed by the binary class name of the parameter type. It holds a LazyFactory for
	 * extension contributions and a FactoryChain for addFactory calls, never both for one name.
	 */
	private final Map<String, FactoryEntry> factoriesByType = new LinkedHashMap<String, FactoryEntry>();

	interface FactoryEntry {
		boolean accepts(Class<? extends UmlCommand.UmlCommandArguments> parameterClass);

		FactoryChain<?, ?> getFactory();
	}

	final class LazyFactory implements FactoryEntry {
		public final List<IConfigurationElement> configurationElements = new java.util.LinkedList<IConfigurationElement>();

		private final String parameterClassName;

		private FactoryChain<?, ?> factory;

		LazyFactory(String parameterClassName) {
			super();

			this.parameterClassName = parameterClassName;
		}

		@Override
		public FactoryChain<?, ?> getFactory() {
			loadFactory();

			return factory;
		}

		@Override
		public boolean accepts(Class<? extends UmlCommand.UmlCommandArguments> parameterClass) {
			boolean result = false;

			if (factory != null) {
				// Short-circuit
				result = factory.accepts(parameterClass);
			} else {
				// The factory is not loaded yet
				Class<?> type = parameterClass;
				// This walks the names of parameterClass and its superclasses, stopping before
				// UmlCommandArguments itself, so no class is loaded until a name matches. Example:
				// for C extends B extends UmlCommandArguments, with a LazyFactory named for B, C
				// is checked first, then B matches and the factory loads.
				do {
					if (parameterClassName.equals(type.getName())) {
						loadFactory();

						// If loading failed, the answer is false and factory stays null, so the
						// next call tries the load again.
						result = (factory != null) ? factory.accepts(parameterClass) : false;
						break;
					}

					// Search up the super-classes
					type = type.getSuperclass();
				} while (type != null && type != UmlCommand.UmlCommandArguments.class);
			}

			return result;
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		private synchronized void loadFactory() {
			if (factory != null) {
				// Another thread got here first
				return;
			}

			// The parameter class is loaded through the bundle of the first contributing element.
			// It must be visible from that bundle even when other bundles contribute factories for
			// the same name.
			Bundle bundle = Platform.getBundle(configurationElements.get(0).getContributor().getName());

			try {
				Class<? extends UmlCommand.UmlCommandArguments> parameterClass = bundle
					.loadClass(parameterClassName).asSubclass(UmlCommand.UmlCommandArguments.class);

				factory = createFactory(parameterClass);
				List chain = factory.factories;
				Map<String, UmlCommand.UmlCommandFactory<?, ?>> factories = new HashMap<String, UmlCommand.UmlCommandFactory<?, ?>>();
				List<String> overrides = new java.util.ArrayList<String>();

				for (IConfigurationElement element : configurationElements) {
					UmlCommand.UmlCommandFactory<?, ?> next = createOperationFactory(element);

					if (next != null) {
						String overriddenFactoryName = element.getAttribute("overrides"); //$NON-NLS-1$
						if (overriddenFactoryName != null) {
							overrides.add(overriddenFactoryName);
						}

						factories.put(next.getClass().getName(), next);
						chain.add(next);
					}
				}

				// Remove all of the overridden factories
				for (String nextOverriddenFactoryName : overrides) {
					// Overrides are removed only after every element has been created, so an
					// override works whichever element comes first. A name with no factory in this
					// group maps to null, and since nulls never enter the chain, nothing is
					// removed. If two factories share a class name, the map keeps the last one, so
					// only that one is removed.
					chain.remove(factories.get(nextOverriddenFactoryName));
				}

				// The elements are cleared only after a successful load. When the class is not
				// found, factory stays null and the elements are kept, so the next getFactory or
				// matching accepts call tries the load again.
				configurationElements.clear();
			} catch (ClassNotFoundException e) {
				UmlLabLogger.getInstance().log("Error loading Operation Parameter class %s from declaring bundle %s.", e, //$NON-NLS-1$
					parameterClassName, bundle.getSymbolicName());
			}
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		FactoryChain createFactory(Class<? extends UmlCommand.UmlCommandArguments> parameterClass) {
			FactoryChain result;
			FactoryEntry existing = factoriesByType.get(parameterClass.getName());
			// A different entry under the same name is reused only when it accepts the class;
			// otherwise this group gets a fresh chain.
			if ((existing != null) && (existing != this) && existing.accepts(parameterClass)) {
				result = existing.getFactory();
			} else {
				result = new FactoryChain(parameterClass);
			}

			return result;
		}

		private UmlCommand.UmlCommandFactory<?, ?> createOperationFactory(final IConfigurationElement element) {
			try {
				return (UmlCommand.UmlCommandFactory<?, ?>) element.createExecutableExtension("Factory"); //$NON-NLS-1$
			} catch (CoreException e) {
				UmlLabLogger.getInstance()
					.log("Error creating Operation Factory \"%s\" for parameter class \"%s\" from extending bundle \"%s\".", //$NON-NLS-1$
						e, element.getAttribute("Factory"), element.getAttribute("ParameterClass"), //$NON-NLS-1$ //$NON-NLS-2$
						element.getContributor().getName());

				return null;
			}
		}
	}

	static final class FactoryChain<O extends UmlCommand<P>, P extends UmlCommand.UmlCommandArguments>
			extends UmlCommand.UmlCommandFactory<O, P> implements FactoryEntry {

		public final List<UmlCommand.UmlCommandFactory<? extends O, P>> factories = new java.util.LinkedList<UmlCommand.UmlCommandFactory<? extends O, P>>();

		private final Class<P> parameterClass;

		FactoryChain(Class<P> parameterClass) {
			super();

			this.parameterClass = parameterClass;
		}

		@Override
		public FactoryChain<O, P> getFactory() {
			return this;
		}

		public O createFor(UmlCommand.UmlCommandArguments parameters) {
			// Parameters whose class is not assignable to the chain's type give null rather than
			// failing in the cast.
			return accepts(parameters.getClass())
				? create(parameterClass.cast(parameters))
				: null;
		}

		@Override
		public O create(P parameters) {
			// The first factory in the chain that creates an operation wins
			for (UmlCommand.UmlCommandFactory<? extends O, P> next : factories) {
				// Factories are tried in registration order, after overrides have been removed. If
				// the chain is empty or every factory returns null, the result is null, so
				// createOperation moves on to a supertype.
				O operation = next.create(parameters);
				if (operation != null) {
					return operation;
				}
			}

			return null;
		}

		@Override
		public boolean accepts(Class<? extends UmlCommand.UmlCommandArguments> parameterClass) {
			return this.parameterClass.isAssignableFrom(parameterClass);
		}
	}

	/**
	 * Protocol with clients that run operations.
	 */
	public interface OperationRunner {
		IStatus execute(UmlCommand<?> operation, StatusLog statusLog, IProgressMonitor monitor)
			throws OperationException;

		<P extends UmlCommand.UmlCommandArguments> IStatus execute(P parameters, StatusLog statusLog, IProgressMonitor monitor)
			throws OperationException;
	}

	private LazyFactory getOrCreateLazyFactory(String parameterClassName) {
		FactoryEntry result = factoriesByType.get(parameterClassName);

		return (result instanceof LazyFactory)
			? (LazyFactory) result
			: createLazyFactory(parameterClassName);
	}

	private LazyFactory createLazyFactory(String parameterClassName) {
		if (factoriesByType.containsKey(parameterClassName)) {
			// Program error
			throw new IllegalArgumentException(
				"Factory already exists for parameter type " + parameterClassName); //$NON-NLS-1$
		}

		LazyFactory result = new LazyFactory(parameterClassName);
		factoriesByType.put(parameterClassName, result);

		return result;
	}

	@SuppressWarnings("rawtypes")
	private FactoryChain getOrCreateFactory(Class<? extends UmlCommand.UmlCommandArguments> parameterClass) {
		FactoryEntry chain = findFactoryChain(parameterClass);

		return (chain != null)
			? chain.getFactory()
			: createFactoryChain(parameterClass);
	}

	private FactoryEntry findFactoryChain(Class<? extends UmlCommand.UmlCommandArguments> parameterClass) {
		FactoryEntry result = null;

		// Search up the super-classes for a factory to match the parameter type
		for (Class<? extends UmlCommand.UmlCommandArguments> type = parameterClass; (result == null)
			&& (type != null) && (type != UmlCommand.UmlCommandArguments.class); type = type.getSuperclass()
				.asSubclass(UmlCommand.UmlCommandArguments.class)) {

			FactoryEntry entry = factoriesByType.get(type.getName());
			if ((entry != null) && entry.accepts(type)) {
				if (entry instanceof LazyFactory) {
					LazyFactory lazy = (LazyFactory) entry;
					// A loaded LazyFactory is replaced by its chain.
					result = (lazy.factory != null) ? lazy.factory : lazy;
				} else {
					result = entry;
				}
			}
		}

		return result;
	}

	private <O extends UmlCommand<P>, P extends UmlCommand.UmlCommandArguments> FactoryChain<O, P> createFactoryChain(
			Class<P> parameterClass) {

		String key = parameterClass.getName();
		if (factoriesByType.containsKey(key)) {
			// Program error
			throw new IllegalArgumentException(
				"Factory already exists for parameter type " + key); //$NON-NLS-1$
		}

		FactoryChain<O, P> result = new FactoryChain<O, P>(parameterClass);
		factoriesByType.put(key, result);

		return result;
	}

	/**
	 * Creates the operation for the specified parameter <code>type</code>.
	 * 
	 * @param parameters
	 *            the operation parameters
	 * 
	 * @return the operation
	 */
	@SuppressWarnings("unchecked")
	public <P extends UmlCommand.UmlCommandArguments, O extends UmlCommand<P>> O createOperation(P parameters) {
		UmlCommand<?> result = null;

		// Search up the super-classes for a factory to match the parameter type
		for (Class<? extends UmlCommand.UmlCommandArguments> type = parameters.getClass(); (result == null)
			&& (type != null) && (type != UmlCommand.UmlCommandArguments.class); type = type.getSuperclass()
				.asSubclass(UmlCommand.UmlCommandArguments.class)) {

			// The nearest registered type is tried first, and a null result moves the search to
			// the superclass. Example: for C extends B extends A, the entries for C, B and A are
			// tried in turn, and each chain receives the C instance.
			FactoryEntry entry = factoriesByType.get(type.getName());

			if ((entry != null) && entry.accepts(type)) {
				result = entry.getFactory().createFor(parameters);
			}
		}

		if (result == null) {
			// No primitive operation factory is registered for the parameter type
			throw new UnsupportedOperationException(
				"There is no factory registered for '" + parameters.getClass() + "'."); //$NON-NLS-1$ //$NON-NLS-2$
		}

		return (O) result;
	}

	/**
	 * Executes the operation for the specified parameter <code>type</code>.
	 * 
	 * @param parameters
	 *            the operation parameters
	 * 
	 * @return the operation
	 */
	@SuppressWarnings("unchecked")
	public <P extends UmlCommand.UmlCommandArguments, O extends UmlCommand<P>> O executeOperation(P parameters,
			IProgressMonitor monitor) throws OperationException {
		UmlCommand<P> operation = createOperation(parameters);
		if (operation != null) {
			// The status is dropped here. An ERROR status still reaches the caller as
			// OperationException, and a cancel returns normally.
			runOperation(operation, monitor, null);

			// Unchecked cast safe because createOperation() did it properly
			return (O) operation;
		}

		throw new UnsupportedOperationException();
	}

	/**
	 * Runs an operation on the specified <code>parameters</code>.
	 * 
	 * @param parameters
	 *            the parameters to the operation to run
	 * @param monitor
	 *            a monitor to report progress on and accept cancellation requests
	 * @param statusLog
	 *            a log in which to record status of the operation(s) performed. May
	 *            be <code>null</code>
	 * 
	 * @return the status of the execution (which may be an error of some sort that
	 *         does not result in an exception)
	 * 
	 * @throws OperationException
	 *             if an exception is thrown or an {@link IStatus#ERROR} status is
	 *             returned
	 * 
	 * @see #unwrapStatus(IStatus)
	 */
	public <P extends UmlCommand.UmlCommandArguments> IStatus runOperation(P parameters, IProgressMonitor monitor,
			StatusLog statusLog) throws OperationException {

		return runOperation(createOperation(parameters), monitor, statusLog);
	}

	/**
	 * Runs the specified <code>operation</code>.
	 * 
	 * @param operation
	 *            an operation to run
	 * @param monitor
	 *            a monitor to report progress on and accept cancellation requests
	 * @param statusLog
	 *            a log in which to record status of the operation(s) performed. May
	 *            be <code>null</code>
	 * 
	 * @return the status of the execution (which may be an error of some sort that
	 *         does not result in an exception)
	 * 
	 * @throws OperationException
	 *             if an exception is thrown or an {@link IStatus#ERROR} status is
	 *             returned
	 * 
	 * @see #unwrapStatus(IStatus)
	 */
	public IStatus runOperation(UmlCommand<?> operation, IProgressMonitor monitor, StatusLog statusLog)
			throws OperationException {

		return unwrapStatus(runOperationSafely(operation, monitor, statusLog));
	}

	/**
	 * Unwraps the status of a failed command into an exception.
	 * 
	 * @param status
	 *            a status object
	 * @return a status to return (may be the same status, or a &ldquo;cancel&rdquo;
	 *         status in the case of a handled processing failure)
	 * 
	 * @throws OperationException
	 *             if an exception is thrown or the <code>status</code> is an
	 *             {@link IStatus#ERROR} status that cannot be interpreted as a
	 *             &ldquo;cancel&rdquo; status
	 */
	public IStatus unwrapStatus(IStatus status) throws OperationException {
		IStatus result = status;

		// Statuses below ERROR, including cancel, are returned as they are.
		if (result.getSeverity() == IStatus.ERROR) {
			// The status is wrapped so its cause chain can be walked; CoreException reports the
			// status's exception as its cause. A ProcessingException anywhere in that chain turns
			// the error into a cancel after its message is logged. Any other error throws this
			// exception.
			Throwable exception = new OperationException(result);
			Throwable processingFailureException = exception;
			while (processingFailureException != null
				&& !(processingFailureException instanceof ProcessingException)) {

				// Unwrap the exception
				processingFailureException = processingFailureException.getCause();
			}
			if (processingFailureException instanceof ProcessingException) {
				// A processing failure is a subtype of cancellation. Just log the
				// message
				UmlLabLogger.getInstance()
					.logOperationError(processingFailureException.getLocalizedMessage());
				result = Status.CANCEL_STATUS;
			} else {
				throw (OperationException) exception;
			}
		}

		return result;
	}

	/**
	 * An exception wrapper for errors (other than cancellation) reported by {@link OperationExecutor}.
	 */
	public static class OperationException extends CoreException {
		private static final long serialVersionUID = 1L;

		public OperationException(IStatus status) {
			super(status);
		}
	}


	/**
	 * Runs an <code>operation</code>, catching (and handling as error status) any
	 * checked exceptions thrown.
	 * 
	 * @param operation
	 *            an operation to run
	 * @param monitor
	 *            a monitor to report progress on and accept cancellation requests
	 * @param statusLog
	 *            a log in which to record status of the operation(s) performed. May
	 *            be <code>null</code>
	 * 
	 * @return the status of the execution
	 * 
	 * @see #runOperation(UmlCommand, IProgressMonitor, StatusLog)
	 */
	public IStatus runOperationSafely(UmlCommand<?> operation, IProgressMonitor monitor, StatusLog statusLog) {
		// This method throws no checked exception: an ExecutionException whose cause chain holds a
		// ProcessingException becomes a cancel status, other ExecutionExceptions are logged as
		// unexpected and become ERROR, and a CoreException becomes ERROR without being logged.
		// Unchecked exceptions still propagate.
		IStatus result = null;

		try {
			if (monitor == null) {
				monitor = new NullProgressMonitor();
			}
			result = runInWorkspace(operation, monitor, adapt(statusLog));
		} catch (ExecutionException e) {
			Throwable processingFailureException = e;
			while (processingFailureException != null && !(processingFailureException
				instanceof ProcessingException)) {

				// Unwrap the exception
				processingFailureException = processingFailureException.getCause();
			}
			if (processingFailureException instanceof ProcessingException) {
				// A processing failure is a subtype of cancellation. Just log the
				// message
				UmlLabLogger.getInstance().logOperationError(processingFailureException.getLocalizedMessage());
				result = Status.CANCEL_STATUS;
			} else {
				UmlLabLogger.getInstance().logUnexpected(e);
				result = new Status(
					IStatus.ERROR, "com.velmetia.umllab", e.getLocalizedMessage(), e); //$NON-NLS-1$
			}
		} catch (CoreException e) {
			// The failure is something more severe than an operation execution failure
			result = new Status(
				IStatus.ERROR, "com.velmetia.umllab", e.getLocalizedMessage(), e); //$NON-NLS-1$
		}

		return result;
	}

	/**
	 * Wraps a status log in an adaptable that hands it out as {@link StatusLog}.
	 * 
	 * @param statusLog
	 *            the status log, may be <code>null</code>
	 * @return the adaptable, or <code>null</code> if the log is <code>null</code>
	 */
	public static IAdaptable adapt(final StatusLog statusLog) {
		// Only a request for exactly StatusLog.class is answered; any other type gives null.
		return (statusLog == null)
			? null
			: new IAdaptable() {
				@SuppressWarnings({ "unchecked", "rawtypes" })
				@Override
				public Object getAdapter(Class required) {
					Object result = null;

					if (required == StatusLog.class) {
						result = statusLog;
					}

					return result;
				}
		};
	}

	private IStatus runInWorkspace(final UmlCommand<?> operation, IProgressMonitor monitor, final IAdaptable adaptable)
			throws ExecutionException, CoreException {

		final ISchedulingRule rule = operation.getSchedulingRule();

		// Without a scheduling rule, or outside a running platform, the operation runs directly in
		// this thread.
		if ((rule != null) && Platform.isRunning()) {
			if (traceLocks) {
				// Diagnose possible deadlocks
				Job currentJob = Job.getJobManager().currentJob();

				// This is only a diagnostic. When tracing is on, no job holds a rule and a default
				// transaction is reported as active, a stack trace is printed and execution goes
				// on unchanged.
				if (((currentJob == null) || currentJob.getRule() == null)
					&& TransactionUtils.isInTransactionDefault()) {

					new IllegalStateException("Trying to begin scheduling rule inside a transaction - this is deadlock prone!") //$NON-NLS-1$
						.printStackTrace();
				}
			}

			// A one-element array lets the anonymous runnable hand its status back to this method.
			final IStatus[] result = new IStatus[1];
			final IWorkspaceRunnable runnable = new IWorkspaceRunnable() {

				public void run(IProgressMonitor monitor) throws CoreException {
					try {
						if (isInTransaction()) {
							result[0] = runInTransaction(operation, monitor, adaptable);
						} else {
							result[0] = runInHistory(operation, monitor, adaptable);
						}
					} catch (ExecutionException e) {
						// IWorkspaceRunnable.run may only throw CoreException. The cause is kept
						// in the status, so unwrapStatus can still find a ProcessingException in
						// the cause chain and turn it into a cancel status. Here
						// runOperationSafely itself reports it as an ERROR status.
						throw new CoreException(
							new Status(
								IStatus.ERROR, "com.velmetia.umllab", e.getMessage(), e.getCause())); //$NON-NLS-1$
					}
				}
			};

			// The runnable runs under the rule, with no flags set, and blocks until it is done.
			ResourcesPlugin.getWorkspace()
				.run(runnable, rule, 0, monitor);

			return result[0];
		}

		return isInTransaction()
			? runInTransaction(operation, monitor, adaptable)
			: runInHistory(operation, monitor, adaptable);
	}

	private boolean isInTransaction() {
		boolean result = true;

		// With an operation already on this thread's stack, the call counts as nested and uses the
		// transaction path without checking the domain. Otherwise only an active transaction owned
		// by the current thread counts; one owned by another thread does not.
		if (currentOperation() == null) {
			InternalTransactionalEditingDomain domain = getEditingDomain();
			InternalTransaction transaction;

			if (domain == null || (transaction = domain.getActiveTransaction()) == null
				|| transaction.getOwner() != Thread.currentThread()) {

				result = false;
			}
		}

		return result;
	}

	private IStatus runInTransaction(UmlCommand<?> operation, IProgressMonitor monitor, IAdaptable adaptable)
			throws ExecutionException {

		IStatus result = null;

		InternalTransactionalEditingDomain editingDomain = getEditingDomain();

		// The operation runs directly when there is no domain, when it declares WRITE access, or
		// when no writable transaction is open. Only the remaining case is wrapped in an
		// UndoableOperationCommand on the domain.
		if ((editingDomain == null)
			|| (operation.defaultAccessMode() == UmlCommand.AccessMode.WRITE)
			|| !TransactionUtils.isWritableTransaction(editingDomain)) {

			result = operation.execute(monitor, adaptable);
		} else {
			// Wrap the operation in a command on the editing domain
			UndoableOperationCommand command = new UndoableOperationCommand(
				editingDomain, operation, monitor, adaptable);
			command.execute();

			result = command.getStatus();
		}

		return result;
	}

	private IStatus runInHistory(UmlCommand<?> operation, IProgressMonitor monitor, IAdaptable adaptable)
			throws ExecutionException {
		IOperationHistory history = getOperationHistory();

		// Without a global history, the operation falls back to the transaction path.
		return (history != null)
			? history.execute(operation, monitor, adaptable)
			: runInTransaction(operation, monitor, adaptable);
	}

	/**
	 * Runs a command nested within the context of another compound command.  It should
	 * <em>not</em> be added or executed via the {@code TransactionalEditingDomain},
	 * {@code CommandStack}, or the {@code IOperationHistory}.
	 * 
	 * @param operation the nested operation to run
	 * @param adaptable callback for clients to walk up to other interfaces
	 * @param parent the compound operation that contains the nested one
	 * @param progress progress monitor
	 * 
	 * @return the operation status
	 * 
	 * @throws ExecutionException on failure of the operation
	 */
	public IStatus runNested(
			UmlCommand<?> operation, IAdaptable adaptable, UmlCommand<?> parent, IProgressMonitor progress)
				throws ExecutionException {

		IStatus result;

		if (parent != null) {
			// Pushing the parent makes currentOperation return it while the nested operation runs.
			// The pop in finally throws IllegalStateException if the nested run left a different
			// operation on top.
			pushOperation(parent);
			try {
				result = runInTransaction(operation, progress, adaptable);
			} finally {
				popOperation(parent);
			}
		} else {
			// Without a parent, the operation goes through the operation history like a top-level
			// one.
			result = runInHistory(operation, progress, adaptable);
		}

		return result;
	}

	/**
	 * Obtains the global operation history.
	 * 
	 * @return the history, or <code>null</code> if none
	 */
	public IOperationHistory getOperationHistory() {
		return OperationHistoryFactory.getOperationHistory();
	}

	/**
	 * Obtains the default editing domain.
	 * 
	 * @return the domain, or <code>null</code> if none
	 */
	public InternalTransactionalEditingDomain getEditingDomain() {
		return TransactionUtils.getEditingDomain();
	}

	/**
	 * Runs the given <code>operation</code> with progress and delegated status
	 * reporting.
	 * 
	 * @param operation
	 *            an operation to run
	 * @param log
	 *            a log to record problems in the processing of the command
	 * @param monitor
	 *            a monitor to report progress on the command execution
	 * 
	 * @return the status of the execution
	 * 
	 * @throws OperationException
	 *             if an exception is thrown or an {@link IStatus#ERROR} status is
	 *             returned
	 * 
	 * @see #unwrapStatus(IStatus)
	 */
	public IStatus runDelegated(UmlCommand<?> operation, StatusLog log, IProgressMonitor monitor) throws OperationException {
		IStatus result;

		OperationRunner helper = UmlLabPlugin.getInstance().getOperationManagerFrontend();

		// A frontend, when present, decides how the operation runs. Without one, it runs in this
		// thread with the same error rules as runOperation.
		if (helper != null) {
			result = helper.execute(operation, log, monitor);
		} else {
			// Always do this in the current thread
			result = runOperation(operation, monitor, log);
		}

		return result;
	}

	/**
	 * Runs the given <code>parameters</code> with progress and delegated status
	 * reporting.
	 * 
	 * @param parameters
	 *            the parameters for an operation to run
	 * @param log
	 *            a log to record problems in the processing of the command
	 * @param monitor
	 *            a monitor to report progress on the command execution
	 * 
	 * @return the status of the execution
	 * 
	 * @throws OperationException
	 *             if an exception is thrown or an {@link IStatus#ERROR} status is
	 *             returned
	 * 
	 * @see #unwrapStatus(IStatus)
	 */
	public <P extends UmlCommand.UmlCommandArguments> IStatus runDelegated(
			P parameters, StatusLog log, IProgressMonitor monitor) throws OperationException {

		IStatus result;

		OperationRunner helper = UmlLabPlugin.getInstance().getOperationManagerFrontend();

		if (helper != null) {
			result = helper.execute(parameters, log, monitor);
		} else {
			// Always do this in the current thread
			result = runOperation(parameters, monitor, log);
		}

		return result;
	}
}
