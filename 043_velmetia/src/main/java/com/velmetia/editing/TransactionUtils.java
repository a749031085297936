/*
 * Runs code and EMF commands against a transactional editing domain, either the shared default one
 * or one the caller passes in. A holder class resolves the default domain on first use from the
 * extension registry and keeps it together with a lock object and a scheduling rule; other domains
 * get their own lock and rule from weak-keyed maps. Commands go through the domain's command stack
 * when the calling thread has no transaction, and run as nested operations inside that thread's
 * transaction when it has one. The executeX methods turn InterruptedException and
 * RollbackException into ExecutionResult values, while the executeSyncX methods rethrow them. Most
 * domain-free overloads skip the domain when the platform is not running and delegate to
 * CommandExecutor.
 */
package com.velmetia.editing;

import com.velmetia.emf.util.SafeRunnable;
import com.velmetia.obf.problem.CommandExecutor;
import com.velmetia.emf.util.MultiResultCommand;
import com.velmetia.uml.messages.UmlLabPlugin;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CommandStack;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.edit.domain.IEditingDomainProvider;
import org.eclipse.emf.transaction.ExceptionHandler;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.emf.transaction.RollbackException;
import org.eclipse.emf.transaction.RunnableWithResult;
import org.eclipse.emf.transaction.Transaction;
import org.eclipse.emf.transaction.TransactionalCommandStack;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.impl.InternalTransaction;
import org.eclipse.emf.transaction.impl.InternalTransactionalEditingDomain;
import org.eclipse.emf.transaction.impl.TransactionChangeRecorder;
import org.eclipse.emf.transaction.util.TransactionUtil;
import org.eclipse.emf.workspace.EMFCommandOperation;

public class TransactionUtils {

	/**
	 * Computed once, at class load, from whether the platform is running. When true,
	 * DefaultDomainHolder leaves the domain and lock null, and the domain-free overloads below
	 * bypass transactions.
	 */
	public static final boolean headless;
	static {
		headless = !Platform.isRunning();
	}

	/**
	 * The options that a write transaction of its own turns off. A new transaction takes the
	 * options of the domain's active one, even another thread's (an undo's: no undo, no triggers,
	 * no validation), so one begun outside its own thread's transaction names them.
	 */
	public static final Map<String, Boolean> OWN_OPTIONS = new HashMap<String, Boolean>();
	static {
		// Each option maps to Boolean.FALSE; executeOnStack passes this shared, mutable map to
		// TransactionalCommandStack.execute, so anything put into it affects every later top-level
		// command.
		for (String option : new String[] { Transaction.OPTION_NO_UNDO, Transaction.OPTION_NO_TRIGGERS,
				Transaction.OPTION_NO_VALIDATION, Transaction.OPTION_IS_UNDO_REDO_TRANSACTION }) {
			OWN_OPTIONS.put(option, Boolean.FALSE);
		}
	}

	/**
	 * DefaultDomainHolder scans this extension point for contributed default domain IDs.
	 */
	static final String EDITING_DOMAIN_EXTENSION_POINT = "com.velmetia.umllab.editingDomain"; //$NON-NLS-1$
	/**
	 * The attribute value is trimmed before it is compared or used.
	 */
	static final String DOMAIN_ID_ATTRIBUTE = "domainId"; //$NON-NLS-1$

	/**
	 * DefaultDomainHolder writes this same value as string literals instead of reading this
	 * constant, so the two must be changed together.
	 */
	public static final String DEFAULT_DOMAIN_ID = "com.velmetia.umllab.transactions.ModelDomain";

	/**
	 * Outcome of a non-throwing execution: the result, a status, and at most one exception, which
	 * the typed getters expose by kind.
	 */
	public interface ExecutionResult<T> {
		T getResult();

		IStatus getStatus();

		InterruptedException getInterruptedException();

		RollbackException getRollback();

		Exception getException();

		void throwIfFailed() throws InterruptedException, RollbackException;
	}

	/**
	 * Keeps a single Exception field and recovers its kind with instanceof, so at most one of
	 * getRollback and getInterruptedException is non-null. The constructors accept only
	 * interrupted, rollback or runtime exceptions, and throwIfFailed relies on that for its final
	 * cast.
	 */
	static final class ExecutionResultImpl<T> implements
			TransactionUtils.ExecutionResult<T> {

		private final Exception exception;
		private final T result;
		private final IStatus status;

		@Override
		public RollbackException getRollback() {
			return exception instanceof RollbackException ? (RollbackException) exception
					: null;
		}

		@Override
		public InterruptedException getInterruptedException() {
			return exception instanceof InterruptedException ? (InterruptedException) exception
					: null;
		}

		@Override
		public Exception getException() {
			return exception;
		}

		ExecutionResultImpl(T result, IStatus status) {
			this.result = result;
			this.status = status;
			this.exception = null;
		}

		ExecutionResultImpl(T result, IStatus status,
				InterruptedException interruptedException) {
			this.result = result;
			this.status = status;
			this.exception = interruptedException;
		}

		ExecutionResultImpl(T result, IStatus status,
				RollbackException rollback) {
			this.result = result;
			this.status = status;
			this.exception = rollback;
		}

		ExecutionResultImpl(T result, IStatus status,
				RuntimeException runtimeException) {
			this.result = result;
			this.status = status;
			this.exception = runtimeException;
		}

		public T getResult() {
			return this.result;
		}

		public IStatus getStatus() {
			return this.status;
		}

		/**
		 * Rethrows the stored exception by kind: interrupted first, then rollback, then runtime.
		 * For example, a result built by cancelledResult throws its InterruptedException here. A
		 * success result returns normally.
		 */
		public void throwIfFailed() throws InterruptedException,
				RollbackException {
			if (this.exception == null) {
				return;
			}
			InterruptedException interruptException = getInterruptedException();

			if (interruptException != null) {
				throw interruptException;
			}
			RollbackException rollback = getRollback();

			if (rollback != null) {
				throw rollback;
			}
			// Reached only for the runtime-exception constructor, so the cast cannot fail.
			throw ((RuntimeException) this.exception);
		}

	}

