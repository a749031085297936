/*
 * A wizard page that gathers where a reverse-engineered class diagram goes: the mode (none, one
 * diagram, or one per package), a workspace folder, and a file name. Picking a folder in the tree
 * writes its path into the folder field. Each edit or radio change re-runs validate, which sets
 * pageComplete and the error message. initNames fills in a default file name, taken first from a
 * model file the wizard supplies, then from the workbench selection, then the word "diagram".
 * createDiagramTarget gives the rest of the wizard a view of the page's current choices.
 */
package com.velmetia.obf.codestyle;

import com.velmetia.obf.reverse.diagram.CreateModelCommand.ReverseMode;
import com.velmetia.obf.resources.ResourceNames;
import com.velmetia.obf.wizard.ModelFileCreationPage.ModelFileProvider;

import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.UpdateValueStrategy;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.databinding.swt.typed.WidgetProperties;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.internal.ide.misc.ContainerContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class DiagramCreationPage extends WizardPage {
  
  /**
   * Appended when the file field loses focus, and required by validate in single-diagram mode.
   */
  public static final String FILE_EXTENSION = ".umlcd";
  /**
   * Page completeness is kept here by validate and read back through the overridden
   * isPageComplete.
   */
  private boolean pageComplete = false;
  
  private Text folderText;
  private Text fileText;
  private TreeViewer treeViewer;
  /**
   * Read by getFolderPath, getDiagramPath and validate, so it must be set before any of them runs.
   */
  private ReverseMode diagramMode;
  // how far the default names have been derived: 1 = fallback, 2 = from the selection, 3 = from the source file
  private int initStage = 0;
  
  /**
   * Lets callers read the page's choices; an instance is built by createDiagramTarget.
   */
  public static interface DiagramTarget {
    
    ReverseMode getMode();
    
    IPath getFolderPath();
    
    IFile getFile();
  }
  
  public DiagramCreationPage(String pageName) {
    super(pageName);
    setTitle("Create Diagram");
    setDescription("Create a single Class Diagram or create several ones for each model package.");
  }
  
  /**
   * Sets up the tree to show the workspace's open projects and folders, sorted, and wires
   * selection back into the folder field.
   */
  private void configureTree() {
    ContainerContentProvider provider = new ContainerContentProvider();
    provider.showClosedProjects(false);
    treeViewer.setContentProvider(provider);
    treeViewer.setLabelProvider(WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider());
    treeViewer.setComparator(new ViewerComparator());
    treeViewer.setUseHashlookup(true);
    // The first element of a selection, if it is a project or folder, becomes the folder text, so
    // selecting in the tree and typing a folder feed the same field.
    treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
      
      @Override
      public void selectionChanged(SelectionChangedEvent event) {
        if(event.getSelection() instanceof IStructuredSelection) {
          Object element = ((IStructuredSelection) event.getSelection()).getFirstElement();
          if(element instanceof IContainer) {
            setFolderFromContainer((IContainer) element);
          }
        }
      }
    });
    // A double-click toggles the element by one level instead of choosing anything.
    treeViewer.addDoubleClickListener(new IDoubleClickListener() {
      
      @Override
      public void doubleClick(DoubleClickEvent event) {
        if(event.getSelection() instanceof IStructuredSelection) {
          Object element = ((IStructuredSelection) event.getSelection()).getFirstElement();
          if(element == null) {
            return;
          }
          if(treeViewer.getExpandedState(element))
            treeViewer.collapseToLevel(element, 1);
          else
            treeViewer.expandToLevel(element, 1);
        }
        
      }
    });
    // The workspace is the input; the tree must not be used before it is set.
    treeViewer.setInput(ResourcesPlugin.getWorkspace());
    
  }
  
  /**
   * Asks the wizard, through its adapter, for the workbench selection. It returns the empty
   * selection instead of null, so callers can iterate without checks.
   */
  private IStructuredSelection getWorkbenchSelection() {
    if(getWizard() instanceof IAdaptable) {
      Object obj = ((IAdaptable) getWizard()).getAdapter(IStructuredSelection.class);
      if(obj != null)
        return (IStructuredSelection) obj;
    }
    return StructuredSelection.EMPTY;
  }
  
  /**
   * The first selected object that is a resource, or adapts to one, decides the starting folder. A
   * file stands for its parent folder, so selecting "/proj/src/A.uml" preselects "/proj/src".
   */
  private void preselectContainer() {
    for(Object selectedObject : getWorkbenchSelection().toArray()) {
      IResource resource = null;
      if(selectedObject instanceof IResource) {
        resource = (IResource) selectedObject;
      } else if(selectedObject instanceof IAdaptable) {
        resource = (IResource) ((IAdaptable) selectedObject).getAdapter(IResource.class);
      }
      if(resource instanceof IFile) {
        resource = resource.getParent();
      }
      if(resource != null) {
        // Selecting in the tree fires the selection listener, which fills the folder text as well.
        selectPath(resource.getFullPath());
        return;
      }
    }
  }
  
  /**
   * Builds the mode radios, the folder field, the tree and the file field, then works out
   * defaults. The modify listener checks isControlCreated, and setControl is the last step, so
   * these programmatic edits do not trigger a full validate with messages.
   */
  @Override
  public void createControl(Composite parent) {
    Composite container = new Composite(parent, SWT.NONE);
    container.setLayout(new GridLayout(1, false));
    
    Group typeGroup = new Group(container, SWT.NONE);
    typeGroup.setText("Diagram creation");
    RowLayout rl_typeGroup = new RowLayout(SWT.HORIZONTAL);
    rl_typeGroup.justify = true;
    rl_typeGroup.fill = true;
    rl_typeGroup.spacing = 5;
    rl_typeGroup.marginHeight = 5;
    typeGroup.setLayout(rl_typeGroup);
    typeGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
    
    Button noClassDiagramRadio = new Button(typeGroup, SWT.RADIO);
    noClassDiagramRadio.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        setDiagramMode(ReverseMode.NONE);
      }
    });
    noClassDiagramRadio.setText("No Class Diagram");
    
    Button singleClassDiagramRadio = new Button(typeGroup, SWT.RADIO);
    singleClassDiagramRadio.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        setDiagramMode(ReverseMode.SINGLE);
      }
    });
    singleClassDiagramRadio.setText("Single Class Diagram");
    
    Button diagramPerModelRadio = new Button(typeGroup, SWT.RADIO);
    diagramPerModelRadio.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        setDiagramMode(ReverseMode.PER_DIAGRAM);
      }
    });
    diagramPerModelRadio.setText("One Class Diagram per Package");
    
    Group placementGroup = new Group(container, SWT.NONE);
    placementGroup.setText("Diagram placement");
    GridLayout gl_placementGroup = new GridLayout(2, false);
    gl_placementGroup.verticalSpacing = 2;
    gl_placementGroup.marginTop = 4;
    gl_placementGroup.horizontalSpacing = 0;
    placementGroup.setLayout(gl_placementGroup);
    placementGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
    
    Label label = new Label(placementGroup, SWT.NONE);
    label.setText("Folder:");
    
    // Shared by the folder and file fields. Once the page is built, each keystroke re-validates
    // and shows any error.
    ModifyListener modifyListener = new ModifyListener() {
      @Override
      public void modifyText(ModifyEvent e) {
        if(isControlCreated())
          validate(true);
      }
    };
    
    folderText = new Text(placementGroup, SWT.BORDER);
    folderText.addModifyListener(modifyListener);
    GridData gd_folderText = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
    gd_folderText.horizontalIndent = 4;
    folderText.setLayoutData(gd_folderText);
    
    new Label(placementGroup, SWT.NONE);
    
    treeViewer = new TreeViewer(placementGroup, SWT.BORDER);
    GridData gd_treeViewer = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
    gd_treeViewer.horizontalIndent = 4;
    treeViewer.getTree().setLayoutData(gd_treeViewer);
    
    configureTree();
    
    Label fileLabel = new Label(placementGroup, SWT.NONE);
    fileLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
    fileLabel.setText("File:");
    fileText = new Text(placementGroup, SWT.BORDER);
    fileText.addModifyListener(modifyListener);
    // When the field loses focus, the extension is added if it is missing, so "model" becomes
    // "model.umlcd" and "a.uml" becomes "a.uml.umlcd".
    fileText.addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent e) {
        if(FILE_EXTENSION == null)
          return;
        if(!fileText.getText().endsWith(FILE_EXTENSION)) {
          fileText.setText(fileText.getText() + FILE_EXTENSION);
        }
      }
    });
    GridData gd_fileText = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
    gd_fileText.verticalIndent = 3;
    gd_fileText.horizontalIndent = 4;
    fileText.setLayoutData(gd_fileText);
    
    // The bindings grey out the folder controls while "No Class Diagram" is selected, and the file
    // controls unless "Single Class Diagram" is selected.
    bindControls(singleClassDiagramRadio, noClassDiagramRadio, fileLabel, label);
    
    noClassDiagramRadio.setSelection(false);
    singleClassDiagramRadio.setSelection(true);
    // Setting a radio's selection from code sends no selection event, so the mode field is set
    // directly to match the radio shown as selected.
    diagramMode = ReverseMode.SINGLE;
    diagramPerModelRadio.setSelection(false);
    
    // The order matters. The preselected folder fills the folder text, initNames builds the
    // default name under that folder, and validate then checks the result without showing an error
    // on a fresh page.
    preselectContainer();
    initNames();
    validate(false);
    setControl(container);
  }
  
  /**
   * Each time the page is shown, the default names are derived again. A model file the wizard has
   * chosen since the page was built can then replace a fallback name.
   */
  @Override
  public void setVisible(boolean visible) {
    if(visible) {
      initNames();
      validate(false);
    }
    super.setVisible(visible);
  }
  
  /**
   * Gives a name only in single-diagram mode and null otherwise.
   */
  private String getFileName() {
    if(diagramMode == ReverseMode.SINGLE)
      return fileText.getText();
    else
      return null;
  }
  
  /**
   * Folder path plus file text, so folder "proj/dia" and file "x.umlcd" give "/proj/dia/x.umlcd".
   * It is null unless the mode is single.
   */
  private IPath getDiagramPath() {
    if(diagramMode == ReverseMode.SINGLE) {
      IPath folderPath = getFolderPath();
      if(folderPath != null)
        return folderPath.append(fileText.getText());
    }
    return null;
  }
  
  /**
   * Made absolute, so the text "proj/dia" becomes "/proj/dia", and an empty field becomes "/", the
   * workspace root. It is null only in the NONE mode.
   */
  private IPath getFolderPath() {
    if(diagramMode != ReverseMode.NONE)
      return new Path(folderText.getText()).makeAbsolute();
    else
      return null;
  }
  
  /**
   * Paths that do not exist in the workspace are ignored. The selection is revealed in the tree
   * and updates the folder text through the tree listener.
   */
  private void selectPath(IPath path) {
    IResource resource = ResourcesPlugin.getWorkspace().getRoot().findMember(path);
    if(resource != null) {
      treeViewer.setSelection(new StructuredSelection(resource), true);
    }
  }
  
  public boolean isPageComplete() {
    return pageComplete;
  }
  
  /** Inverts boolean values on their way to the target. */
  public static final class NegatingUpdateStrategy extends UpdateValueStrategy {
    
    /**
     * A true selection is set as false, so the selected "No Class Diagram" radio disables the
     * folder label, field and tree. Values that are not Boolean pass through unchanged.
     */
    @Override
    protected IStatus doSet(IObservableValue observableValue, Object value) {
      if(value instanceof Boolean)
        value = !(Boolean)value;
      return super.doSet(observableValue, value);
    }
  }
  
  /**
   * Only the radio-to-widget direction uses the negation. The reverse strategies are left null,
   * which means the defaults apply.
   */
  private DataBindingContext bindControls(Button singleClassDiagramRadio, Button noClassDiagramRadio, Label fileLabel, Label label) {
    DataBindingContext bindingContext = new DataBindingContext();
    
    bindingContext.bindValue(WidgetProperties.widgetSelection().observe(noClassDiagramRadio), WidgetProperties.enabled().observe(label), new NegatingUpdateStrategy(), null);
    bindingContext.bindValue(WidgetProperties.widgetSelection().observe(noClassDiagramRadio), WidgetProperties.enabled().observe(folderText), new NegatingUpdateStrategy(), null);
    bindingContext.bindValue(WidgetProperties.widgetSelection().observe(noClassDiagramRadio), WidgetProperties.enabled().observe(treeViewer.getTree()), new NegatingUpdateStrategy(), null);
    
    bindingContext.bindValue(WidgetProperties.widgetSelection().observe(singleClassDiagramRadio), WidgetProperties.enabled().observe(fileLabel), null, null);
    bindingContext.bindValue(WidgetProperties.widgetSelection().observe(singleClassDiagramRadio), WidgetProperties.enabled().observe(fileText), null, null);
    
    return bindingContext;
  }
  
  /**
   * A mode change can make the page valid or invalid, because each mode checks different fields,
   * so it re-validates at once.
   */
  private void setDiagramMode(ReverseMode diagramMode) {
    this.diagramMode = diagramMode;
    validate(true);
  }
  
  /**
   * The full path is stored relative, as "proj/dia" and not "/proj/dia", so it reads the same as
   * typed text.
   */
  private void setFolderFromContainer(IContainer container) {
    folderText.setText(container.getFullPath().makeRelative().toString());
    if(isControlCreated())
      validate(true);
  }
  
  /**
   * Completeness is always recomputed, but messages and button updates happen only when
   * sendMessages is true. This lets a fresh page be incomplete without showing an error yet. The
   * page starts as complete and any failed check clears that; in NONE mode no case matches, so the
   * page stays complete.
   */
  private void validate(boolean sendMessages) {
    IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
    
    if(sendMessages)
      setMessage(null, WizardPage.NONE);
    pageComplete = true;
    
    switch(diagramMode) {
      case SINGLE:
        // The checks run in order and only the first failure is reported.
        if(fileText.getText().length() == 0) {
          setError("A file name must be set.", sendMessages);
          pageComplete = false;
        } else if(FILE_EXTENSION != null && !fileText.getText().endsWith(FILE_EXTENSION)) {
          setError("File name must end with " + FILE_EXTENSION + ".", sendMessages);
          pageComplete = false;
        } else if(getDiagramPath().segmentCount() < 2) {
          setError("A folder name must be set.", sendMessages);
          pageComplete = false;
        } else if(workspaceRoot.findMember(getFolderPath()) != null && !(workspaceRoot.findMember(getFolderPath()) instanceof IContainer)) {
          setError("Must specify an existent or non-existent folder.", sendMessages);
          pageComplete = false;
        } else if(getDiagramPath() != null) {
          IResource resource = workspaceRoot.findMember(getDiagramPath());
          if(resource != null && resource.exists()) {
            setError("Resource already exists.", sendMessages);
            pageComplete = false;
          }
        }
        break;
      // Per-package mode writes no single file, so only the folder is checked. The relative text
      // is resolved against the workspace root.
      case PER_DIAGRAM:
        if(folderText.getText().length() == 0) {
          setError("A folder name must be set.", sendMessages);
          pageComplete = false;
        } else {
          IResource resource = workspaceRoot.findMember(folderText.getText());
          if(resource != null && !(resource instanceof IContainer)) {
            setError("Must specify an existent or non-existent folder.", sendMessages);
            pageComplete = false;
          }
        }
        break;
    }
    
    // The container refreshes its buttons, which read the overridden isPageComplete.
    if(sendMessages && getContainer() != null) {
      getContainer().updateButtons();
    }
  }
  
  /**
   * Only records the message; the caller still sets pageComplete to false.
   */
  private void setError(String errorMessage, boolean sendMessage) {
    if(sendMessage)
      setMessage(errorMessage, WizardPage.ERROR);
  }
  
  /**
   * The wizard may provide, through its adapter, the model file being reverse-engineered. Without
   * one, initNames falls back to the selection.
   */
  private ModelFileProvider getDiagramSourceAdapter() {
    if (getWizard() instanceof IAdaptable) {
      Object adapter = ((IAdaptable)getWizard()).getAdapter(ModelFileProvider.class);
      if (adapter != null)
        return (ModelFileProvider) adapter;
    }
    return null;
  }
  
  /**
   * Each stage is tried only if the stored stage is below it. Once a stage has run, later calls do
   * not overwrite the name with a weaker source, but a source file can still upgrade a stage-1 or
   * stage-2 name. If no stage applies, the current file text is left as it is.
   */
  private void initNames() {
    IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
    
    IPath path = null;
    String baseName = null;
    
    IFile sourceFile;
    if(initStage < 3) {
      ModelFileProvider sourceAdapter = getDiagramSourceAdapter();
      if(sourceAdapter != null && (sourceFile = sourceAdapter.getFile()) != null) {
        initStage = 3;
        // The source file's folder becomes the diagram folder, and its name without ".uml" becomes
        // the base, so "/p/m/Shop.uml" gives "Shop" in "/p/m".
        path = sourceFile.getParent().getFullPath();
        selectPath(path);
        baseName = sourceFile.getName().replaceAll("\\.uml$", "");
      }
    }
    if(initStage < 2 && baseName == null) {
      String containerName = ResourceNames.getSelectedElementName(getWorkbenchSelection());
      
      if(containerName != null) {
        initStage = 2;
        path = getFolderPath();
        // Finds the first unused model name. If "Shop.uml" and "Shop2.uml" exist in the folder, it
        // stops at "Shop3.uml" and uses the base "Shop3".
        int i = 0;
        do {
          i++;
          sourceFile = root.getFile(path.append(containerName + (i > 1 ? Integer.toString(i) : "") + "." + "uml"));
        } while(sourceFile != null && sourceFile.exists());
        baseName = sourceFile.getName().replaceAll("\\.uml$", "");
      }
    }
    if(initStage < 1 && baseName == null) {
      initStage = 1;
      path = getFolderPath();
      baseName = "diagram";
    }
    
    if(baseName == null) {
      return;
    }
    
    // With no folder chosen, the path is "/", which resolves to the workspace root, and no file
    // name is put there.
    if(root.findMember(path) instanceof IWorkspaceRoot)
      return;
    
    // Tries the base name, then adds "_2", "_3", and so on until no file exists, so with
    // "diagram.umlcd" taken the field ends as "diagram_2.umlcd". Each try is written into the
    // field.
    int i = 0;
    do {
      i++;
      String diagramFileName = baseName + (i > 1 ? "_" + Integer.toString(i) : "") + FILE_EXTENSION;
      fileText.setText(diagramFileName);
      sourceFile = root.getFile(path.append(fileText.getText()));
    } while(sourceFile != null && sourceFile.exists());
  }
  
  /**
   * Refreshes the default names first. The returned object keeps no copy, so each getter reads the
   * page's mode and fields at the moment it is called.
   */
  public DiagramTarget createDiagramTarget() {
    initNames();
    return new DiagramTarget() {
      
      @Override
      public ReverseMode getMode() {
        return diagramMode;
      }
      
      @Override
      public IFile getFile() {
        IPath diagramPath = getDiagramPath();
        if(diagramPath != null)
          return ResourcesPlugin.getWorkspace().getRoot().getFile(diagramPath);
        else
          return null;
      }
      
      @Override
      public IPath getFolderPath() {
        return DiagramCreationPage.this.getFolderPath();
      }
    };
  }
}
