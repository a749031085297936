/*
 * Stand-in for org.eclipse.emf.transaction.ui.provider.TransactionalAdapterFactoryContentProvider
 * (EMF Transaction UI, not served): an adapter factory content provider that reads the model of a
 * transactional editing domain inside read-only transactions.
 */
package org.eclipse.emf.transaction.ui.provider;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.edit.ui.provider.AdapterFactoryContentProvider;
import org.eclipse.emf.transaction.RunnableWithResult;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * A content provider whose tree and property queries run exclusively on the editing domain.
 */
public class TransactionalAdapterFactoryContentProvider extends AdapterFactoryContentProvider {

	private final TransactionalEditingDomain domain;

	public TransactionalAdapterFactoryContentProvider(TransactionalEditingDomain domain,
			AdapterFactory adapterFactory) {
		super(adapterFactory);
		this.domain = domain;
	}

	/**
	 * Runs the runnable in a read-only transaction of the domain (directly when there is no
	 * domain) and returns its result; null when the thread is interrupted while waiting.
	 */
	protected <T> T run(RunnableWithResult<? extends T> runnable) {
		if (domain == null) {
			runnable.run();
			return runnable.getResult();
		}
		try {
			domain.runExclusive(runnable);
			return runnable.getResult();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}

	/**
	 * Wraps a property source so that it, too, reads and writes through the domain.
	 */
	protected IPropertySource wrap(IPropertySource propertySource) {
		return (propertySource == null) ? null : new TransactionalPropertySource(domain, propertySource);
	}

	@Override
	public Object[] getElements(final Object object) {
		return run(new RunnableWithResult.Impl<Object[]>() {
			public void run() {
				setResult(TransactionalAdapterFactoryContentProvider.super.getElements(object));
			}
		});
	}

	@Override
	public Object[] getChildren(final Object object) {
		return run(new RunnableWithResult.Impl<Object[]>() {
			public void run() {
				setResult(TransactionalAdapterFactoryContentProvider.super.getChildren(object));
			}
		});
	}

	@Override
	public boolean hasChildren(final Object object) {
		Boolean result = run(new RunnableWithResult.Impl<Boolean>() {
			public void run() {
				setResult(TransactionalAdapterFactoryContentProvider.super.hasChildren(object));
			}
		});
		return result != null && result.booleanValue();
	}

	@Override
	public Object getParent(final Object object) {
		return run(new RunnableWithResult.Impl<Object>() {
			public void run() {
				setResult(TransactionalAdapterFactoryContentProvider.super.getParent(object));
			}
		});
	}

	@Override
	public IPropertySource getPropertySource(final Object object) {
		return run(new RunnableWithResult.Impl<IPropertySource>() {
			public void run() {
				setResult(TransactionalAdapterFactoryContentProvider.super.getPropertySource(object));
			}
		});
	}
}