	/**
	 * The domain records the model changes made while doExecute runs, which lets the command be
	 * undone. The result and affected-object lists default to empty; subclasses override them.
	 */
	public static abstract class BaseResultCommand<P, R> extends
			RecordingCommand implements MultiResultCommand<P, R> {

		public BaseResultCommand(TransactionalEditingDomain domain,
				String label, String description) {
			super(domain, label, description);
		}

		public BaseResultCommand(TransactionalEditingDomain domain, String label) {
			super(domain, label);
		}

		public BaseResultCommand(TransactionalEditingDomain domain) {
			super(domain);
		}

		public Collection<R> getResult() {
			return Collections.emptyList();
		}

		public Collection<P> getAffectedObjects() {
			return Collections.emptyList();
		}
	}

	/**
	 * getResult wraps singleResult and singleResult reads getResult, so a subclass must override
	 * at least one of them; createResultCommand overrides singleResult.
	 */
	public static abstract class RecordingSingleResultCommand<P, R> extends
			TransactionUtils.BaseResultCommand<P, R> implements
			com.velmetia.emf.util.SingleResultCommand<P, R> {

		public RecordingSingleResultCommand(TransactionalEditingDomain domain,
				String label, String description) {
			super(domain, label, description);
		}

		public RecordingSingleResultCommand(TransactionalEditingDomain domain,
				String label) {
			super(domain, label);
		}

		public RecordingSingleResultCommand(TransactionalEditingDomain domain) {
			super(domain);
		}

		/**
		 * Collections.singletonList accepts null, so a null single result gives a one-element list
		 * that holds null.
		 */
		public Collection<R> getResult() {
			return Collections.singletonList(singleResult());
		}

		/**
		 * An empty result gives null and one element gives that element; two or more throw
		 * IllegalStateException.
		 */
		public R singleResult() {
			Collection result = getResult();
			if (result.isEmpty())
				return null;
			if (result.size() == 1) {
				return (R) result.iterator().next();
			}

			throw new IllegalStateException();
		}
	}

	/**
	 * Conflicts with itself and with any DomainSchedulingRule whose domain is the same object. For
	 * example, DomainRule(d) conflicts with DomainConflictRule(d) but not with DomainRule(e). It
	 * contains only itself and DomainConflictRules on its domain, so a job holding it may begin a
	 * nested job that uses the exclusive rule.
	 */
	static final class DomainRule implements
			TransactionUtils.DomainSchedulingRule {

		private final TransactionalEditingDomain domain;

		public DomainRule(TransactionalEditingDomain domain) {
			this.domain = domain;
		}

		public boolean isConflicting(ISchedulingRule rule) {
			if ((rule == this)
					|| (((rule instanceof DomainSchedulingRule)) && (((DomainSchedulingRule) rule)
							.getDomain() == this.domain))) {
				return true;
			}

			return false;
		}

		public boolean contains(ISchedulingRule rule) {
			if ((rule == this)
					|| (((rule instanceof TransactionUtils.DomainConflictRule)) && (((DomainConflictRule) rule)
							.getDomain() == this.domain))) {
				return true;
			}

			return false;
		}

		public TransactionalEditingDomain getDomain() {
			return this.domain;
		}

	}

	/**
	 * Shared by both rule kinds so each can compare the other's domain by identity.
	 */
	interface DomainSchedulingRule extends ISchedulingRule {
		TransactionalEditingDomain getDomain();
	}

	/**
	 * Conflicts only with itself and with DomainRules on the same domain. Two separate instances
	 * for one domain do not conflict, but each contains the other.
	 */
	private static final class DomainConflictRule implements
			TransactionUtils.DomainSchedulingRule {

		private final TransactionalEditingDomain domain;

		public DomainConflictRule(TransactionalEditingDomain domain) {
			this.domain = domain;
		}

		public boolean isConflicting(ISchedulingRule rule) {
			if ((rule == this)
					|| (((rule instanceof TransactionUtils.DomainRule)) && (((DomainRule) rule)
							.getDomain() == this.domain))) {
				return true;
			}

			return false;
		}

		public boolean contains(ISchedulingRule rule) {
			if ((rule == this)
					|| (((rule instanceof DomainConflictRule)) && (((DomainSchedulingRule) rule)
							.getDomain() == this.domain))) {
				return true;
			}

			return false;
		}

		public TransactionalEditingDomain getDomain() {
			return this.domain;
		}
	}

	/**
	 * A task whose calculate runs the wrapped runnable under runExclusive on the given domain. The
	 * exception handler is passed to the superclass.
	 */
	static final class ExclusiveRunnableWithResult<T> extends
			SafeOperationTask.ExceptionAwareTask<T> {
		final RunnableWithResult<T> resultRunnable;
		final TransactionalEditingDomain domain;

		public ExclusiveRunnableWithResult(TransactionalEditingDomain domain,
				RunnableWithResult<T> resultRunnable, ExceptionHandler handler) {
			super(handler);
			this.domain = domain;
			this.resultRunnable = resultRunnable;
		}

		public T calculate() throws InterruptedException {
			return TransactionUtils.runExclusive(this.domain,
					this.resultRunnable);
		}
	}

