/*
 * Asks in a yes/no dialog whether changed templates should be reloaded. The user chooses between
 * reloading everything and a custom selection in a checkbox tree of changed, added and removed
 * templates. The tree is fed by ChangeTreeContentProvider and labelled by ChangeLabelProvider, and
 * both read the templates object as a ResourceChangeSet. Double-clicking an entry opens a
 * comparison through TemplateViewerAdapter.
 */
package com.velmetia.obf.reverseui;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import com.velmetia.codegen.util.ResourceChangeSet;
import com.velmetia.obf.resources.FontFactory;
import com.velmetia.codegen.util.TemplateConfiguration;

/**
 * Dialog asking whether modified templates should be reloaded.
 */
public class ReloadTemplatesDialog extends TitleAreaDialog {
	public static final Object ROOT_NODE = new Object();
	/**
	 * Used in this class only as a ResourceChangeSet. The same object backs the content provider,
	 * the label provider and both change listeners.
	 */
	private final TemplateConfiguration<?> templates;
	/**
	 * Used as both the minimum and the initial shell size, so the dialog can grow past 610 by 420
	 * but not shrink below it.
	 */
	private static final int WIDTH = 610;
	private static final int HEIGHT = 420;
	/**
	 * templates must also be a ResourceChangeSet, since it is cast to one below and fails with
	 * ClassCastException otherwise.
	 */
	public ReloadTemplatesDialog(TemplateConfiguration<?> templates , Shell parentShell) {
		super(parentShell);
		this.templates = templates;
	}
	protected void configureShell(org.eclipse.swt.widgets.Shell newShell) {
		super.configureShell(newShell);
		newShell.setMinimumSize(WIDTH, HEIGHT);
	}
	protected Control createDialogArea(Composite parent) {
		Shell shell = getShell();
		shell.setText("UML Lab");
		setTitle("Templates modified");
		setMessage("Templates are modified. Should UML Lab reload the templates now?\nDoubleclick templates in the tree below to see changes.");
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		final Label label = new Label(composite, SWT.NONE);
		label.setFont(FontFactory.getFont("Segoe UI", 9, SWT.BOLD));
		GridData gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gridData.verticalIndent = 10;		gridData.horizontalIndent = 10;
		label.setLayoutData(gridData);
		label.setText("Configure Template Reloading");
		final Button reloadTemplates= new Button(composite, SWT.RADIO);
		gridData= new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gridData.horizontalIndent = 10;
		reloadTemplates.setLayoutData(gridData);
		reloadTemplates.setText("Reload All Templates.");
		final Button custom= new Button(composite, SWT.RADIO);
		gridData= new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gridData.horizontalIndent = 10;
		custom.setLayoutData(gridData);
		custom.setText("Custom:");
		CheckboxTreeViewer viewer = new CheckboxTreeViewer(composite, SWT.BORDER);
		// false hides kinds with no resources, so only non-empty categories appear at the root.
		ChangeTreeContentProvider contentProvider = new ChangeTreeContentProvider(false, (ResourceChangeSet) templates);
		viewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		viewer.setContentProvider(contentProvider);
		// The input must be the key the content provider stored its root nodes under, or the tree
		// stays empty.
		viewer.setInput(ReverseFilesDialog.treeInput);
		// Check states are set after setInput so the tree items exist. Every resource starts
		// included, matching the reload-all radio selected next.
		viewer.setSubtreeChecked(ResourceChangeSet.ChangeKind.CHANGED_RESOURCES, true);
		viewer.setSubtreeChecked(ResourceChangeSet.ChangeKind.ADDED_RESOURCES, true);
		viewer.setSubtreeChecked(ResourceChangeSet.ChangeKind.REMOVED_RESOURCES, true);
		reloadTemplates.setSelection(true);
		viewer.setLabelProvider(new ChangeLabelProvider((ResourceChangeSet) templates));
		// Selecting reload-all again checks all three kinds and applies them to the change set.
		// The custom radio has no listener of its own.
		reloadTemplates.addSelectionListener(new ChangeSelectionAdapter(true, true, true, contentProvider, (ResourceChangeSet) templates, viewer));
		// Receives the same content provider, change set and viewer as the reload-all adapter.
		viewer.addCheckStateListener(new CheckedStateSyncListener(contentProvider, (ResourceChangeSet) templates, viewer));
		viewer.addCheckStateListener(new ICheckStateListener() {
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				// Any manual check edit moves the radios to custom, since the checked set may no
				// longer cover everything.
				custom.setSelection(true);
				reloadTemplates.setSelection(false);
			}
		});
		viewer.addDoubleClickListener(new TemplateViewerAdapter());
		return composite;
	}
	protected void createButtonsForButtonBar(Composite parent) {
		// Yes returns OK_ID and is the default button; No returns CANCEL_ID.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.YES_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.NO_LABEL, false);
	}
	protected Point getInitialSize() {
		return new Point(WIDTH, HEIGHT);
	}
	protected boolean isResizable() {
		return true;
	}
}
