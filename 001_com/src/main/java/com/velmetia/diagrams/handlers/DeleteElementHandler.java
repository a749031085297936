/*
 * Deletes the model elements behind the selected edit parts after a dialog that offers Delete or
 * Hide, with Hide handed to HideElementHandler. Each part's command for one shared REQ_DELETE
 * GroupRequest goes into a single compound command. The UML elements of the parts that produced a
 * command are passed to a namespace-deletion confirmation, and the compound runs on the editor's
 * stack only if that confirmation succeeds. It also sets its UI element's icon from the element
 * parameters.
 */
package com.velmetia.diagrams.handlers;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.menus.UIElement;
import org.eclipse.uml2.uml.Element;

import com.velmetia.umllab.dialogs.ToggleMessageDialog;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.ui.UiHelper;
import com.velmetia.obf.ui.IconUtils;

/**
 * Real deleting of underlying elements.
 * 
 */
public class DeleteElementHandler extends AbstractDiagramHandler implements IElementUpdater {

	/**
	 * Don't show delete or hide key for disabling dialog.
	 */
	public static final String DONT_SHOW_DELETE_OR_HIDE_KEY = "com.velmetia.umllab.dontshow.deleteOrHide";

	/** ID of the command. */
	public static final String COMMAND_ID = "com.velmetia.diagrams.editor.deleteElementCommand"; //$NON-NLS-1$

	@SuppressWarnings("unchecked")
	@Override
	public void executeOnEditor(ExecutionEvent event, DiagramEditor editor) {
		final List<EditPart> editParts = getSelectedEditParts(event);
		if (editParts.isEmpty()) {
			return;
		}

		// The codes follow the button order in showConfirmDialog: 0 deletes, 1 hides and -1 ends
		// with no change.
		int returnCode = this.showConfirmDialog(HandlerUtil.getActiveShell(event));
		if (returnCode == -1) {
			return;
		} else if (returnCode == 1) {
			// Hide reuses the same event, so HideElementHandler reads the selection again and
			// hides those elements.
			new HideElementHandler().executeOnEditor(event, editor);
			return;
		}

		// A LinkedHashSet keeps the selection order and drops duplicates when several parts adapt
		// to the same element.
		Set<Element> models = new LinkedHashSet<Element>();

		// The request carries the whole selection, so each part is asked to delete while knowing
		// the full set being deleted.
		final GroupRequest deleteRequest = new GroupRequest(RequestConstants.REQ_DELETE);
		deleteRequest.setEditParts(editParts);

		CompoundCommand command = new CompoundCommand("Delete");//$NON-NLS-1$
		for (EditPart editPart : editParts) {
			Command gefCommand = editPart.getCommand(deleteRequest);
			if (gefCommand != null) {
				command.add(gefCommand);
				// Only parts that returned a command add their element, so the confirmation covers
				// only elements that will actually be deleted.
				Object model = editPart.getAdapter(Element.class);
				if (model != null) {
					models.add((Element) model);
				}
			}
		}

		Element[] modelArray = models.toArray(new Element[models.size()]);
		// If the confirmation is refused, the built compound command is dropped without running.
		if (UiHelper.confirmNamespaceDeletion(HandlerUtil
				.getActiveShell(event), modelArray)) {
			CommandStack commandStack = (CommandStack) editor.getAdapter(CommandStack.class);
			if (commandStack != null) {
				commandStack.execute(command);
			}
		}
	}

	private int showConfirmDialog(Shell activeShell) {
		final String dialogTitle = "Delete Element"; //$NON-NLS-1$
		final String message = "UML Lab distinguishes between deleting elements and hiding them in the diagram. Are you sure that you want to delete the selected elements?\n\n" //$NON-NLS-1$
				+ "Note: Associated source code will be deleted on the next code generator run, too.";
		// The button order fixes the return codes checked in executeOnEditor: Delete is index 0
		// and the default, and Hide is index 1.
		final String[] buttonLabels = { "Delete", "Hide" };
		final int messageType = MessageDialog.QUESTION;
		final int defaultIndex = 0;
		String key = DeleteElementHandler.DONT_SHOW_DELETE_OR_HIDE_KEY;
		final ToggleMessageDialog dialog = new ToggleMessageDialog(activeShell, dialogTitle, null, message,
				messageType, buttonLabels, defaultIndex, key, true);
		return dialog.open();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void updateElement(UIElement element, Map parameters) {
		element.setIcon(IconUtils.iconFromProperties(parameters));
	}
}