	/**
	 * Same as above for a plain Runnable: doRun runs it through runExclusiveInDomain.
	 */
	static final class ExclusiveRunnable extends SafeOperationTask {
		final Runnable runnable;
		final TransactionalEditingDomain domain;

		public ExclusiveRunnable(TransactionalEditingDomain domain,
				Runnable runnable, ExceptionHandler handler) {
			super(handler);
			this.domain = domain;
			this.runnable = runnable;
		}

		@Override
		protected void doRun() throws InterruptedException {
			TransactionUtils.runExclusiveInDomain(this.domain, this.runnable);
		}

	}

	/**
	 * Protected, so subclasses can be declared, but any instance creation fails here.
	 */
	protected TransactionUtils() {
		throw new UnsupportedOperationException();
	}

	/*
	 * Resolves the default editing domain on first access; a domain ID
	 * contributed through the extension point replaces the built-in one.
	 */
	private static final class DefaultDomainHolder {
		/**
		 * Null in headless mode; otherwise set by setEditingDomain during class initialization.
		 */
		static InternalTransactionalEditingDomain editingDomain;
		/**
		 * Null in headless mode; otherwise replaced each time the default domain changes.
		 */
		static Object domainLock;
		/**
		 * In headless mode this is a DomainRule on a null domain; getDefaultLockObject returns it
		 * in that case.
		 */
		static ISchedulingRule defaultRule;

		static {
			// The JVM runs this block on the first access to any holder field, for example the
			// first getEditingDomain call.
			if (TransactionUtils.headless) {
				editingDomain = null;
				domainLock = null;
				defaultRule = new TransactionUtils.DomainRule(null);
			} else {
				// This starting ID is replaced by the first contributed element that has a
				// domainId attribute.
				String defaultDomainId = "com.velmetia.umllab.transactions.ModelDomain";

				IExtensionRegistry extensionRegistry = Platform
						.getExtensionRegistry();
				// Without a registry the built-in ID is kept.
				if (extensionRegistry != null) {
					IExtensionPoint extensionPoint = extensionRegistry
							.getExtensionPoint(TransactionUtils.EDITING_DOMAIN_EXTENSION_POINT);
					IConfigurationElement firstElement = null;
					for (IExtension next : extensionPoint.getExtensions()) {
						for (IConfigurationElement nextCE : next
								.getConfigurationElements()) {
							String candidateId = nextCE
									.getAttribute(TransactionUtils.DOMAIN_ID_ATTRIBUTE);
							// Elements without the attribute are skipped, so they never claim the
							// first position.
							if (candidateId != null) {
								candidateId = candidateId.trim();
								// Later elements only log; the first ID stays. For example, if A
								// gives X and B gives X, nothing is logged; if B gives Y, an error
								// (severity 4 is IStatus.ERROR) names X and Y, and X is used.
								if (firstElement != null) {
									if (!defaultDomainId.equals(candidateId)) {
										UmlLabPlugin
												.getInstance()
												.getLog()
												.log(new Status(
														4,
														"com.velmetia.umllab",
														MessageFormat
																.format("Both {0} and {1} register a default domain ID for UML Lab, but with conflicting values {2} and {3}. Only the first one will be used.",
																		new Object[] {
																				firstElement
																						.getContributor()
																						.getName(),
																				nextCE.getContributor()
																						.getName(),
																				defaultDomainId,
																				candidateId })));
									}
								} else {
									firstElement = nextCE;
									defaultDomainId = candidateId;
								}
							}
						}
					}
				}

				TransactionalEditingDomain defaultDomain = TransactionalEditingDomain.Registry.INSTANCE
						.getEditingDomain(defaultDomainId);
				// Falls back only when a custom ID has no registered domain. If the built-in ID
				// has none either, defaultDomain stays null, setEditingDomain throws
				// NullPointerException, and class initialization fails.
				if ((defaultDomain == null)
						&& (!"com.velmetia.umllab.transactions.ModelDomain"
								.equals(defaultDomainId))) {
					UmlLabPlugin
							.getInstance()
							.getLog()
							.log(new Status(
									4,
									"com.velmetia.umllab",
									MessageFormat
											.format("No domain factory found for custom domain {0}, using default domain {1}",
													new Object[] {
															defaultDomainId,
															"com.velmetia.umllab.transactions.ModelDomain" })));

					defaultDomain = TransactionalEditingDomain.Registry.INSTANCE
							.getEditingDomain("com.velmetia.umllab.transactions.ModelDomain");
				}

				// Going through setEditingDomain creates the lock and rule together with the
				// domain. The cast requires the registry to supply an
				// InternalTransactionalEditingDomain.
				TransactionUtils
						.setEditingDomain((InternalTransactionalEditingDomain) defaultDomain);
			}
		}
	}

	/**
	 * Returns null in headless mode. The first call triggers holder initialization.
	 */
	public static InternalTransactionalEditingDomain getEditingDomain() {
		return DefaultDomainHolder.editingDomain;
	}

