/*
 * Deletes the UML elements that the inherited selection handling collects. run copies them into an
 * array and asks for confirmation with the active view's shell. Only when confirmed does it run a
 * DeleteCommand through the shared OperationRunner. The action icon comes from the parameters map
 * that the extension registry passes in.
 */
package com.velmetia.umllab.ui.actions;

import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.obf.delete.DeleteCommand;
import com.velmetia.obf.save.OperationRunner;
import com.velmetia.obf.ui.UiHelper;
import com.velmetia.obf.ui.IconUtils;

import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.uml2.uml.Element;

public class ElementCommandDelegate extends ElementSelectionDelegate implements IExecutableExtension {

	private Map<?, ?> parameters;

	public ElementCommandDelegate() {
		super();
	}

	@Override
	public void run(IAction action) {

		try {
			// Copying into an array fixes the element set for this run, since the list is cleared
			// and refilled on each selection change.
			EObject[] model = selectedElements.toArray(new Element[selectedElements.size()]);
					
			if (UiHelper.confirmNamespaceDeletion(getActiveView().getSite().getShell(),
					model)) {

				OperationRunner.getInstance().runAndGet(
						new DeleteCommand.Parameters(model));
			}
			
		} catch (OperationExecutor.OperationException e) {
			// OperationException is checked and run cannot declare it, so it is rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		super.setActivePart(action, targetPart);
		// Depends on setInitializationData having stored the map first; if the data was not a Map,
		// parameters is still null here.
		action.setImageDescriptor(IconUtils.iconFromProperties(parameters));
	}

	/**
	 * Extract the parameters from the plugin.xml
	 */
	public void setInitializationData(IConfigurationElement config,
			String propertyName, Object data) throws CoreException {

		if (data instanceof Map<?, ?>) {
			parameters = (Map<?, ?>)data;
		}
	}
}
