/*
 * Closes the UML packages in the current selection that a resource holds directly, passing them to
 * ModelSaver with the CLOSING state. execute first finds a runnable context, preferring the active
 * workbench window and falling back to the site's progress service. It then filters the selection
 * down to those packages and does nothing when none remain. updateElement sets the menu or toolbar
 * icon from the command parameters.
 */
package com.velmetia.obf.handlers;

import com.velmetia.umllab.managers.impl.ResourceCloser.CloseState;
import com.velmetia.obf.operations.ModelSaver;
import com.velmetia.obf.ui.CollectionFilters;
import com.velmetia.obf.ui.IconUtils;

import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchSite;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.menus.UIElement;
import org.eclipse.ui.progress.IProgressService;
import org.eclipse.uml2.uml.Package;

public class UnloadPackagesHandler
	extends AbstractHandler
	implements IElementUpdater
{
	public UnloadPackagesHandler()
	{
		super();
	}
	@Override
	public Object execute(ExecutionEvent event)
		throws ExecutionException
	{
		IWorkbenchSite site = HandlerUtil.getActiveSiteChecked(event);
		IRunnableContext context = HandlerUtil.getActiveWorkbenchWindow(event);
		// Without a window or a progress service there is no context to run ModelSaver in, so the
		// command fails with an ExecutionException that names the command id.
		if (context == null) {
			context = (IRunnableContext) site.getService(IProgressService.class);
			if (context == null) {
				throw new ExecutionException("No runnable context found while executing "
						+ event.getCommand().getId());
			}
		}
		IStructuredSelection selection = (IStructuredSelection)
				HandlerUtil.getCurrentSelectionChecked(event);
		List<?> elements = selection.toList();
		// The same object serves as both filter and transformer. matchesElement keeps packages
		// whose eDirectResource is non-null, which are held directly by a resource, and leaves
		// nested packages out.
		CollectionFilters.CastTransformer loadedUnmodifiedFilter =
			new CollectionFilters.CastTransformer(Package.class) {
				protected boolean isLoaded(Package pkg) {
					return ((InternalEObject) pkg).eDirectResource() != null;
				}

				@Override
				protected boolean matchesElement(Object element) {
					return isLoaded((Package) element);
				}
		};
		List<Package> toUnload = CollectionFilters.transformList(elements, 
				loadedUnmodifiedFilter, loadedUnmodifiedFilter);
		// A selection of nested packages only gives an empty list, and ModelSaver is not called.
		if (!toUnload.isEmpty()) {
			// The packages are not unloaded here but passed to ModelSaver with
			// CloseState.CLOSING.
			ModelSaver.saveModels(toUnload, null, site, context,
					CloseState.CLOSING);
		}
		return null;
	}
	@SuppressWarnings("rawtypes")
	@Override
	public void updateElement(UIElement element, Map parameters)
	{
		// The icon comes from the parameters of the UI element being updated.
		element.setIcon(IconUtils.iconFromProperties(parameters));
	}
}
