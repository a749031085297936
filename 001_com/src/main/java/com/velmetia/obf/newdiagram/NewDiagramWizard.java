/*
 * Abstract wizard that creates a diagram file and fills it from a UML package. init takes a root
 * package or a model file from the workbench selection and derives the default model path, file
 * name and container from it. addPages always adds the file page. When no package is known, it
 * also adds a root-package page whose supplier loads the model named on the file page.
 * performFinish creates the file, opens it in the subclass's editor and adds the package's owned
 * types and/or nested packages to the diagram. Subclasses provide the editor ID, the initial file
 * contents and any extra setup of the file page.
 */
package com.velmetia.obf.newdiagram;

import com.velmetia.diagrams.DiagramError;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.commands.AddElementsCommand;
import com.velmetia.obf.umlio.DiagramFileUtil;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.logging.StatusLog;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.editing.TransactionUtils;
import com.velmetia.obf.problem.ResourceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.ContentHandler;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.uml2.uml.Element;

public abstract class NewDiagramWizard extends Wizard implements INewWizard {

    private IStructuredSelection selection;
    /**
     * Taken from the selection in init, or from the root page in performFinish when init found
     * none.
     */
    private org.eclipse.uml2.uml.Package rootPackage;
    private String modelFilePath;
    private String defaultFileName;
    private IPath containerPath;

    /**
     * Page names used to find the pages again in getNextPage and performFinish.
     */
    protected static final String FILE_PAGE_NAME = "specifyClassdiagramFile";
    protected static final String ROOT_PAGE_NAME = "selectRootPackage";

    /**
     * Set only when finishing opens a DiagramEditor and there are elements to add.
     */
    private DiagramEditor editor;

    public NewDiagramWizard() {

    }

    @Override
    public void init(final IWorkbench workbench, final IStructuredSelection selection) {
        this.selection = selection;

        // The first matching item ends the search. An edit part whose Element adapter is not a
        // Package does not end it, and the loop goes on to the next item.
        for (final Object object : selection.toArray()) {
            if (object instanceof AbstractGraphicalEditPart) {
                Object adapter = ((AbstractGraphicalEditPart) object).getAdapter(Element.class);
                if (adapter instanceof org.eclipse.uml2.uml.Package) {
                    this.rootPackage = (org.eclipse.uml2.uml.Package) adapter;
                    break;
                }
            } else {
                if (object instanceof org.eclipse.uml2.uml.Package) {
                    this.rootPackage = (org.eclipse.uml2.uml.Package) object;
                    break;
                } else if (object instanceof IFile) {
                    IFile file = (IFile) object;

                    // A selected file gives the model path, its parent folder as the container,
                    // and its name as the default file name.
                    this.modelFilePath = file.getFullPath().makeAbsolute().toString();
                    this.containerPath = file.getFullPath().removeLastSegments(1);
                    this.defaultFileName = file.getName();
                    if (file.getFileExtension() != null && file.getFileExtension().length() > 0) {
                        // Removes the extension and its dot: "model.uml" has length 9 and
                        // extension length 3, so substring(0, 5) gives "model".
                        this.defaultFileName = this.defaultFileName.substring(0, this.defaultFileName.length() - file.getFileExtension().length() - 1);
                    }
                    break;
                }
            }
        }

        // When a package is known, its name and resource location replace the defaults, and the
        // container is reset.
        if (this.rootPackage != null) {
            URI uri = this.rootPackage.eResource().getURI();
            this.defaultFileName = rootPackage.getName();
            this.containerPath = null;
            // Only a platform resource URI gives a container, namely the parent of its workspace
            // path. File and other URIs leave the container null, so the file page only appends
            // the extension.
            if (uri.isPlatformResource()) {
                this.modelFilePath = uri.toPlatformString(true);
                this.containerPath = new Path(this.modelFilePath).removeLastSegments(1);
            } else if (uri.isFile()) {
                this.modelFilePath = uri.toFileString();
            } else {
                this.modelFilePath = uri.toString();
            }
        }
    }

    protected IStructuredSelection getSelection() {
        return selection;
    }

    protected String getModelFilePath() {
        return modelFilePath;
    }

    protected String getDefaultFileName() {
        return defaultFileName;
    }

    protected IPath getContainerPath() {
        return containerPath;
    }

    @Override
    public void addPages() {
        final NewDiagramFilePage filePage = this.createFilePage();
        this.addPage(filePage);

        // The root-package page is needed only when the selection gave no package.
        if (rootPackage == null) {
            ModelPackageSupplier mps = new ModelPackageSupplier() {

                @Override
                public org.eclipse.uml2.uml.Package getModelPackage() {
                    // Each call reads the file page's current model path, so the package follows
                    // what the user last entered.
                    return loadModelPackage(filePage.getModelFile());
                }
            };

            this.addPage(new RootPackageWizardPage(ROOT_PAGE_NAME, mps));
        }
    }

    protected NewDiagramFilePage createFilePage() {
        // The page gets the values worked out in init and is then handed to the subclass before it
        // is added.
        NewDiagramFilePage page = new NewDiagramFilePage(this, FILE_PAGE_NAME, getSelection(), getModelFilePath(),
                getDefaultFileName(), getContainerPath());
        configureFilePage(page);
        return page;
    }

