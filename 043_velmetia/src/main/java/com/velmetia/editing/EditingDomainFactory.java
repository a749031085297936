/*
 * Builds transactional editing domains for resource sets. Each domain gets a workspace command
 * stack on the given operation history and an adapter factory from the global registry, and is
 * mapped to its resource set. It then gets validators, default transaction options and listeners,
 * is passed to the plugin, and finally gets a workspace synchronizer. A static field holds the
 * most recently constructed factory, which getInstance returns.
 */
package com.velmetia.editing;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.transaction.Transaction;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.impl.ReadOnlyValidatorImpl;
import org.eclipse.emf.transaction.impl.TransactionValidator;
import org.eclipse.emf.workspace.AbstractResourceUndoContextPolicy;
import org.eclipse.emf.workspace.IResourceUndoContextPolicy;
import org.eclipse.emf.workspace.WorkspaceEditingDomainFactory;
import org.eclipse.emf.workspace.impl.WorkspaceCommandStackImpl;
import org.eclipse.emf.workspace.util.WorkspaceSynchronizer;

import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.emf.util.UmlLabUtil;
import com.velmetia.umllab.validation.ModelChangeListener;

/**
 * Creates the transactional editing domains on locked resource sets, with validators
 * that accept every transaction and the model listeners attached.
 */
@SuppressWarnings("restriction")
public class EditingDomainFactory extends WorkspaceEditingDomainFactory {
	
	/**
	 * Built once in the static initializer and wrapped unmodifiable, so callers can't change it.
	 * Every domain created here starts its transactions with these options; options given to a
	 * single transaction override them (see TracingEditingDomain.startTransaction).
	 */
	public static final Map<?, ?> DEFAULT_OPTIONS;
	static {
		Map<Object, Object> m = new LinkedHashMap<Object, Object>();
		m.put("validate_edit", true);
		DEFAULT_OPTIONS = Collections.unmodifiableMap(m);
	}
	
	public interface DomainCallback { void onDomainCreated(TracingEditingDomain newEditor); }  
	
	/**
	 * Validator that accepts every transaction.
	 */
	@SuppressWarnings("restriction")
	private final static class OkValidator extends ReadOnlyValidatorImpl { 
		/**
		 * Returns OK_STATUS whatever the transaction changed, so this validator never reports a
		 * problem that would stop a commit.
		 */
		public IStatus validate(Transaction transaction) { return Status.OK_STATUS;	}
	}

	/**
	 * Written by the constructor, so it always refers to the factory constructed last, not
	 * necessarily the one getInstance created.
	 */
	private static EditingDomainFactory instance;
	public static EditingDomainFactory getInstance() {
		// Calls TransactionUtils.getEditingDomain() first and checks the field again afterwards,
		// so a factory is constructed here only if the field is still null after that call.
		if(instance == null) {
			TransactionUtils.getEditingDomain();
			if(instance == null) {
				new EditingDomainFactory();
			}
		}
		return instance;
	}
	
	/**
	 * Each construction replaces the shared instance.
	 */
	public EditingDomainFactory() {
		instance = this;
	}
	
	/**
	 * A new ResourceWatcher is made for each domain and receives that domain's workspace change
	 * callbacks.
	 */
	private WorkspaceSynchronizer.Delegate createSynchronizerDelegate() {
		return new ResourceWatcher();
	}

	/**
	 * Creates a new editing domain on a new {@link LockedResourceSet}.
	 */
	public synchronized TransactionalEditingDomain createEditingDomain(final IOperationHistory operationHistory){
		return createEditingDomain(new LockedResourceSet(), operationHistory);
	}

	/**
	 * Both create methods synchronize on the factory, so domains are built one at a time. The
	 * resource set is configured before the domain wraps it.
	 */
	public synchronized TransactionalEditingDomain createEditingDomain(ResourceSet rset, IOperationHistory operationHistory){
		final UmlLabUtil helper = UmlLabUtil.getInstance();
		helper.configureResourceSet(rset);
		WorkspaceCommandStackImpl cs = new WorkspaceCommandStackImpl(operationHistory);
		// EMF Workspace 1.1, the only version served, has no pluggable undo-context policy, so
		// getResourceUndoContextPolicy() is not installed on the stack.
		
		@SuppressWarnings("restriction")
		ComposedAdapterFactory af = new ComposedAdapterFactory(ComposedAdapterFactory.Descriptor.Registry.INSTANCE);
		
		TracingEditingDomain result = new TracingEditingDomain(af, cs, rset);
		// Records the resource-set-to-domain mapping, which lets
		// TransactionUtil.getEditingDomain(rset) resolve to this domain.
		// LockedResourceSet.getEditingDomain relies on this lookup.
		mapResourceSet(result);
		
		// Read-write and read-only transactions each get a fresh OkValidator.
		result.setValidatorFactory(new TransactionValidator.Factory() {
			public TransactionValidator createReadWriteValidator() { return new OkValidator(); } 
			public TransactionValidator createReadOnlyValidator() { return new OkValidator(); }
		});
		
		if(DEFAULT_OPTIONS!=null) {
			result.setDefaultTransactionOptions(DEFAULT_OPTIONS);
		}
		
	    result.addResourceSetListener(new ModelResourceListener());
	    result.addResourceSetListener(new ModifiedStateListener());
	    result.addResourceSetListener(new ModelChangeListener());
	    
	    // Runs after the listeners are attached and before the synchronizer starts reporting
	    // workspace changes.
	    UmlLabPlugin.getInstance().initializeEditingDomains(result);

		// The synchronizer is not kept in a variable; it reports workspace changes for this domain
		// to the delegate.
		new WorkspaceSynchronizer(result, createSynchronizerDelegate());
		return result;
	}
	
	/**
	 * The policy decides which resources a change puts into the undo context. Returning true
	 * selects the base policy's pessimistic handling of cross-references.
	 */
	protected IResourceUndoContextPolicy getResourceUndoContextPolicy() {
		return new AbstractResourceUndoContextPolicy() {
			@Override
			protected boolean pessimisticCrossReferences() {
				return true;
			}

			// Example: setting a persistent attribute is passed to the base policy, which adds the
			// object's resource to affectedResources; setting a transient one adds nothing.
			@Override
			protected void objectChange(Set<Resource> affectedResources,
					EObject affectedObject, Notification notification) {
				// changes to transient features don't affect the undo context
				if (!((EStructuralFeature) notification.getFeature())
						.isTransient())
					super.objectChange(affectedResources, affectedObject,
							notification);
			}
		};
	}
	
}
