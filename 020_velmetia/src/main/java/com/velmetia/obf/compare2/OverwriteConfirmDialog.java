/*
 * Dialog that lists files code generation is about to overwrite in up to two checkbox tables, all
 * rows checked at first. Both tables share one CheckStateListener type that keeps uncheckedFiles
 * in line with the current check marks. Pressing OK removes the DifferenceManager's difference for
 * each file still unchecked. A double-click on a row opens an OverwriteCompareHandler on the same
 * manager to show the old and new content. The tables' content is fixed when the dialog area is
 * built, through a sentinel input object.
 */
package com.velmetia.obf.compare2;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import com.velmetia.obf.diff.DifferenceManager;
import com.velmetia.obf.labelprovider.FileStyledLabelProvider;
import com.velmetia.obf.resources.FontFactory;

/**
 * Dialog that asks whether out-of-sync files should be overwritten or not.
 */
public class OverwriteConfirmDialog extends TitleAreaDialog {

	/** The content of the table is fixed. */
	private static final Object EMPTY_INPUT = new Object();

	/**
	 * Used both as the minimum shell size and as the initial size, so the dialog can grow but
	 * never shrink below 610 by 420.
	 */
	private static final int DIALOG_HEIGHT = 420;

	private static final int DIALOG_WIDTH = 610;

	private final DifferenceManager changes;

	/**
	 * Shared by every table in the dialog; a file appears at most once, and the set keeps the
	 * order in which files were unchecked.
	 */
	private final Set<IFile> uncheckedFiles = new LinkedHashSet<IFile>();

	public OverwriteConfirmDialog(DifferenceManager changes, Shell parentShell) {
		super(parentShell);
		this.changes = changes;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setMinimumSize(DIALOG_WIDTH, DIALOG_HEIGHT);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		getShell().setText("UML Lab");
		setTitle("Code Generation");
		setMessage("Local changes may get lost - your review is necessary.");

		Composite dialogArea = new Composite(parent, SWT.NONE);
		dialogArea.setLayout(new GridLayout(1, false));
		dialogArea.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label label = new Label(dialogArea, SWT.NONE);
		label.setText("Some files are not in sync with the model or are dirty in text editors. Code generation will overwrite these \nfiles and any local changes will be lost. Double-click on an entry to see details.");

		// Each section is only added when its set has entries, so the dialog may show zero, one or
		// two tables.
		Set<IFile> filesToOverwrite = changes.getChangedFiles();
		if (filesToOverwrite.size() > 0) {
			addFileSection(dialogArea, filesToOverwrite, "Files to overwrite");
		}

		Set<IFile> dirtyEditors = changes.getGeneratedFiles();
		if (!dirtyEditors.isEmpty()) {
			addFileSection(dialogArea, dirtyEditors, "Dirty editors to overwrite");
		}

		return dialogArea;
	}

	/**
	 * Adds a bold indented heading followed by a checkbox table of the given files that fills the
	 * remaining space.
	 */
	protected void addFileSection(Composite parent, Set<IFile> files, String text) {

		Label label = new Label(parent, SWT.NONE);
		label.setFont(FontFactory.getFont("Segoe UI", 9, SWT.BOLD));
		GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd.verticalIndent = 10;
		gd.horizontalIndent = 10;
		label.setLayoutData(gd);
		label.setText(text);

		CheckboxTableViewer fileCheckboxTableViewer = CheckboxTableViewer.newCheckList(parent, SWT.BORDER);
		FileContentProvider cp = new FileContentProvider(files);

		GridData gd_fileCheckboxTableViewer = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		// Only a small height hint; the fill-and-grab layout data lets the table take the free
		// vertical space.
		gd_fileCheckboxTableViewer.heightHint = 20;
		fileCheckboxTableViewer.getTable().setLayoutData(gd_fileCheckboxTableViewer);
		fileCheckboxTableViewer.setContentProvider(cp);
		// The content provider returns the files only for this sentinel, so any other input would
		// leave the table empty.
		fileCheckboxTableViewer.setInput(EMPTY_INPUT);
		// Checking all rows after the input is set matches the empty uncheckedFiles set at start.
		fileCheckboxTableViewer.setAllChecked(true);
		fileCheckboxTableViewer.setLabelProvider(new FileStyledLabelProvider());
		fileCheckboxTableViewer.addCheckStateListener(new CheckStateListener());

		// Each table gets its own handler, but all of them read the same DifferenceManager.
		fileCheckboxTableViewer.addDoubleClickListener(new OverwriteCompareHandler(changes));
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is the default button, so pressing Enter takes the same path as clicking it.
		Button okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		// Pressing Cancel skips this listener, so no difference is removed.
		okButton.addSelectionListener(new OkSelectionListener());

		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getInitialSize() {
		return new Point(DIALOG_WIDTH, DIALOG_HEIGHT);
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	/**
	 * Updates the list of unchecked files.
	 */
	private final class CheckStateListener implements ICheckStateListener {

		public void checkStateChanged(CheckStateChangedEvent event) {
			Object element = event.getElement();
			// Elements that are not IFile instances are ignored and do not change uncheckedFiles.
			if (element instanceof IFile) {
				IFile file = (IFile) element;
				// Rechecking a file removes it again, so the set always reflects the rows that are
				// currently unchecked.
				if (event.getChecked()) {
					uncheckedFiles.remove(file);
				} else {
					uncheckedFiles.add(file);
				}
			}
		}
	}

	/**
	 * Marks files that should not be overwritten.
	 */
	private final class OkSelectionListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent e) {
			// Only unchecked files lose their difference; checked ones are overwritten.
			for (IFile file : uncheckedFiles) {
				changes.removeDifference(file);
			}
		}
	}

	/**
	 * Provides files for the table viewer.
	 */
	private static class FileContentProvider implements IStructuredContentProvider {

		private final IFile[] files;

		public FileContentProvider(Collection<IFile> files) {
			// Copies the collection into an array and sorts it by the string form of each file's
			// location, so "/a/b.txt" is listed before "/a/c.txt".
			this.files = files.toArray(new IFile[files.size()]);

			// sort by location
			Arrays.sort(this.files, new Comparator<IFile>() {
				public int compare(IFile o1, IFile o2) {
					return o1.getLocation().toString().compareTo(o2.getLocation().toString());
				}
			});
		}

		public void dispose() {
			// do nothing
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			// do nothing
		}

		public Object[] getElements(Object inputElement) {
			if (inputElement == EMPTY_INPUT) {
				return files;
			}
			// Returns null for any input other than the sentinel.
			return null;
		}

	}

}