    protected abstract void configureFilePage(NewDiagramFilePage page);

    /**
     * A wizard has a single page only (the new file that shall contain the new diagram) if all the following
     * conditions are satisfied:
     * <ol>
     * <li>The wizard has been created from a UML {@link Package}
     * </ol>
     * 
     * <p>
     * {@inheritDoc}
     * 
     * @see org.eclipse.jface.wizard.Wizard#getNextPage(org.eclipse.jface.wizard.IWizardPage)
     */
    @Override
    public IWizardPage getNextPage(final IWizardPage page) {
        // With a package already known, the file page is the last page.
        if (FILE_PAGE_NAME.equals(page.getName()) && this.rootPackage != null) {
            return null;
        }
        return super.getNextPage(page);
    }

    /**
     * Static, so every wizard instance shares it; it is filled on the first load with a non-null
     * path.
     */
    private static IContentType[] contentTypes = null;

    private org.eclipse.uml2.uml.Package loadModelPackage(final String path) {
        if (path != null) {
            if (contentTypes == null) {
                // A model is accepted if its content type is a kind of any of these three types.
                contentTypes = new IContentType[] { Platform.getContentTypeManager().getContentType("org.eclipse.uml2.uml"),
                        Platform.getContentTypeManager().getContentType("com.velmetia.umllab.uml2.uml"),
                        Platform.getContentTypeManager().getContentType("com.velmetia.umllab.uml2.profile") };
            }

            URI uri = ResourceUtils.toUri(path);

            URIConverter uriConverter = TransactionUtils.getEditingDomain().getResourceSet().getURIConverter();
            // A URI that does not exist yields null without trying to read its content
            // description.
            if (uriConverter.exists(uri, null)) {
                try {
                    Map<String, ?> description = uriConverter.contentDescription(uri, null);
                    String contentTypeIdentifier = (String) description.get(ContentHandler.CONTENT_TYPE_PROPERTY);
                    IContentType contentType = Platform.getContentTypeManager().getContentType(contentTypeIdentifier);
                    if (contentType != null) {
                        for (IContentType validContentType : contentTypes) {
                            if (contentType.isKindOf(validContentType)) {
                                // The package is loaded through the plugin's manager service using
                                // the original path string.
                                return UmlLabPlugin.getInstance().getManagerService().loadPackage(path, new NullProgressMonitor());
                            }
                        }
                    }
                } catch (IOException ex) {
                    // A failure while reading the content description yields null, the same as an
                    // unknown content type.
                    return null;
                }
            }
        }

        return null;
    }

    public DiagramEditor getEditor() {
        return editor;
    }

    public final org.eclipse.uml2.uml.Package getRootPackage() {
        return rootPackage;
    }

    protected abstract String getEditorID();

    @Override
    public boolean performFinish() {

        boolean ownedTypesSelected;
        boolean nestedPackageSelected;

        if (rootPackage == null) {
            // addPages added this page exactly when rootPackage was null, and nothing sets
            // rootPackage between then and now.
            RootPackageWizardPage rootPage = (RootPackageWizardPage) this.getPage(ROOT_PAGE_NAME);
            rootPackage = rootPage.getSelectedPackage();
            ownedTypesSelected = rootPage.isOwnedTypesSelected();
            nestedPackageSelected = rootPage.isNestedPackagesSelected();
        } else {
            // A package from the selection always adds both owned types and nested packages.
            ownedTypesSelected = true;
            nestedPackageSelected = true;
        }

        IFile file = ((NewDiagramFilePage) this.getPage(FILE_PAGE_NAME)).createNewFile();

        // The file is opened with the editor ID that the subclass supplies.
        IEditorPart editorPart = DiagramUtils.openEditorForFile(file, getEditorID());
        if (editorPart instanceof DiagramEditor) {

            // Nothing is added if no package was chosen or both options are off.
            if (rootPackage != null && (ownedTypesSelected || nestedPackageSelected)) {
                editor = (DiagramEditor) editorPart;

                // Owned types are listed before nested packages, and the combined list is filtered
                // before the add command runs.
                List elements = new ArrayList(100);
                if (ownedTypesSelected) {
                    elements.addAll(rootPackage.getOwnedTypes());
                }
                if (nestedPackageSelected) {
                    elements.addAll(rootPackage.getNestedPackages());
                }

                Collection elementsCollection = DiagramFileUtil.filterElements(elements, true);
                try {
                    OperationExecutor.getInstance().executeOperation(
                            new AddElementsCommand.AddElementsParameters(editor, elementsCollection, true),
                            new NullProgressMonitor());
                } catch (OperationExecutor.OperationException e) {
                    // A failed add is only logged; finishing still succeeds if the file was
                    // created.
                    StatusLog.getInstance().logMessageWithException(DiagramError.FAIL_CREATE_DIAGRAM, e);
                }
            }
        }

        // The result depends only on whether the file was created, not on the editor or the added
        // elements.
        if (file != null) {
            return true;
        }
        return false;
    }

    public abstract InputStream getInitialContents();
}
