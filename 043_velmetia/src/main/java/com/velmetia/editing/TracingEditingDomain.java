/*
 * Extends the transactional editing domain so that each transaction starts with the domain's
 * default options, overridden by its own. It also installs a change recorder that keeps listening
 * to an object whose container it still records. Outside a transaction, that recorder sets a
 * per-thread validate-edit marker for the length of one notification.
 */
package com.velmetia.editing;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.transaction.TransactionalCommandStack;
import org.eclipse.emf.transaction.impl.InternalTransaction;
import org.eclipse.emf.transaction.impl.InternalTransactionalEditingDomain;
import org.eclipse.emf.transaction.impl.TransactionChangeRecorder;
import org.eclipse.emf.transaction.impl.TransactionalEditingDomainImpl;
import org.eclipse.emf.transaction.util.TransactionUtil;
import org.eclipse.emf.transaction.util.ValidateEditSupport;

import com.velmetia.uml.messages.UmlLabPlugin;

public class TracingEditingDomain extends TransactionalEditingDomainImpl {
	/**
	 * Read once, when the class is initialized.
	 */
	private static final boolean traceRiskyLocks = UmlLabPlugin.shouldTrace(
			"com.velmetia.umllab/debug/traceRiskyLocks");

	public TracingEditingDomain(AdapterFactory adapterFactory,
			ResourceSet resourceSet) {
		super(adapterFactory, resourceSet);
	}

	public TracingEditingDomain(AdapterFactory adapterFactory,
			TransactionalCommandStack stack, ResourceSet resourceSet) {
		super(adapterFactory, stack, resourceSet);
	}

	public TracingEditingDomain(AdapterFactory adapterFactory, TransactionalCommandStack stack) {
		super(adapterFactory, stack);
	}

	public TracingEditingDomain(AdapterFactory adapterFactory) {
		super(adapterFactory);
	}

	/**
	 * Must not be null: startTransaction copies it into a new HashMap.
	 */
	private Map<?, ?> defaultTransactionOptions = Collections.emptyMap();

	/**
	 * Options that every transaction of this domain starts with; options given for a transaction
	 * take precedence. (EMF Transaction 1.1, the only version served, has no such setting.)
	 */
	public void setDefaultTransactionOptions(Map<?, ?> options) {
		// Stored by reference, so later changes to the given map affect later transactions.
		defaultTransactionOptions = options;
	}

	/**
	 * The options set by {@link #setDefaultTransactionOptions(Map)}, empty by default.
	 */
	public Map<?, ?> getDefaultTransactionOptions() {
		return defaultTransactionOptions;
	}

	@Override
	public InternalTransaction startTransaction(boolean readOnly, Map options) throws InterruptedException {
		// Example: defaults {validate_edit=true} and options {validate_edit=false, k=1} merge to
		// {validate_edit=false, k=1}; null options yield the defaults alone. The map passed on is
		// always a fresh one.
		Map<Object, Object> merged = new HashMap<Object, Object>(defaultTransactionOptions);
		if (options != null) {
			merged.putAll(options);
		}
		return super.startTransaction(readOnly, merged);
	}

	@Override
	public void activate(InternalTransaction transaction) throws InterruptedException {
		super.activate(transaction);
	}
	
	@Override
	protected TransactionChangeRecorder createChangeRecorder(ResourceSet rset) {
		return new ValidationAwareChangeRecorder(this, rset);
	}
	
	/**
	 * Change recorder that keeps its adapter on objects whose container is still recorded,
	 * and captures the validate-edit support for notifications outside a transaction.
	 */
	private static class ValidationAwareChangeRecorder extends TransactionChangeRecorder {
		/**
		 * Per thread: null means no capture is active; UNSET_MARKER means a capture found no
		 * support.
		 */
		private final ThreadLocal<Object> validatorOverride = new ThreadLocal<Object>();
		private static final Object UNSET_MARKER = new Object();
		/**
		 * True while dispose runs, so adapter removals caused by disposing are not undone by
		 * re-adding the recorder.
		 */
		private boolean disposing;
		
		ValidationAwareChangeRecorder(InternalTransactionalEditingDomain domain, ResourceSet rset) {
			super(domain, rset);
		}
		
		@Override
		public void notifyChanged(Notification notification) {
			// Example: an object loses this adapter while its container still carries it and its
			// resource is null or loaded in this domain; the adapter is re-added and the base
			// class never sees the removal.
			if(notification.getEventType() == Notification.REMOVING_ADAPTER) {
				InternalTransactionalEditingDomain domain = getEditingDomain();
				if(domain != null && ! disposing) {
					Object target = notification.getNotifier();
					if(target instanceof EObject) {
						EObject eTarget = (EObject)target;
						EObject container = eTarget.eContainer();
						if(container != null && container.eAdapters().contains(this)) {
							Resource resource = eTarget.eResource();
							if(resource == null  || (resource.isLoaded() && TransactionUtil.getEditingDomain(resource) == domain)) {
								// the container is still recorded, so keep listening to this object
								addAdapter(eTarget);
								return;
							}
						}
					}
				}
			} else if(! TransactionUtils.isInTransaction(getEditingDomain())) {
				try {
					captureValidateEditSupport();
					super.notifyChanged(notification);
				} finally {
					validatorOverride.set(null);
				}
				return;
			}
			// Events inside a transaction, and removals that don't meet the conditions above,
			// reach the base class unchanged.
			super.notifyChanged(notification);
		}
		
		// The recorder of EMF Transaction 1.1, the only version served, has no validate-edit
		// support of its own: the base support is none.
		public ValidateEditSupport getValidateEditSupport() {
			Object value = validatorOverride.get();
			// Returns null for both no capture and the marker, and the stored object only when a
			// real support was captured.
			return value == null ? null : value == UNSET_MARKER ? null : (ValidateEditSupport)value;
		}
		
		private void captureValidateEditSupport() {
			ValidateEditSupport validateEditSupport = null;
			// The local starts as null, so the marker is what gets stored for this thread.
			if(validateEditSupport == null) {
				validatorOverride.set(UNSET_MARKER);
			} else {
				validatorOverride.set(validateEditSupport);
			}
		}
		
		@Override
		public void unsetTarget(Notifier target) {
			// The base unset logic runs only once this recorder is really gone from the notifier's
			// adapters, e.g. not after notifyChanged re-added it.
			if(target.eAdapters().contains(this)) return;
			super.unsetTarget(target);
		}
		
		@Override
		public void dispose() {
			// A nested dispose during super.dispose returns immediately; the flag is reset even if
			// super.dispose throws.
			if(!disposing) {
				disposing = true;
				try {
					super.dispose();
				} finally {
					disposing = false;
				}
			}
		}
	}

}
