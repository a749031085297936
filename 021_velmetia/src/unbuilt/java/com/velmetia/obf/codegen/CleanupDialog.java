/*
 * Shows the files associated with a UML package in a filterable, sorted tree and lets the user
 * drop files from it, either by double-click or with the remove button. Removal only edits a local
 * copy of the list and records each removed file in removedFiles. Nothing reaches the profile
 * manager until execute is called. It then turns the recorded files into exclude calls on a
 * recorder for the same package and runs them.
 */
package com.velmetia.obf.codegen;

import com.velmetia.obf.widgets.FilteredTree;
import com.velmetia.obf.recording.CommandRecorder;
import com.velmetia.obf.profiles.ProfileManager;
import com.velmetia.obf.profiles.ProfileManagerFactory;
import com.velmetia.obf.providers.FileLabelProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.uml2.uml.Package;

public class CleanupDialog extends TitleAreaDialog {

	private final Package model;
	/**
	 * Files chosen for removal, kept in the order they were picked; picking the same file twice
	 * stores it once.
	 */
	private final Set<IFile> removedFiles;
	
	private FilteredTree<IFile> filteredTree;
	
	public CleanupDialog(Shell parentShell, Package selectedPackage) {
		super(parentShell);
		model = selectedPackage;
		removedFiles = new LinkedHashSet<>();
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Cleanup Associated Files");
		setMessage("Remove files here to exclude them from further automatic reverse engineering.");
		
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(new GridLayout(1, false));
		
		Composite composite = new Composite(container, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		ProfileManager manager = ProfileManagerFactory.getInstance().getManager();
		// The manager's files are copied into a new list, so removals below change only what this
		// dialog shows. That same list object backs the content provider and both removal
		// listeners.
		@SuppressWarnings("unchecked")
		List<IFile> associatedFiles = new ArrayList<IFile>(manager.getAssociatedFiles(model));
		// Sorting compares toString text with String.compareTo, which is case-sensitive, so text
		// starting with an uppercase letter comes before lowercase.
		Collections.sort(associatedFiles, new Comparator<IFile>() {
			public int compare(IFile o1, IFile o2) {
				return o1.toString().compareTo(o2.toString());
			}
		});
		
		IDoubleClickListener doubleClickListener = new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				removeSelectedFiles(associatedFiles);
			}
		};

		FilteredTree.ListContentProvider contentProvider = new FilteredTree.ListContentProvider(associatedFiles);
		filteredTree = new FilteredTree<IFile>(composite, "Associated Files", null, new FileLabelProvider(), contentProvider, new ViewerFilter[0]);
		filteredTree.getViewer().addDoubleClickListener(doubleClickListener);
		filteredTree.setInitialText("type filter text");
		// The viewer gets a fixed placeholder input; the files themselves reach the tree through
		// the content provider built from the list.
		filteredTree.getViewer().setInput(FilteredTree.Placeholder.EMPTY);
		
		Composite buttonComposite = new Composite(composite, SWT.NONE);
		buttonComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		buttonComposite.setLayout(new GridLayout());
		Button removeButton = new Button(buttonComposite, SWT.PUSH);
		removeButton.setText("Remove Selected Files");
		removeButton.setToolTipText("Removes the selected file from the list of associated files.");
		
		removeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				removeSelectedFiles(associatedFiles);
			}
		});
		
		filteredTree.refresh();
		return container;
	}
	
	/**
	 * Records every IFile in the current selection, then drops the whole selection from the shown
	 * list and refreshes the tree. With an empty selection only the refresh happens. Entries that
	 * are not IFile leave the list but are never recorded.
	 */
	private void removeSelectedFiles(Collection<IFile> files) {
		List<?> selection = ((IStructuredSelection)filteredTree.getSelection()).toList();
		for (Object obj : selection) {
			if (obj instanceof IFile) {
				removedFiles.add((IFile)obj);
			}
		}
		files.removeAll(selection);
		filteredTree.refresh();
	}
	
	/**
	 * Executes the changes made to the associated files.
	 */
	public void execute() {
		// Each recorded file becomes one exclude call on a recorder for the dialog's package; with
		// no removals the recorder still runs, with nothing queued.
		ProfileManager manager = ProfileManagerFactory.getInstance().getManager();
		CommandRecorder rec = manager.createRecorder(model);
		for (IFile file : removedFiles) {
			rec.excludeFile(file);
		}
		rec.runCommands(true, true);
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected Point getInitialSize() {
		// Initial width and height in pixels; isResizable lets the user change them afterwards.
		return new Point(750, 470);
	}

}
