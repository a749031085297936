/*
 * Lets the user pick files to drop from the set of files associated with a model package.
 * createDialogArea fetches the package's associated files from the FileAssociationManager, sorts
 * them by their string form and shows them in a filterable tree. The remove button and a
 * double-click both move the selected files out of that list and into excludedFiles. Nothing
 * reaches the associations until execute is called; it marks each collected file as excluded on
 * the package's associator and then applies the changes.
 */
package com.velmetia.obf.roundtrip;

import com.velmetia.obf.associators.ModelFileAssociator;
import com.velmetia.obf.fileassociations.FileAssociationManager;
import com.velmetia.obf.fileassociations.FileAssociations;
import com.velmetia.diagrams.filter.FilteredTree;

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
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.uml2.uml.Package;

public class CleanupAssociatedFilesDialog extends TitleAreaDialog {

    private final Package modelPackage;

    /**
     * Files the user removed in this dialog. The LinkedHashSet keeps removal order and ignores a
     * file added twice, and in this class only execute reads the set.
     */
    private final Set<IFile> excludedFiles;

    /**
     * Assigned in createDialogArea, so removeSelectedFiles must not run before the dialog area has
     * been built.
     */
    private FilteredTree<IFile> filesViewer;

    public CleanupAssociatedFilesDialog(Shell shell, Package modelPackage) {
        super(shell);
        this.modelPackage = modelPackage;

        this.excludedFiles = new LinkedHashSet<IFile>();
    }

    protected Control createDialogArea(Composite parent) {
        setTitle("Cleanup Associated Files");
        setMessage("Remove files here to exclude them from further automatic reverse engineering.");

        Composite dialogArea = new Composite(parent, SWT.NONE);
        dialogArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        dialogArea.setLayout(new GridLayout(1, false));

        Composite overviewArea = new Composite(dialogArea, SWT.NONE);
        overviewArea.setLayout(new GridLayout(1, false));
        overviewArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        FileAssociations fileAssociations = FileAssociationManager.getInstance()
            .getFileAssociations();
        // Copied into a new ArrayList, so the sorting and removals below change this list and not
        // the collection returned by getAssociatedFiles. It is final so the anonymous listeners
        // can capture it.
        final List<IFile> associatedFiles = new ArrayList<IFile>(fileAssociations
            .getAssociatedFiles(modelPackage));

        // Sorts alphabetically by each file's string form. The raw Comparator casts once in
        // compare and delegates to the typed compareFiles.
        Collections.sort(associatedFiles, new Comparator() {
            public int compareFiles(IFile o1, IFile o2) {
                return o1.toString().compareTo(o2.toString());
            }

            public int compare(Object o1, Object o2) {
                return compareFiles((IFile) o1, (IFile) o2);
            }
        });

        // A double-click on a row removes the current selection, exactly as the button does.
        IDoubleClickListener doubleClickListener = new IDoubleClickListener() {
            public void doubleClick(DoubleClickEvent event) {
                removeSelectedFiles(associatedFiles);
            }
        };

        FilteredTree.CollectionItemProvider<IFile> contentProvider = new FilteredTree.CollectionItemProvider<IFile>(
            associatedFiles);
        filesViewer = new FilteredTree<IFile>(overviewArea, "Associated Files", null,
            new WorkbenchLabelProvider(), contentProvider, new ViewerFilter[0]);
        filesViewer.getViewer().addDoubleClickListener(doubleClickListener);
        filesViewer.setInitialText("type filter text");
        // Setting the input makes the viewer ask the content provider for its items, which are
        // built from the list passed to its constructor.
        filesViewer.getViewer().setInput(FilteredTree.ItemProvider.ROOT_MARKER);

        final Composite buttonGroup = new Composite(overviewArea, SWT.NONE);
        buttonGroup.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        buttonGroup.setLayout(new GridLayout());

        Button button = new Button(buttonGroup, SWT.PUSH);
        button.setText("Remove Selected Files");
        button.setToolTipText("Removes the selected file from the list of associated files.");
        button.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                removeSelectedFiles(associatedFiles);
            }
        });

        filesViewer.refresh();

        return dialogArea;
    }

    /**
     * Works from the tree's current selection. Each selected IFile is recorded in excludedFiles,
     * the selected objects are removed from the shown list, and the tree is refreshed so they
     * disappear. An empty selection changes nothing.
     */
    private void removeSelectedFiles(Collection<IFile> associatedFiles) {
        IStructuredSelection selection = (IStructuredSelection) filesViewer.getSelection();
        List<?> elements = selection.toList();

        for (Object object : elements) {
            if (object instanceof IFile) {
                excludedFiles.add((IFile) object);
            }
        }
        associatedFiles.removeAll(elements);
        filesViewer.refresh();
    }

    /**
     * Applies the exclusions. Each collected file is excluded on the model package's associator,
     * then applyChanges(true, true) runs once after the loop. It also runs when no file was
     * removed.
     */
    public void execute() {
        FileAssociationManager manager = FileAssociationManager.getInstance();
        FileAssociations fileAssociations = manager.getFileAssociations();
        ModelFileAssociator associator = fileAssociations.getAssociator(modelPackage);
        for (IFile file : excludedFiles) {
            associator.exclude(file);
        }
        associator.applyChanges(true, true);
    }

    /**
     * Fixed starting size of 750 by 470 pixels; isResizable lets the user change it afterwards.
     */
    protected Point getInitialSize() {
        return new Point(750, 470);
    }

    protected boolean isResizable() {
        return true;
    }
}