	/**
	 * Uses the same class monitor as the lock and rule getters, so they see domain, lock and rule
	 * replaced together. Setting the current domain again keeps its lock and rule. Setting a
	 * different domain creates new ones, so locks handed out earlier no longer match
	 * getDefaultLock.
	 */
	static synchronized void setEditingDomain(
			InternalTransactionalEditingDomain domain) {
		if (domain == null) {
			throw new NullPointerException();
		}
		if (DefaultDomainHolder.editingDomain != domain) {
			DefaultDomainHolder.editingDomain = domain;
			DefaultDomainHolder.domainLock = new Object();
			DefaultDomainHolder.defaultRule = new DomainRule(domain);
		}
	}

	/**
	 * Does nothing in headless mode, where there is no default domain.
	 */
	public static void attachDefaultResourceSet(ResourceSet resourceSet) {
		if (!headless)
			attachResourceSet(getEditingDomain(), resourceSet);
	}

	/**
	 * Requires a non-null domain, a resource set that is not attached to a different domain and
	 * that has no resources, and a domain resource set carrying the provider adapter. It then
	 * shares that adapter and the domain's change recorder with the given set, so
	 * TransactionUtil.getEditingDomain finds this domain for it and its changes are recorded.
	 */
	public static void attachResourceSet(TransactionalEditingDomain domain,
			ResourceSet resourceSet) {
		if (domain == null) {
			throw new NullPointerException();
		}

		TransactionalEditingDomain attachedDomain = TransactionUtil
				.getEditingDomain(resourceSet);
		// A set already attached to this same domain passes this check.
		if ((attachedDomain != domain) && (attachedDomain != null)) {
			throw new IllegalArgumentException();
		}
		// Only an empty set is accepted, so resources must be added after attaching.
		if (!resourceSet.getResources().isEmpty()) {
			throw new IllegalArgumentException();
		}

		Adapter adapter = EcoreUtil.getAdapter(domain.getResourceSet()
				.eAdapters(), IEditingDomainProvider.class);

		// The adapter is matched by the suffix of its class name, not by type.
		if ((adapter == null)
				|| (!adapter.getClass().getName()
						.endsWith("ResourceSetDomainLink"))) {
			throw new IllegalStateException();
		}

		// The cast needs an InternalTransactionalEditingDomain; any other domain type throws
		// ClassCastException.
		TransactionChangeRecorder changeRecorder = ((InternalTransactionalEditingDomain) domain)
				.getChangeRecorder();

		resourceSet.eAdapters().add(changeRecorder);

		resourceSet.eAdapters().add(adapter);
	}

	/**
	 * Undoes attachResourceSet: it removes the provider adapter, checks that no domain is found
	 * any more, disconnects each resource, and then removes the change recorder.
	 */
	public static void detachResourceSet(ResourceSet resourceSet) {
		TransactionalEditingDomain domain = TransactionUtil
				.getEditingDomain(resourceSet);
		if (domain == null) {
			throw new IllegalArgumentException();
		}

		Adapter adapter = EcoreUtil.getAdapter(resourceSet.eAdapters(),
				IEditingDomainProvider.class);

		if (adapter != null) {
			resourceSet.eAdapters().remove(adapter);
		}

		// If another adapter still yields a domain, this throws, and the adapter removed above
		// stays removed.
		if (TransactionUtil.getEditingDomain(resourceSet) != null) {
			throw new IllegalStateException();
		}

		// Each resource is disconnected on its own, as the domain link on the set is already gone.
		for (Iterator iter = resourceSet.getResources().iterator(); iter
				.hasNext();) {
			Resource resource = (Resource) iter.next();
			TransactionUtil.disconnectFromEditingDomain(resource);
		}

		TransactionChangeRecorder changeRecorder = ((InternalTransactionalEditingDomain) domain)
				.getChangeRecorder();

		resourceSet.eAdapters().remove(changeRecorder);
	}

	/**
	 * Weak keys, so a lock does not keep its domain alive. It is accessed only under the class
	 * monitor through getDomainLock.
	 */
	private static final Map<TransactionalEditingDomain, Object> domainLocks = new WeakHashMap();

	public static synchronized Object getDefaultLock() {
		return DefaultDomainHolder.domainLock;
	}

	/**
	 * The default domain gets the default lock. Any other domain gets one Object, created on first
	 * request and returned on every later call. In headless mode a null domain equals
	 * getEditingDomain(), so it gets the null default lock.
	 */
	public static synchronized Object getDomainLock(
			TransactionalEditingDomain domain) {
		if (domain == getEditingDomain()) {
			return getDefaultLock();
		}
		Object result = domainLocks.get(domain);
		if (result == null) {
			result = new Object();
			domainLocks.put(domain, result);
		}
		return result;
	}

	/**
	 * Gives the default DomainRule in headless mode; otherwise the default domain itself serves as
	 * the lock object.
	 */
	public static Object getDefaultLockObject() {
		return headless ? DefaultDomainHolder.defaultRule : getEditingDomain();
	}

	public static Object getDomainIdentity(TransactionalEditingDomain domain) {
		return domain;
	}

	/**
	 * Each call creates a new DomainConflictRule. These do not conflict with each other, only with
	 * the domain's DomainRule.
	 */
	public static ISchedulingRule getDefaultExclusiveRule() {
		return createExclusiveRule(getEditingDomain());
	}

	public static ISchedulingRule createExclusiveRule(
			TransactionalEditingDomain exclusiveDomain) {
		return new DomainConflictRule(exclusiveDomain);
	}

	/**
	 * Synchronized to see the rule set by setEditingDomain.
	 */
	public static synchronized ISchedulingRule getDefaultRule() {
		return DefaultDomainHolder.defaultRule;
	}

