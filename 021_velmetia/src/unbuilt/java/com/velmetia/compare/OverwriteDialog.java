/*
 * Confirms a code-generation run that would overwrite files. Out-of-sync files and files in dirty
 * editors are taken from the SyncModel and shown in separate checkbox tables, each only when its
 * set is non-empty. Every row starts checked. Unchecking a row adds its file to excludedFiles and
 * checking it again removes it. When OK is pressed, the model is told to ignore each excluded
 * file. Double-clicking a row opens a FileCompareListener comparison against the same model.
 */
package com.velmetia.compare;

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

import com.velmetia.obf.graphics.Fonts;
import com.velmetia.obf.labels.FileLabelProvider;
import com.velmetia.obf.sync.SyncModel;

public class OverwriteDialog extends TitleAreaDialog {
	/**
	 * Sorts the given files once, at construction, by the string form of their location.
	 */
	private static class FileContentProvider implements IStructuredContentProvider {
		private final IFile[] sortedFiles;

		public FileContentProvider(Collection<IFile> files) {
			this.sortedFiles = files.toArray(new IFile[files.size()]);
			Arrays.sort(this.sortedFiles, new Comparator<IFile>() {
				@Override
				public int compare(IFile a, IFile b) {
					// Plain lexicographic order on location strings, so "/a/z.java" comes before
					// "/b/x.java".
					return a.getLocation().toString().compareTo(b.getLocation().toString());
				}
			});
		}

		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		@Override
		public Object[] getElements(Object inputElement) {
			// Rows are returned only for the EMPTY_INPUT sentinel that addFileSection sets as
			// input; any other input gives null.
			if (inputElement == EMPTY_INPUT) {
				return this.sortedFiles;
			}

			return null;
		}
	}

	private final class OkButtonListener extends SelectionAdapter {
		/**
		 * Runs only on OK, so Cancel leaves the model untouched. excludedFiles is shared by both
		 * tables, so exclusions from either section are applied.
		 */
		public void widgetSelected(SelectionEvent e) {
			for (IFile file : excludedFiles) {
				syncModel.ignoreFile(file);
			}
		}
	}

	private final class CheckedFileListener implements ICheckStateListener {
		public void checkStateChanged(CheckStateChangedEvent event) {
			Object element = event.getElement();
			if (element instanceof IFile) {
				IFile file = (IFile)element;
				// A checked row means the file will be overwritten and an unchecked row means it
				// is excluded. The set ignores duplicates and keeps files in the order they were
				// first unchecked.
				if (event.getChecked()) {
					excludedFiles.remove(file);
				} else {
					excludedFiles.add(file);
				}
			}
		}
	}

	/**
	 * WIDTH and HEIGHT serve as both the minimum and the initial size of the shell.
	 */
	private static final int WIDTH = 610;
	private static final int HEIGHT = 420;
	/**
	 * Sentinel compared by identity in FileContentProvider.getElements.
	 */
	private static final Object EMPTY_INPUT = new Object();
	private final SyncModel syncModel;
	private final Set<IFile> excludedFiles = new LinkedHashSet<IFile>();

	public OverwriteDialog(SyncModel syncModel, Shell parentShell) {
		super(parentShell);
		this.syncModel = syncModel;
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setMinimumSize(WIDTH, HEIGHT);
	}

	protected Control createDialogArea(Composite parent) {
		getShell().setText("UML Lab");
		this.setTitle("Code Generation");
		this.setMessage("Local changes may get lost - your review is necessary.");

		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label label = new Label(composite, SWT.NONE);
		label.setText("Some files are not in sync with the model or are dirty in text editors. Code generation will overwrite these \n" + "files and any local changes will be lost. Double-click on an entry to see details.");

		// A section is added only for a non-empty set, so with both sets empty the dialog shows
		// just the label.
		Set set = this.syncModel.getOutOfSyncFiles();
		if (set.size() > 0) {
			this.addFileSection(composite, set, "Files to overwrite");
		}

		set = this.syncModel.getDirtyFiles();
		if (!set.isEmpty()) {
			this.addFileSection(composite, set, "Dirty editors to overwrite");
		}

		return composite;
	}

	protected void addFileSection(Composite parentComposite, Set<IFile> fileSet, String headline) {
		Label headlineLabel = new Label(parentComposite, SWT.NONE);
		headlineLabel.setFont(Fonts.getFont("Segoe UI", 9, SWT.BOLD));
		GridData gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gridData.verticalIndent = 10;
		gridData.horizontalIndent = 10;
		headlineLabel.setLayoutData(gridData);
		headlineLabel.setText(headline);

		CheckboxTableViewer listViewer = CheckboxTableViewer.newCheckList(parentComposite, SWT.BORDER);
		FileContentProvider contentProvider = new FileContentProvider(fileSet);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		// The small height hint combined with vertical grabbing lets the tables share the
		// remaining height rather than size to their rows.
		gridData.heightHint = 20;
		listViewer.getTable().setLayoutData(gridData);
		listViewer.setContentProvider(contentProvider);
		// The input is set before setAllChecked so the rows exist when they are checked. Starting
		// with all rows checked matches an empty excludedFiles.
		listViewer.setInput(EMPTY_INPUT);
		listViewer.setAllChecked(true);
		listViewer.setLabelProvider(new FileLabelProvider());
		listViewer.addCheckStateListener(new CheckedFileListener());
		// Each table gets its own listener, but all of them read the same SyncModel.
		listViewer.addDoubleClickListener(new FileCompareListener(this.syncModel));
	}

	protected void createButtonsForButtonBar(Composite parent) {
		Button button = this.createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		button.addSelectionListener(new OkButtonListener());
		this.createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	protected Point getInitialSize() {
		return new Point(WIDTH, HEIGHT);
	}

	protected boolean isResizable() {
		return true;
	}
}
