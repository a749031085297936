package com.velmetia.codegen.ui.handlers;

import com.velmetia.obf.codegen.CodeGeneratorDescriptor;
import com.velmetia.editing.TransactionUtils;
import com.velmetia.emf.util.UmlLabUtil;
import com.velmetia.logging.LogMessage;
import com.velmetia.logging.StatusLog;
import com.velmetia.obf.codegen.CodeGenSettings;
import com.velmetia.obf.commands.BaseCommandHandler;
import com.velmetia.obf.commands.BaseCommandHandler.CommandContext;

import java.util.Map;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPageService;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.handlers.RadioState;
import org.eclipse.ui.menus.UIElement;
import org.eclipse.ui.services.IServiceLocator;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.Package;

/**
   This class is the handler for the Code Generator submenu.
 */
public class SetCodeGeneratorHandler extends BaseCommandHandler implements IElementUpdater {

	/**
	 This method is called when the Set Code Generator command is performed.
	 * 
	 * @param event The <code>org.eclipse.core.commands.ExecutionEvent</code> for this event.
	 * @param context The <code>CommandContext</code> for this event.
	 * @throws ExecutionException Should be thrown when an error occurs executing the command.
	 */
	public void execute(ExecutionEvent event, CommandContext context) throws ExecutionException {

		// Choosing the radio item that is already checked would only rewrite the same generator,
		// so nothing is done.
		if (HandlerUtil.matchesRadioState( event )) {
		    return;// we are already in the updated state - do nothing
		}

		final String generatorId = event.getParameter( RadioState.PARAMETER_ID );
		final Package editorModel = UmlLabUtil.getModelRoot (context.getActiveEditor());
		final IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow( event );
		final Package model = (editorModel != null || window == null) ? editorModel : findModel (window);
			
		try {
			// The setting is changed inside a model transaction labelled "Set Code Generator".
			TransactionUtils.executeSyncRunnable(new Runnable() {
				@Override
				public void run() {
					CodeGenSettings.setCodeGenerator(model, generatorId);
				}
			}, "Set Code Generator");
		
			// The radio state is updated only after the transaction returns without an exception,
			// so a failed change keeps the previous check mark.
			HandlerUtil.updateRadioState( event.getCommand(), generatorId );

		} catch (Exception ex) {
			// Failures are logged and not rethrown, so the command framework sees a normal
			// completion.
			StatusLog.getInstance().logWithException(LogMessage.Severity.ERROR, "Unable to set Code Generator to " + generatorId, ex);
		}
	}
	
	/**
	 This method checks the corresponding radio button to the configured code generator.
	 * 
	 * @param element A <code>org.eclipse.ui.menus.UIElement</code> instance.
	 * @param parameters a Map<String, Object>
	 */
	@Override
	public void updateElement(UIElement element, Map parameters) {
		
		// When no model is found, the element's checked state is left unchanged.
		Package model = findModel (element.getServiceLocator());
		if (model != null) {
			Object radioStateParameterValue = parameters.get (RadioState.PARAMETER_ID);
	
			// Stays unchecked when the model has no configured generator.
			boolean checked = false;
			
			CodeGeneratorDescriptor codeGenerator = CodeGenSettings.findCodeGenerator(model);
			if ( codeGenerator != null ) {
				String activeCodeGeneratorID = codeGenerator.getId();
				// Compared by generator id, the value CodeGeneratorMenuContribution puts under
				// RadioState.PARAMETER_ID for each item.
				checked = radioStateParameterValue.equals( activeCodeGeneratorID );
			}

			element.setChecked( checked );
		}

	}

	/**
	 This method identifies the model selected or opened in the active editor.
	 * 
	 * @param locator An <code>org.eclipse.ui.services.IServiceLocator</code> instance.
	 * @return The <code>org.eclipse.uml2.uml.Package</code> selected or opened in the active editor.
	 */
	private Package findModel(IServiceLocator locator) {
		
		// The active editor's model wins. The selection is consulted only when there is no page or
		// editor, or the editor does not adapt to Model.
		IPageService pageService = locator.getService(IPageService.class);
		if (pageService != null) {
			IWorkbenchPage workbenchPage = pageService.getActivePage();
			if (workbenchPage != null) {
				IEditorPart editor = workbenchPage.getActiveEditor();
				if (editor != null) {
					Object model =  editor.getAdapter(Model.class);
					if (model != null) {
						return (Model) model;
					} 
				}
			}
		}
		
		ISelectionService selectionService = locator.getService(ISelectionService.class);
		if (selectionService != null) {
			ISelection selection = selectionService.getSelection();
			if (selection instanceof IStructuredSelection) {
				Object selectedElement = ((IStructuredSelection) selection).getFirstElement();
				// Only the first selected element counts. Only a Model is returned, so a plain
				// Package that is not a Model is not found here.
				if (selectedElement instanceof IAdaptable) {
					Object model =  ((IAdaptable) selectedElement).getAdapter(Model.class);
					if (model != null) {
						return (Model) model;
					} 
				}

			}
		}
		
		// Null when neither the editor nor the selection yields a Model.
		return null;

	}
}