	/**
	 * Weak-keyed cache of one DomainRule per non-default domain, accessed only under the class
	 * monitor.
	 */
	private static final Map<TransactionalEditingDomain, ISchedulingRule> domainRules = new WeakHashMap<TransactionalEditingDomain, ISchedulingRule>();

	/**
	 * The default domain gets the holder's rule. Other domains get a cached rule, so repeated
	 * calls for one domain return the same instance.
	 */
	public static synchronized ISchedulingRule getSchedulingRule(
			TransactionalEditingDomain domain) {
		if (domain == getEditingDomain()) {
			return DefaultDomainHolder.defaultRule;
		}
		ISchedulingRule result = domainRules.get(domain);
		if (result == null) {
			result = new DomainRule(domain);
			domainRules.put(domain, result);
		}
		return result;
	}

	/**
	 * Restores the thread's interrupt flag before the interruption becomes a return value. The
	 * status is CANCEL_STATUS and the result is null.
	 */
	private static <T> TransactionUtils.ExecutionResult<T> cancelledResult(
			InterruptedException e) {
		Thread.currentThread().interrupt();

		return new ExecutionResultImpl(null, Status.CANCEL_STATUS, e);
	}

	/**
	 * Keeps the rollback's own status so callers see why the transaction failed.
	 */
	private static <T> TransactionUtils.ExecutionResult<T> rollbackResult(
			RollbackException e) {
		return new ExecutionResultImpl(null, e.getStatus(), e);
	}

	/**
	 * OK_STATUS with no exception; throwIfFailed returns normally.
	 */
	private static <T> TransactionUtils.ExecutionResult<T> successResult(T result) {
		return new ExecutionResultImpl(result, Status.OK_STATUS);
	}

	/**
	 * In headless mode the label is ignored and the runnable's value is wrapped as a success.
	 */
	public static <T> TransactionUtils.ExecutionResult<T> executeWithResult(
			RunnableWithResult<T> runnable, String label) {
		if (headless) {
			return successResult(CommandExecutor.run(runnable));
		}
		return executeWithResult(getEditingDomain(), runnable, label);
	}

	/**
	 * Only the two checked exceptions become results; a RuntimeException from the runnable still
	 * propagates.
	 */
	public static <T> TransactionUtils.ExecutionResult<T> executeWithResult(
			TransactionalEditingDomain domain, RunnableWithResult<T> runnable,
			String label) {
		try {
			return successResult(executeSyncResult(domain, runnable, label));
		} catch (InterruptedException e) {
			return cancelledResult(e);
		} catch (RollbackException e) {
			return rollbackResult(e);
		}
	}

	/**
	 * Same pattern for a plain Runnable. For a runnable that is not a RunnableWithResult, the
	 * success result holds null.
	 */
	public static TransactionUtils.ExecutionResult<?> executeRunnable(
			Runnable runnable, String label) {
		if (headless) {
			return successResult(CommandExecutor.execute(runnable));
		}

		return executeRunnable(getEditingDomain(), runnable, label);
	}

	/**
	 * The result comes from executeSyncRunnable, so a RunnableWithResult still yields its value.
	 */
	public static TransactionUtils.ExecutionResult<?> executeRunnable(
			TransactionalEditingDomain domain, Runnable runnable, String label) {
		try {
			return successResult(executeSyncRunnable(domain, runnable, label));
		} catch (InterruptedException e) {
			return cancelledResult(e);
		} catch (RollbackException e) {
			return rollbackResult(e);
		}
	}

	/**
	 * Single-result form; in headless mode CommandExecutor runs the command without a domain.
	 */
	public static <T> TransactionUtils.ExecutionResult<T> executeSingle(
			com.velmetia.emf.util.SingleResultCommand<?, T> command) {
		if (headless) {
			return successResult(CommandExecutor.executeWithResult(command));
		}

		return executeSingle(getEditingDomain(), command);
	}

	public static <T> TransactionUtils.ExecutionResult<T> executeSingle(
			TransactionalEditingDomain domain,
			com.velmetia.emf.util.SingleResultCommand<?, T> command) {
		try {
			return successResult(executeSyncSingle(domain, command));
		} catch (InterruptedException e) {
			return cancelledResult(e);
		} catch (RollbackException e) {
			return rollbackResult(e);
		}
	}

	/**
	 * Collection form of the same pattern.
	 */
	public static <T> TransactionUtils.ExecutionResult<Collection<T>> executeCollection(
			com.velmetia.emf.util.MultiResultCommand<?, T> command) {
		if (headless) {
			return successResult(CommandExecutor.executeAll(command));
		}
		return executeCollection(getEditingDomain(), command);
	}

	public static <T> TransactionUtils.ExecutionResult<Collection<T>> executeCollection(
			TransactionalEditingDomain domain,
			com.velmetia.emf.util.MultiResultCommand<?, T> command) {
		try {
			return successResult(executeSyncCollection(domain, command));
		} catch (InterruptedException e) {
			return cancelledResult(e);
		} catch (RollbackException e) {
			return rollbackResult(e);
		}
	}

	/**
	 * Wraps the command's getResult collection after execution.
	 */
	public static TransactionUtils.ExecutionResult<? extends Collection<?>> executeEmfCommand(
			Command command) {
		if (headless) {
			return successResult(CommandExecutor.executeCommand(command));
		}
		return executeEmfCommand(getEditingDomain(), command);
	}

