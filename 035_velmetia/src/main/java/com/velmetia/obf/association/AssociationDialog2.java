/*
 * Hosts an AssociationDialog content panel for editing an association inside a resizable
 * title-area dialog with OK, Cancel and Apply buttons. OK and Apply both push the panel's edits
 * into the model with updateModels and then run a RefreshDiagramCommand on the editor's command
 * stack. OK also closes the dialog, and closing releases the panel's bindings. The panel exists
 * only after createDialogArea, so setTypes and refresh do nothing before then.
 */
package com.velmetia.obf.association;

import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.command.RefreshDiagramCommand;

import org.eclipse.core.runtime.Assert;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Type;

/**
 * Association dialog
 */
public class AssociationDialog2 extends TitleAreaDialog {
	/** Apply button id */
	public static final int APPLY_BUTTON_ID = 2347;
	protected final DiagramEditor context;
	protected final Association association;

	/** content panel */
	protected AssociationDialog contentPanel;


	/** constructor */
	public AssociationDialog2(Shell parentShell, DiagramEditor context, Association association) {
		super(parentShell);
		int style = SWT.RESIZE | getShellStyle();
		setShellStyle(style);
		// A null editor fails here with an assertion error; the association is stored without a
		// check.
		Assert.isNotNull(context);
		this.context = context;
		this.association = association;
	}

	@Override
	protected void initializeBounds() {
		super.initializeBounds();
		// Runs after createDialogArea has built the panel, so the panel can size the shell to its
		// controls once the default bounds are set.
		contentPanel.packShell();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle(Messages.AssocDialog_EditTitle);
		setMessage(Messages.AssocDialog_Description);

		this.contentPanel = new AssociationDialog(parent,4,association);
		contentPanel.createControls();
		// Assumes the parent's layout data is a FormData; any other type throws
		// ClassCastException.
		FormData data = (FormData)parent.getLayoutData();

		// Pins the right edge at 100% of the parent's width, so the panel grows when the shell is
		// resized.
		data.right = new FormAttachment(100);

		return contentPanel;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Standard Button Creation from superclass
		createButton(parent,
				IDialogConstants.OK_ID,IDialogConstants.OK_LABEL,true);

		// Cancel
		createButton(parent,
				IDialogConstants.CANCEL_ID,Messages.Cancel,false);

		// Apply
		createButton(parent,
				APPLY_BUTTON_ID,
				Messages.Apply,
				false);

	}

	@Override
	protected void okPressed() {
		if (contentPanel != null) {
			contentPanel.updateModels();
			executeCommand();
		}
		// The model update and refresh happen before super closes the dialog and sets the OK
		// return code.
		super.okPressed();
	}


	@Override
	protected void buttonPressed(int buttonID) {
		// Apply commits like OK but leaves the dialog open; every other id, including OK and
		// Cancel, goes to the superclass handler.
		if (buttonID == APPLY_BUTTON_ID && contentPanel != null) {
			contentPanel.updateModels();
			executeCommand();
		} else {
			super.buttonPressed(buttonID);
		}
	}

	private void executeCommand() {
		Object adapter = context.getAdapter(CommandStack.class);
		// If the editor offers no command stack, no refresh runs, although updateModels has
		// already changed the model.
		if (adapter != null) {
			CommandStack stack = (CommandStack)adapter;
			stack.execute(new RefreshDiagramCommand(context));
		}
	}
	@Override
	public boolean close() {
		if (contentPanel != null) {
			// Bindings are released before super.close disposes the widgets.
			contentPanel.disposeBindings();
		}
		return super.close();
	}


	/**
	 * Passes the end types to the content panel.
	 * @param endTypes the endTypes to set
	 */
	public void setTypes(Type[] endTypes) {
		if (contentPanel != null) contentPanel.setTypes(endTypes);
	}

	/** Refreshes the content panel */
	public void refresh() {
		if (contentPanel != null) {
			contentPanel.initBindings();
		}
	}


}
