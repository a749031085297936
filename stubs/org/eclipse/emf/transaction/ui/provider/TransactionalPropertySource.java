/*
 * Stand-in for org.eclipse.emf.transaction.ui.provider.TransactionalPropertySource (EMF
 * Transaction UI, not served): a property source that reads inside read-only transactions and
 * writes through the editing domain's command stack.
 */
package org.eclipse.emf.transaction.ui.provider;

import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.emf.transaction.RunnableWithResult;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * Delegates to another property source within transactions of an editing domain.
 */
public class TransactionalPropertySource implements IPropertySource {

	private final TransactionalEditingDomain domain;

	private final IPropertySource propertySource;

	public TransactionalPropertySource(TransactionalEditingDomain domain, IPropertySource propertySource) {
		this.domain = domain;
		this.propertySource = propertySource;
	}

	private <T> T run(RunnableWithResult<? extends T> runnable) {
		try {
			domain.runExclusive(runnable);
			return runnable.getResult();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}

	public Object getEditableValue() {
		return run(new RunnableWithResult.Impl<Object>() {
			public void run() {
				setResult(propertySource.getEditableValue());
			}
		});
	}

	public IPropertyDescriptor[] getPropertyDescriptors() {
		return run(new RunnableWithResult.Impl<IPropertyDescriptor[]>() {
			public void run() {
				setResult(propertySource.getPropertyDescriptors());
			}
		});
	}

	public Object getPropertyValue(final Object id) {
		return run(new RunnableWithResult.Impl<Object>() {
			public void run() {
				setResult(propertySource.getPropertyValue(id));
			}
		});
	}

	public boolean isPropertySet(final Object id) {
		Boolean result = run(new RunnableWithResult.Impl<Boolean>() {
			public void run() {
				setResult(propertySource.isPropertySet(id));
			}
		});
		return result != null && result.booleanValue();
	}

	public void resetPropertyValue(final Object id) {
		domain.getCommandStack().execute(new RecordingCommand(domain) {
			protected void doExecute() {
				propertySource.resetPropertyValue(id);
			}
		});
	}

	public void setPropertyValue(final Object id, final Object value) {
		domain.getCommandStack().execute(new RecordingCommand(domain) {
			protected void doExecute() {
				propertySource.setPropertyValue(id, value);
			}
		});
	}
}