	public static TransactionUtils.ExecutionResult<? extends Collection<?>> executeEmfCommand(
			TransactionalEditingDomain domain, Command command) {
		try {
			return successResult(executeSyncEmfCommand(domain, command));
		} catch (InterruptedException e) {
			return cancelledResult(e);
		} catch (RollbackException e) {
			return rollbackResult(e);
		}
	}

	/**
	 * Throwing form: interruption and rollback reach the caller.
	 */
	public static <T> T executeSyncResult(RunnableWithResult<T> runnable,
			String label) throws InterruptedException, RollbackException {
		if (headless) {
			return CommandExecutor.run(runnable);
		}
		return executeSyncResult(getEditingDomain(), runnable, label);
	}

	/**
	 * Wraps the runnable in a recording command whose singleResult reads runnable.getResult, then
	 * executes it through executeSyncSingle.
	 */
	public static <T> T executeSyncResult(TransactionalEditingDomain domain,
			RunnableWithResult<T> runnable, String label)
			throws InterruptedException, RollbackException {
		return executeSyncSingle(domain, createResultCommand(domain, runnable,
				label));
	}

	public static Object executeSyncRunnable(Runnable runnable, String label)
			throws InterruptedException, RollbackException {
		if (headless) {
			return CommandExecutor.execute(runnable);
		}
		return executeSyncRunnable(getEditingDomain(), runnable, label);
	}

	/**
	 * A RunnableWithResult takes the result path. A plain Runnable runs inside a recording
	 * command, and null is returned.
	 */
	public static Object executeSyncRunnable(TransactionalEditingDomain domain,
			Runnable runnable, String label) throws InterruptedException,
			RollbackException {
		if ((runnable instanceof RunnableWithResult)) {
			return executeSyncResult(domain, (RunnableWithResult) runnable,
					label);
		}
		executeSyncEmfCommand(domain,
				createRecordingCommand(domain, runnable, label));
		return null;
	}

	/**
	 * A RunnableWithResult still gets a RecordingCommand here, because the single-result command
	 * extends it.
	 */
	public static RecordingCommand createRecordingCommand(
			TransactionalEditingDomain domain, Runnable runnable, String label) {
		if ((runnable instanceof RunnableWithResult)) {
			return createResultCommand(domain, (RunnableWithResult) runnable,
					label);
		}
		// The anonymous command captures the parameter, which is effectively final.
		return new RecordingCommand(domain, label) {
			protected void doExecute() {
				runnable.run();
			}
		};
	}

	/**
	 * Overriding singleResult means getResult returns a one-element list holding
	 * runnable.getResult().
	 */
	public static <T> RecordingSingleResultCommand<?, T> createResultCommand(
			TransactionalEditingDomain domain, final RunnableWithResult<T> runnable, String label) {
		return new RecordingSingleResultCommand<Object, T>(
				domain, label) {
			protected void doExecute() {
				runnable.run();
			}

			public T singleResult() {
				return runnable.getResult();
			}
		};
	}

	public static <T> T executeSyncSingle(
			com.velmetia.emf.util.SingleResultCommand<?, T> command)
			throws InterruptedException, RollbackException {
		if (headless) {
			return CommandExecutor.executeWithResult(command);
		}
		return executeSyncSingle(getEditingDomain(), command);
	}

	/**
	 * singleResult is read even when executeOnStack skipped a command that could not execute.
	 */
	public static <T> T executeSyncSingle(
			TransactionalEditingDomain domain,
			com.velmetia.emf.util.SingleResultCommand<?, T> command)
			throws InterruptedException, RollbackException {
		executeOnStack(domain, domain.getCommandStack(), command);

		return command.singleResult();
	}

