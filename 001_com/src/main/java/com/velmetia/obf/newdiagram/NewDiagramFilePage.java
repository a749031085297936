/*
 * Wizard page for the new diagram file. It adds a row with a model path field and a browse button
 * under the standard file-creation controls. The page is complete only when the model path ends in
 * ".uml" and the superclass's file checks also pass. The initial model path, file name and
 * container come from the wizard. The file name gets a numeric suffix so it does not clash with an
 * existing file. The wizard supplies the new file's contents and later reads getModelFile to load
 * the model's packages.
 */
package com.velmetia.obf.newdiagram;

import com.velmetia.diagrams.editor.EditorMessages;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.ui.dialogs.WorkspaceResourceDialog;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;

public class NewDiagramFilePage extends WizardNewFileCreationPage {

    /**
     * Compared without regard to letter case against file extensions in the browse dialog's
     * filter.
     */
    private static final String UML_EXTENSION = "uml";

    private Text modelText;
    /**
     * Holds the label, text field and button of the model row, filled in createControl.
     */
    private Collection<Control> controls;

    /**
     * The owning wizard, which supplies the initial contents of the created file.
     */
    protected final NewDiagramWizard wizard;

    private final String initialPath;
    private final String initialFileName;
    private final IPath initialContainer;

    /**
     * Any of the initial values may be null; they are applied only in createControl.
     */
    public NewDiagramFilePage(final NewDiagramWizard wizard, final String name, final IStructuredSelection selection, final String initialPath, final String initialFileName, final IPath initialContainer) {
        super(name, selection);
        this.wizard = wizard;
        this.initialPath = initialPath;
        this.initialFileName = initialFileName;
        this.initialContainer = initialContainer;
    }

    /**
     * Intentionally empty; no advanced controls are shown.
     * 
     * @param parent
     *            Direct parent for the controls.
     */
    protected void createAdvancedControls(final Composite parent) {

    }

    /**
     * Linked resources are not checked, so this step always reports OK.
     */
    protected IStatus validateLinkedResource() {
        return Status.OK_STATUS;
    }

    protected void createLinkTarget() {

    }

    @Override
    public void createControl(final Composite parent) {

        // The superclass builds the standard file controls first, and getControl returns the
        // composite that the model row is appended to.
        super.createControl(parent);
        final Composite composite = (Composite) this.getControl();
        controls = new ArrayList<Control>();
        final Composite root = new Composite(composite, SWT.NONE);
        final GridLayout layout = new GridLayout();
        // Three columns hold the label, the text field and the browse button on one line.
        layout.numColumns = 3;
        layout.marginWidth = 0;
        root.setLayout(layout);
        root.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        final Label label = new Label(root, SWT.NONE);
        label.setText(EditorMessages.NewDiagramWizard_3);
        controls.add(label);

        modelText = new Text(root, SWT.BORDER);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        modelText.setLayoutData(data);
        modelText.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                // Revalidating on every change keeps the page's completion state in step with the
                // typed model path.
                setPageComplete(validatePage());
            }
        });

        controls.add(modelText);

        final Button button = new Button(root, SWT.PUSH);
        button.setText(EditorMessages.NewDiagramWizard_4);
        button.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseUp(MouseEvent e) {
                // Non-file resources such as folders and projects always pass the filter so the
                // user can navigate to a model. Files pass only if their extension is "uml" in any
                // letter case.
                final ViewerFilter filter = new ViewerFilter() {
                    @Override
                    public boolean select(Viewer viewer, Object parentElement, Object element) {
                        if (element instanceof IFile) {
                            String extension = ((IFile) element).getFileExtension();
                            if (extension != null && extension.equalsIgnoreCase(UML_EXTENSION)) {
                                return true;
                            }
                        } else {
                            return true;
                        }
                        return false;
                    }
                };

                final List filters = new ArrayList();
                filters.add(filter);

                // The dialog allows a single selection and takes the filter list built above.
                final IFile[] files = WorkspaceResourceDialog.openFileSelection(getShell(), EditorMessages.NewDiagramWizard_5, EditorMessages.NewDiagramWizard_6, false, null, filters);

                if (files != null && files.length >= 0) {
                    IFile selectedFile = null;
                    // Only the first selected file is used; its full workspace path is put in the
                    // field, and that triggers the modify listener and validation.
                    if (files.length > 0 && files[0] != null) {
                        selectedFile = files[0];
                        String path = selectedFile.getFullPath().toString();
                        modelText.setText(path);
                    }
                }
            }

        });

        controls.add(button);

        if (initialPath != null) {
            // Setting the text here also fires the modify listener, so validation already runs
            // once before the explicit call below.
            modelText.setText(initialPath);
        }
        if (initialFileName != null) {
            // With a container the name is made unique within it; without one only the extension
            // is appended.
            resolveFileName(initialFileName, initialContainer);
        }

        // Messages are cleared after validation, so the page opens without an error line even if
        // it is not yet complete.
        this.setPageComplete(validatePage());
        setMessage(null);
        setErrorMessage(null);
    }

    /**
     * Returns null before createControl has created the field.
     */
    public String getModelPath() {
        if (modelText != null) {
            return modelText.getText();
        }
        return null;
    }

    /**
     * The suffix starts with no number and then goes to 2. For example, "Model" with extension
     * "ext" tries "Model.ext", then "Model2.ext", "Model3.ext", and so on, until no file with that
     * name exists in the container.
     */
    private void resolveFileName(String fileName, IPath path) {
        String newFileName = fileName;
        if (path != null) {
            int nextSuffix = 1;
            IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
            do {
                newFileName = fileName + ((nextSuffix > 1) ? Integer.toString(nextSuffix) : "") + "."
                        + getFileExtension();
                ++nextSuffix;
            } while (workspaceRoot.getFile(path.append(newFileName)) != null
                    && workspaceRoot.getFile(path.append(newFileName)).exists());
            setFileName(newFileName);
            setContainerFullPath(path);
        } else {
            // Without a container no existence check is made, so the name may match an existing
            // file.
            setFileName(newFileName + "." + getFileExtension());
        }
    }

    @Override
    protected boolean validatePage() {
        // Before createControl the field is null, and only the superclass checks apply.
        if (modelText != null ) {
            String text = modelText.getText();
            
            // The model path must end with ".uml", in any letter case, before the superclass file-name
            // checks run.
            boolean validation = text != null && text.toLowerCase(Locale.ROOT).endsWith(".uml");
            if (!validation) {
            	// The error line is cleared and the notice is shown in the normal message area
            	// with error severity.
            	setErrorMessage(null);
            	setMessage("Please select a UML Model", IMessageProvider.ERROR);
            	return false;
            }
        }
        
        return super.validatePage();
        

    }

    String getModelFile() {
        // Unlike getModelPath, this returns null once the text widget is disposed.
        if (modelText != null && !modelText.isDisposed()) {
            return modelText.getText();
        }

        return null;
    }

    @Override
    protected InputStream getInitialContents() {
        // Used by the superclass when it creates the file, so the file's contents depend on the
        // concrete wizard.
        return wizard.getInitialContents();
    }
}
