/*
 * Saves the UML packages in the current selection that sit directly in a resource, passing them to
 * SaveOperations.saveModels with the CLOSING close state. It does nothing when no package
 * qualifies. The runnable context for the save comes from the active workbench window, or else
 * from the site's progress service. updateElement sets a menu or toolbar icon from the element's
 * parameter map.
 */
package com.velmetia.umllab.handlers;

import com.velmetia.umllab.managers.impl.ResourceCloser;
import com.velmetia.obf.save.SaveOperations;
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

public class ModelSaveHandler extends AbstractHandler implements IElementUpdater {

	public ModelSaveHandler() {
	}

	/**
	 * the command has been executed, so extract the needed information
	 * from the application context.
	 */
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Throws ExecutionException when no site is active, so site needs no null check below.
		IWorkbenchSite site = HandlerUtil.getActiveSiteChecked(event);

		
		IRunnableContext runnableContext = HandlerUtil.getActiveWorkbenchWindow(event);
		if (runnableContext == null) {
			runnableContext = (IRunnableContext) site.getService(IProgressService.class);

			if (runnableContext == null) {
				// Fails the command rather than saving without any context.
				throw new ExecutionException("No runnable context found while executing " + event.getCommand().getId());
			}
		}

		/*
		 * Get the selection in the active workbench part and determine all
		 * selected models.
		 */
		final IStructuredSelection selection = (IStructuredSelection) HandlerUtil.getCurrentSelectionChecked(event);

                final List elementsToSave = selection.toList();
                
		
		CollectionFilters.CastTransformer toPackage = new CollectionFilters.CastTransformer(org.eclipse.uml2.uml.Package.class) {
                
			@Override
			protected boolean matchesElement(Object object) {
				// eDirectResource is non-null only for an object held directly in a resource's
				// contents, so a package nested inside another package is not saved on its own.
				return isDirectlyInResource((org.eclipse.uml2.uml.Package) object);
			}

			protected boolean isDirectlyInResource(org.eclipse.uml2.uml.Package model) {
				// only packages that are directly contained in a resource
				return ((InternalEObject) model).eDirectResource() != null;
			}
		};

		List selectedModels = CollectionFilters.transformList(elementsToSave, toPackage, toPackage);

		
		// An empty filter result skips the save call entirely.
		if (!selectedModels.isEmpty()) {
			SaveOperations.saveModels(selectedModels, null, site, runnableContext, ResourceCloser.CloseState.CLOSING);
		}
                
		
		return null;
	}
        
    @Override
    public void updateElement(UIElement element, Map map) {
        element.setIcon(IconUtils.iconFromProperties(map));
    }    
}