	/*
	 * Outside a transaction the command goes through the command stack;
	 * inside one it is executed directly as a nested operation.
	 */
	private static void executeOnStack(TransactionalEditingDomain domain,
			CommandStack stack, Command command) throws RollbackException,
			InterruptedException {
		// isInTransaction counts only a transaction owned by this thread, so a transaction held by
		// another thread sends the command to the stack, which waits for it.
		if (!isInTransaction(domain)) {
			// OWN_OPTIONS keeps the new transaction from taking no-undo, no-triggers or
			// no-validation from a transaction another thread has open.
			if ((stack instanceof TransactionalCommandStack)) {
				((TransactionalCommandStack) stack).execute(command, OWN_OPTIONS);
			} else {
				stack.execute(command);
			}
		} else {
			// Inside a transaction a non-executable command is skipped without an exception.
			if (!command.canExecute()) {
				return;
			}

			try {
				// Null options and a null info adaptable; the operation runs the command within
				// the current transaction.
				EMFCommandOperation operation = new EMFCommandOperation(domain,
						command, null);
				IStatus status = operation.execute(new NullProgressMonitor(),
						null);

				// IStatus.ERROR is 4 and IStatus.CANCEL is 8, so both error and cancel statuses
				// become a RollbackException; warnings (2) pass.
				if (status.getSeverity() >= IStatus.ERROR)
					throw new RollbackException(status);
			} catch (ExecutionException e) {
				// Unwraps the cause in a fixed order: rollback, interruption, runtime. Any other
				// cause is wrapped in a new RuntimeException.
				if ((e.getCause() instanceof RollbackException)) {
					throw ((RollbackException) e.getCause());
				}
				if ((e.getCause() instanceof InterruptedException)) {
					throw ((InterruptedException) e.getCause());
				}
				if ((e.getCause() instanceof RuntimeException)) {
					throw ((RuntimeException) e.getCause());
				}
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Throwing collection form; in headless mode CommandExecutor runs the command.
	 */
	public static <T> Collection<T> executeSyncCollection(
			com.velmetia.emf.util.MultiResultCommand<?, T> command)
			throws InterruptedException, RollbackException {
		if (headless) {
			return CommandExecutor.executeAll(command);
		}

		return executeSyncCollection(getEditingDomain(), command);
	}

	/**
	 * Executes the command, then returns its getResult, which may still be empty if the command
	 * was skipped.
	 */
	public static <T> Collection<T> executeSyncCollection(
			TransactionalEditingDomain domain,
			com.velmetia.emf.util.MultiResultCommand<?, T> command)
			throws InterruptedException, RollbackException {
		executeOnStack(domain, domain.getCommandStack(), command);

		return command.getResult();
	}

	public static Collection<?> executeSyncEmfCommand(Command command)
			throws InterruptedException, RollbackException {
		if (headless) {
			return CommandExecutor.executeCommand(command);
		}
		return executeSyncEmfCommand(getEditingDomain(), command);
	}

	/**
	 * Returns the plain EMF Command.getResult after execution.
	 */
	public static Collection<?> executeSyncEmfCommand(
			TransactionalEditingDomain domain, Command command)
			throws InterruptedException, RollbackException {
		executeOnStack(domain, domain.getCommandStack(), command);

		return command.getResult();
	}

	/**
	 * Unlike executeRunnable, this runs only under runExclusive, not as a command, so nothing goes
	 * on the undo stack.
	 */
	public static TransactionUtils.ExecutionResult<?> executeDefaultRunnable(
			Runnable runnable) {
		if (headless) {
			return successResult(CommandExecutor.execute(runnable));
		}

		return executeRunnableInDomain(getEditingDomain(), runnable);
	}

	public static TransactionUtils.ExecutionResult<?> executeRunnableInDomain(
			TransactionalEditingDomain domain, final Runnable runnable) {
		// A plain Runnable is adapted so that calculate runs it and returns null.
		RunnableWithResult<?> result = (runnable instanceof RunnableWithResult) ? (RunnableWithResult<?>) runnable
				: new SafeRunnable.ResultRunnable<Object>() {
					public Object calculate() {
						runnable.run();
						return null;
					}
				};

		return executeResult(domain, result);
	}

	public static <T> TransactionUtils.ExecutionResult<T> executeResult(
			RunnableWithResult<T> runnable) {
		if (headless) {
			return successResult(CommandExecutor.run(runnable));
		}

		return executeResult(getEditingDomain(), runnable);
	}

	/**
	 * The status comes from the runnable itself. Only InterruptedException is caught: the
	 * interrupt flag is restored and the result is null.
	 */
	public static <T> TransactionUtils.ExecutionResult<T> executeResult(
			TransactionalEditingDomain domain, RunnableWithResult<T> runnable) {
		try {
			T result = runExclusive(domain, runnable);

			return new ExecutionResultImpl<T>(result, runnable.getStatus());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return new ExecutionResultImpl<T>(null, runnable.getStatus(), e);
		}
	}

	/**
	 * In headless mode the runnable is run through CommandExecutor without any exclusive access.
	 */
	public static Object runExclusive(Runnable runnable)
			throws InterruptedException {
		if (headless) {
			return CommandExecutor.execute(runnable);
		}
		return runExclusiveInDomain(getEditingDomain(), runnable);
	}

	/**
	 * Delegates to the domain's runExclusive, which runs the runnable inside a read-only
	 * transaction.
	 */
	public static Object runExclusiveInDomain(
			TransactionalEditingDomain domain, Runnable runnable)
			throws InterruptedException {
		return domain.runExclusive(runnable);
	}

	public static <T> T runExclusiveDefault(RunnableWithResult<T> runnable)
			throws InterruptedException {
		if (headless) {
			return CommandExecutor.run(runnable);
		}
		return runExclusive(getEditingDomain(), runnable);
	}

	/**
	 * runExclusive returns Object, so the cast to T is unchecked.
	 */
	public static <T> T runExclusive(TransactionalEditingDomain domain,
			RunnableWithResult<T> runnable) throws InterruptedException {
		return (T) domain.runExclusive(runnable);
	}

	/**
	 * EMF's createPrivilegedRunnable lends the calling thread's transaction to whichever thread
	 * later runs the wrapper. In headless mode the runnable is returned unchanged.
	 */
	public static <T> RunnableWithResult<T> createPrivilegedResult(
			RunnableWithResult<T> runnable) throws InterruptedException {
		if (headless) {
			return runnable;
		}
		return (RunnableWithResult<T>) getEditingDomain().createPrivilegedRunnable(runnable);
	}

	public static <T> RunnableWithResult<T> createPrivilegedRunnable(
			TransactionalEditingDomain domain, RunnableWithResult<T> runnable)
			throws InterruptedException {
		return (RunnableWithResult<T>) domain.createPrivilegedRunnable(runnable);
	}

	/**
	 * Headless mode returns the argument; otherwise the default domain wraps it.
	 */
	public static Runnable createPrivilegedDefault(final Runnable runnable) {
		if (headless) {
			return runnable;
		}
		return createPrivilegedRunnableInDomain(getEditingDomain(), runnable);
	}

	public static Runnable createPrivilegedRunnableInDomain(
			TransactionalEditingDomain domain, final Runnable runnable) {
		return domain.createPrivilegedRunnable(runnable);
	}

	/**
	 * Headless mode returns the argument unchanged.
	 */
	public static Runnable createPrivilegedIfActive(final Runnable runnable) {
		if (headless) {
			return runnable;
		}
		return createPrivilegedIfActive(getEditingDomain(), runnable);
	}

	/**
	 * Wraps only when this thread owns an active transaction; otherwise the original runnable is
	 * returned.
	 */
	public static Runnable createPrivilegedIfActive(
			TransactionalEditingDomain domain, final Runnable runnable) {
		if (isInTransaction(domain)) {
			return domain.createPrivilegedRunnable(runnable);
		}

		return runnable;
	}

	/**
	 * In headless mode a null handler returns the runnable unchanged. Otherwise, and always
	 * outside headless mode, it is wrapped, even when the handler is null.
	 */
	public static <T> RunnableWithResult<T> wrapWithHandler(
			RunnableWithResult<T> runnable, ExceptionHandler handler) {
		if (headless) {
			if (handler == null) {
				return runnable;
			}
			return new SafeOperationTask.RunnableWithResultTask<>(runnable, handler);
		}

		return wrapWithHandler(getEditingDomain(), runnable, handler);
	}

	/**
	 * The wrapper runs the runnable under the domain's exclusive access and reports failures to
	 * the handler.
	 */
	public static <T> RunnableWithResult<T> wrapWithHandler(
			TransactionalEditingDomain domain, RunnableWithResult<T> runnable,
			ExceptionHandler handler) {
		return new ExclusiveRunnableWithResult<>(domain, runnable, handler);
	}

	/**
	 * The RunnableWithResult check comes before the headless check, so such runnables take the
	 * result path in both modes.
	 */
	public static Runnable wrapWithHandler(Runnable runnable,
			ExceptionHandler handler) {
		if ((runnable instanceof RunnableWithResult)) {
			return wrapWithHandler((RunnableWithResult) runnable, handler);
		}
		if (headless) {
			if (handler == null) {
				return runnable;
			}
			return new SafeOperationTask.RunnableTask(runnable, handler);
		}

		return wrapWithHandler(getEditingDomain(), runnable, handler);
	}

	/**
	 * Plain runnables get an ExclusiveRunnable; result runnables are passed to the typed overload.
	 */
	public static Runnable wrapWithHandler(TransactionalEditingDomain domain,
			Runnable runnable, ExceptionHandler handler) {
		if ((runnable instanceof RunnableWithResult)) {
			return wrapWithHandler(domain, (RunnableWithResult) runnable,
					handler);
		}
		return new ExclusiveRunnable(domain, runnable, handler);
	}

	/**
	 * Returns a transaction only if it is active and owned by the current thread; one held by
	 * another thread gives null. The cast requires an InternalTransactionalEditingDomain.
	 */
	public static Transaction getActiveTransaction(
			TransactionalEditingDomain domain) {
		InternalTransaction candidate = ((InternalTransactionalEditingDomain) domain)
				.getActiveTransaction();

		return (candidate != null) && (candidate.isActive())
				&& (candidate.getOwner() == Thread.currentThread()) ? candidate
				: null;
	}

	/**
	 * In headless mode this, isReadOnlyDefault and isWritableDefault all return true at once.
	 */
	public static boolean isInTransactionDefault() {
		if (headless) {
			return true;
		}
		return isInTransaction(getEditingDomain());
	}

	public static boolean isInTransaction(TransactionalEditingDomain domain) {
		if (getActiveTransaction(domain) != null) {
			return true;
		}
		return false;
	}

	public static boolean isReadOnlyDefault() {
		if (headless) {
			return true;
		}
		return isReadOnlyTransaction(getEditingDomain());
	}

	/**
	 * With no transaction of this thread, both this and isWritableTransaction return false.
	 */
	public static boolean isReadOnlyTransaction(
			TransactionalEditingDomain domain) {
		Transaction transaction = getActiveTransaction(domain);
		if ((transaction != null) && (transaction.isReadOnly())) {
			return true;
		}
		return false;
	}

	public static boolean isWritableDefault() {
		if (headless) {
			return true;
		}
		return isWritableTransaction(getEditingDomain());
	}

	public static boolean isWritableTransaction(
			TransactionalEditingDomain domain) {
		Transaction transaction = getActiveTransaction(domain);
		if ((transaction != null) && (!transaction.isReadOnly())) {
			return true;
		}
		return false;
	}

	/**
	 * Assert.isTrue throws an AssertionFailedException when the condition is false.
	 */
	public static void assertInTransaction(TransactionalEditingDomain domain) {
		Assert.isTrue(isInTransaction(domain));
	}

	public static void assertReadOnly(TransactionalEditingDomain domain) {
		Assert.isTrue(isReadOnlyTransaction(domain));
	}

	public static void assertWritable(TransactionalEditingDomain domain) {
		Assert.isTrue(isWritableTransaction(domain));
	}

	public static void assertInTransactionDefault() {
		Assert.isTrue(isInTransactionDefault());
	}

	public static void assertReadOnlyDefault() {
		Assert.isTrue(isReadOnlyDefault());
	}

	public static void assertWritableDefault() {
		Assert.isTrue(isWritableDefault());
	}

	/**
	 * rethrow runs first, so if the monitor throws, the result is never returned.
	 */
	public static <T> T checkResult(T result,
			InterruptionAwareMonitor monitor) throws InterruptedException {
		monitor.rethrow();

		return result;
	}
}
