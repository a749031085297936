package com.velmetia.obf.labelprovider;

import org.eclipse.emf.transaction.ui.provider.TransactionalAdapterFactoryContentProvider;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.edit.provider.IItemPropertySource;
import org.eclipse.emf.transaction.RunnableWithResult;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * Extension to <code>ContentProviderBase</code> that will use
 * <code>TransactionalPropertySource</code>s for the properties of domain model elements.
 */
@SuppressWarnings("restriction")
public class TransactionalPropertySourceProvider extends TransactionalAdapterFactoryContentProvider {

	/**
	 * Added to every set-property command issued by sources created here.
	 */
	private final IUndoContext undoContext;

	/**
	 * Creates a new <code>TransactionalPropertySourceProvider</code> instance.
	 * 
	 * @param aDomain
	 *        the editing domain
	 * @param anAdapterFactory
	 *        the adapter factory
	 * @param undoContext
	 *        the undo context added to property changes
	 */
	public TransactionalPropertySourceProvider(TransactionalEditingDomain aDomain,
			AdapterFactory anAdapterFactory, IUndoContext undoContext) {
		super(aDomain, anAdapterFactory);
		this.undoContext = undoContext;
	}

	/**
	 * @override
	 */
	protected IPropertySource createPropertySource(final Object object, final IItemPropertySource itemSource) {
		// The source is built inside run(...), and the result is passed through wrap(...). Both
		// are inherited from ContentProviderBase.
		return wrap(run(new RunnableWithResult.Impl<IPropertySource>() {
			@Override
            public void run() {
				setResult(new TransactionalPropertySource(object, itemSource, undoContext));
			}
		}));
	}
}
