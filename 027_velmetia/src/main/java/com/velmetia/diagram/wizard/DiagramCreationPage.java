package com.velmetia.diagram.wizard;

import com.velmetia.obf.wizard.ModelFileCreationPage.ModelFileProvider;
import com.velmetia.obf.resources.ResourceNames;
import com.velmetia.obf.reverse.diagram.CreateModelCommand.ReverseMode;

import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.UpdateValueStrategy;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.databinding.swt.SWTObservables;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.wizard.IWizard;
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
import org.eclipse.ui.internal.ide.misc.ContainerContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * Page added to the diagram model creation wizard.
 * Prompts the user for the file location and name and the diagram(s) creation mode to carry out.
 * 
 */
public class DiagramCreationPage extends WizardPage
{

    /** Valid UML diagram file extension. */
    public final static String FILE_EXTENSION = ".umlcd";

    private org.eclipse.swt.widgets.Text folderText;
    private org.eclipse.swt.widgets.Text fileText;
    private TreeViewer treeViewer;

    private ReverseMode diagramMode;
    private boolean valid = false;

    private int sourceLevel = 0;

    /**
     * Member constructor. Sets the page name.
     * 
     * @param name - String containing the page name.
     */
    public DiagramCreationPage( String name )
    {
        super( name );
        this.setTitle( "Create Diagram" );
        this.setDescription( "Create a single Class Diagram or create several ones for each model package." );
    }

    /**
     * Provides the folder container tree viewer to select the folder where
     * the new diagram model file will be created.
     */
    private void configureTreeViewer()
    {
        // Set the contents provider.
        final ContainerContentProvider containerContentProvider = new ContainerContentProvider();
        // Closed projects are left out, so only open projects and their folders can be picked.
        containerContentProvider.showClosedProjects( false );
        treeViewer.setContentProvider( containerContentProvider );

        // Set the label provider.
        treeViewer.setLabelProvider( WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider() );

        // Set the comparator that sorts the container resources.
        treeViewer.setComparator( new ViewerComparator() );

        // Hash lookup maps elements to tree items through equals and hashCode, so elements must
        // keep them stable.
        treeViewer.setUseHashlookup( true );

        // Add a listener to the tree viewer for when the selection changes
        // that will update the folder name.
        treeViewer.addSelectionChangedListener( new ISelectionChangedListener()
        {

            @Override
            public void selectionChanged( final SelectionChangedEvent event )
            {
                if( event.getSelection() instanceof IStructuredSelection )
                {
                    final Object o = ((IStructuredSelection)event.getSelection()).getFirstElement();
                    // Only containers update the folder; other selections leave the field as it
                    // is.
                    if( o instanceof IContainer )
                    {
                        setFolderFromContainer( (IContainer)o );
                    }
                }
            }
        } );

        // Add a listener for double-clicks in the tree elements
        // that expands or collapses the clicked element.
        treeViewer.addDoubleClickListener( new IDoubleClickListener()
        {
            @Override
            public void doubleClick( final DoubleClickEvent event )
            {
                if( event.getSelection() instanceof IStructuredSelection )
                {
                    final Object o = ((IStructuredSelection)event.getSelection()).getFirstElement();
                    if( o == null )
                    {
                        return;
                    }

                    // Double-click toggles a single level of the clicked element.
                    if( treeViewer.getExpandedState( o ) )
                    {
                        treeViewer.collapseToLevel( o, 1 );
                    }
                    else
                    {
                        treeViewer.expandToLevel( o, 1 );
                    }
                }
            }
        } );

        // Set the input to the tree viewer just the workspace root.
        final IWorkspace workspace = ResourcesPlugin.getWorkspace();
        treeViewer.setInput( workspace );
    }

    /**
     * Gets the selection the wizard was started with.
     * 
     * @return {@link IStructuredSelection} with current selection.
     */
    private IStructuredSelection getSelection()
    {
        // Never returns null: StructuredSelection.EMPTY stands for a wizard that is not adaptable
        // or offers no selection.
        if( this.getWizard() instanceof IAdaptable )
        {
            final Object adapter = ((IAdaptable)this.getWizard()).getAdapter( IStructuredSelection.class );
            if( adapter != null )
            {
                return (IStructuredSelection)adapter;
            }
        }

        return StructuredSelection.EMPTY;
    }

    /**
     * Reveals the container of the first selected resource in the tree viewer.
     */
    private void initFolderFromSelection()
    {

        // Uses only the first element that resolves to a resource; a file is replaced by its
        // parent folder.
        for( final Object element : getSelection().toArray() )
        {
            IResource destResource = null;
            if( element instanceof IResource )
            {
                destResource = (IResource)element;
            }
            else if( element instanceof IAdaptable )
            {
                destResource = ((IAdaptable)element).getAdapter( IResource.class );
            }

            if( destResource instanceof IFile )
            {
                destResource = ((IFile)destResource).getParent();
            }

            if( destResource != null )
            {
                // Selecting the path in the tree fires the selection listener, which also sets the
                // folder field.
                revealPath( destResource.getFullPath() );
                break;
            }
        }
    }

    /**
     * Creates the page widgets, binds them and initializes them with default
     * characteristics or from the current selection.
     * 
     * @param parent - Parent composite or page container where to include the new UI widgets.
     */
    @Override
    public void createControl( final Composite parent )
    {
        // Wrapper composite for this pages widget group tree.
        final Composite composite = new Composite( parent, SWT.NONE );
        composite.setLayout( new GridLayout( 1, false ) );

        // Diagram mode selection controls.
        final Group modeGroup = new Group( composite, SWT.NONE );

        modeGroup.setText( "Diagram creation" );
        RowLayout layout = new RowLayout( SWT.HORIZONTAL );
        layout.justify = true;
        layout.fill = true;
        layout.spacing = 5;
        layout.marginHeight = 5;
        modeGroup.setLayout( layout );
        modeGroup.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false, 2, 1 ) );

        // Add the radio buttons to the diagram mode group.
        final Button none_mode_radio = new Button( modeGroup, SWT.RADIO );

        none_mode_radio.addSelectionListener( new SelectionAdapter()
        {
            @Override
            public void widgetSelected( final SelectionEvent e )
            {
                setDiagramMode( ReverseMode.NONE );
            }
        } );
        none_mode_radio.setText( "No Class Diagram" );

        final Button single_mode_radio = new Button( modeGroup, SWT.RADIO );

        single_mode_radio.addSelectionListener( new SelectionAdapter()
        {
            @Override
            public void widgetSelected( final SelectionEvent e )
            {
                setDiagramMode( ReverseMode.SINGLE );
            }
        } );
        single_mode_radio.setText( "Single Class Diagram" );

        final Button recursive_mode_radio = new Button( modeGroup, SWT.RADIO );

        recursive_mode_radio.addSelectionListener( new SelectionAdapter()
        {
            @Override
            public void widgetSelected( final SelectionEvent e )
            {
                setDiagramMode( ReverseMode.PER_DIAGRAM );
            }
        } );
        recursive_mode_radio.setText( "One Class Diagram per Package" );

        // Placement folder and name selection widgets.
        final Group sourceGroup = new Group( composite, SWT.NONE );

        sourceGroup.setText( "Diagram placement" );
        final GridLayout sourceLayout = new GridLayout( 2, false );
        sourceLayout.verticalSpacing = 2;
        sourceLayout.marginTop = 4;
        sourceLayout.horizontalSpacing = 0;
        sourceGroup.setLayout( sourceLayout );
        sourceGroup.setLayoutData( new GridData( GridData.FILL, GridData.FILL, true, true, 1, 1 ) );

        final Label folderLabel = new Label( sourceGroup, SWT.NONE );

        folderLabel.setText( "Folder:" );

        final ModifyListener mListener = new ModifyListener()
        {
            @Override
            public void modifyText( final ModifyEvent e )
            {
                // Text changed while createControl is still running (defaults, folder from
                // selection) must not raise error messages; the control counts as created only
                // after setControl.
                if( isControlCreated() )
                {
                    validatePage( true );
                }
            }
        };

        folderText = new org.eclipse.swt.widgets.Text( sourceGroup, SWT.BORDER );
        folderText.addModifyListener( mListener );

        GridData gdSourceFolder = new GridData( SWT.FILL, SWT.CENTER, true, false, 1, 1 );
        gdSourceFolder.horizontalIndent = 4;
        folderText.setLayoutData( gdSourceFolder );

        @SuppressWarnings("unused")
        final Label dummyLabel = new Label( sourceGroup, SWT.NONE );

        treeViewer = new TreeViewer( sourceGroup, SWT.BORDER );

        GridData gdTree = new GridData( SWT.FILL, SWT.FILL, true, true, 1, 1 );
        gdTree.horizontalIndent = 4;
        treeViewer.getTree().setLayoutData( gdTree );

        // Configure the tree viewer.
        configureTreeViewer();

        // Create the file name text input field.
        final Label fileLabel = new Label( sourceGroup, SWT.NONE );

        fileLabel.setLayoutData( new GridData( GridData.END, GridData.CENTER, false, false, 1, 1 ) );
        fileLabel.setText( "File:" );
        fileText = new org.eclipse.swt.widgets.Text( sourceGroup, SWT.BORDER );
        fileText.addModifyListener( mListener );
        fileText.addFocusListener( new FocusAdapter()
        {
            @Override
            public void focusLost( final FocusEvent e )
            {
                // Completes the extension when the field loses focus, e.g. "model" becomes
                // "model.umlcd"; an empty field becomes ".umlcd".
                if( FILE_EXTENSION != null && !fileText.getText().endsWith( FILE_EXTENSION ) )
                {
                    fileText.setText( fileText.getText() + FILE_EXTENSION );
                }
            }
        } );

        GridData gdFileName = new GridData( SWT.FILL, SWT.CENTER, true, false, 1, 1 );
        gdFileName.verticalIndent = 3;
        gdFileName.horizontalIndent = 4;
        fileText.setLayoutData( gdFileName );

        // Binds the navigation widgets, binds UI labels.
        bindControls( single_mode_radio, none_mode_radio, fileLabel, folderLabel );

        // First initialization. Iterate the selection to intialize the folder.
        none_mode_radio.setSelection( false );
        single_mode_radio.setSelection( true );
        diagramMode = ReverseMode.SINGLE;
        recursive_mode_radio.setSelection( false );
        // Needs the tree listeners and input from configureTreeViewer: revealing a path selects
        // it, and the selection listener fills folderText.
        initFolderFromSelection();

        // Initialize default values and validate.
        initDefaults();
        // Validates without showing an error, so a fresh page does not open with a message; only
        // the valid flag is set.
        validatePage( false );

        setControl( composite );
    }

    /**
     * Initializes the defaults and validates the page when it becomes visible.
     */
    @Override
    public void setVisible( final boolean visible )
    {
        // Defaults are recomputed before the page is shown so a file source or selection offered
        // by the wizard in the meantime can take effect.
        if( visible )
        {
            initDefaults();
            validatePage( false );
        }

        super.setVisible( visible );
    }

    /**
     * @return {@link String} with the file name provided by the user.
     */
    private String getFileName()
    {
        // Null in any mode other than SINGLE.
        if( diagramMode == ReverseMode.SINGLE )
        {
            return fileText.getText();
        }
        return null;
    }

    /**
     * @return {@link IPath} for the location of the file.
     */
    private IPath getFilePath()
    {
        // Null outside SINGLE mode; otherwise the folder path with the file field text appended,
        // e.g. "/proj/models/diagram.umlcd".
        if( diagramMode == ReverseMode.SINGLE )
        {
            final IPath selectedContainerPath = getSelectedPath();
            if( selectedContainerPath != null )
            {
                return selectedContainerPath.append( fileText.getText() );
            }
        }
        return null;
    }

    private IPath getSelectedPath()
    {
        // Null only in NONE mode; the folder text is made absolute, e.g. "proj/models" gives
        // "/proj/models".
        if( diagramMode != ReverseMode.NONE )
        {
            return new Path( folderText.getText() ).makeAbsolute();
        }

        return null;
    }

    /**
     * Selects and reveals the resource at the given path in the tree viewer.
     * 
     * @param path - path {@link IPath} of the container element to reveal.
     */
    private void revealPath( final IPath path )
    {
        final IWorkspace workspace = ResourcesPlugin.getWorkspace();
        final IResource resource = workspace.getRoot().findMember( path );
        // Paths not present in the workspace leave the tree selection unchanged.
        if( resource != null )
        {
            treeViewer.setSelection( new StructuredSelection( resource ), true );
        }
    }

    /**
     * Whether the project is complete, that is valid.
     * 
     * @return boolean telling if the input is valid for the wizard to continue.
     */
    @Override
    public boolean isPageComplete()
    {
        // Returns the flag cached by the last validatePage call; nothing is validated here.
        return valid;
    }

    /**
     * Boolean binding value strategy inverting the value when set.
     */
    public static final class BooleanInvertStrategy extends UpdateValueStrategy
    {
        /**
         * Only Boolean values are negated (a checked "No Class Diagram" radio gives enabled
         * false); any other value is passed through unchanged.
         */
        @Override
        protected IStatus doSet( final IObservableValue observableValue, Object value )
        {
            if( value instanceof Boolean )
            {
                value = !((Boolean)value).booleanValue();
            }
            return super.doSet( observableValue, value );
        }
    }

    /**
     * Binds radio selection to the enabled state of the placement widgets: folder widgets are
     * disabled while "No Class Diagram" is checked, file widgets are enabled only while "Single
     * Class Diagram" is checked.
     */
    private DataBindingContext bindControls( final Button single_mode_radio, final Button none_mode_radio,
        final Label fileNameLabel, final Label folderLabel )
    {
        final DataBindingContext dbc = new DataBindingContext();

        // Folder label, folder field and tree only enabled if the no diagram radio is not selected.
        dbc.bindValue( SWTObservables.observeSelection( none_mode_radio ), SWTObservables.observeEnabled( folderLabel ),
            new BooleanInvertStrategy(), null );

        dbc.bindValue( SWTObservables.observeSelection( none_mode_radio ), SWTObservables.observeEnabled( folderText ),
            new BooleanInvertStrategy(), null );

        dbc.bindValue( SWTObservables.observeSelection( none_mode_radio ),
            SWTObservables.observeEnabled( treeViewer.getTree() ), new BooleanInvertStrategy(), null );

        // File name and corresponding label only enabled if we select the single diagram radio.
        dbc.bindValue( SWTObservables.observeSelection( single_mode_radio ), SWTObservables.observeEnabled( fileNameLabel ),
            null, null );

        dbc.bindValue( SWTObservables.observeSelection( single_mode_radio ), SWTObservables.observeEnabled( fileText ),
            null, null );

        return dbc;
    }

    /**
     * Sets the diagram mode to work with and validates the page.
     * 
     * @param mode - {@link ReverseMode} indicating the current mode.
     */
    private void setDiagramMode( final ReverseMode mode )
    {
        this.diagramMode = mode;
        validatePage( true );
    }

    /**
     * Sets the new source container folder from the selected tree viewer element.
     * 
     * @param element - {@link IContainer} selected tree viewer element.
     */
    private void setFolderFromContainer( final IContainer element )
    {
        // Stored relative, e.g. "proj/models"; getSelectedPath turns it back into "/proj/models".
        folderText.setText( element.getFullPath().makeRelative().toString() );
        // Same guard as the modify listener: revealPath during page creation reaches here before
        // setControl.
        if( isControlCreated() )
        {
            validatePage( true );
        }
    }

    /**
     * Validates the whole page input.
     */
    private void validatePage( final boolean updateMessage )
    {
        final IWorkspace workspace = ResourcesPlugin.getWorkspace();
        final IWorkspaceRoot root = workspace.getRoot();

        if( updateMessage )
        {
            setMessage( null, IMessageProvider.NONE );
        }

        // The flag is recomputed from scratch on every call; NONE mode has no checks and is always
        // valid.
        valid = true;
        switch( diagramMode )
        {
        case SINGLE:
            // Validate we have not an empty diagram name.
            if( getFileName().length() == 0 )
            {
                showMessage( "A file name must be set.", updateMessage );
                valid = false;
                break;
            }

            // Validate the name of the file ends with the diagram extension.
            if( FILE_EXTENSION != null && !getFileName().endsWith( FILE_EXTENSION ) )
            {
                showMessage( "File name must end with " + FILE_EXTENSION + ".", updateMessage );
                valid = false;
                break;
            }

            // Validate the file is not placed directly under the workspace root.
            if( getFilePath().segmentCount() < 2 )
            {
                showMessage( "A folder name must be set.", updateMessage );
                valid = false;
                break;
            }

            // Validate the folder is not an existing file.
            if( root.findMember( getSelectedPath() ) != null && !(root.findMember( getSelectedPath() ) instanceof IContainer) )
            {
                showMessage( "Must specify an existent or non-existent folder.", updateMessage );
                valid = false;
                break;
            }

            // Validate the file is not created already.
            if( this.getFilePath() != null )
            {
                final IResource resource = root.findMember( getFilePath() );
                if( resource != null && resource.exists() )
                {
                    showMessage( "Resource already exists.", updateMessage );
                    valid = false;
                }
            }

            break;
        case PER_DIAGRAM:
            // Validate we have not an empty folder name.
            if( folderText.getText().length() == 0 )
            {
                showMessage( "A folder name must be set.", updateMessage );
                valid = false;
                break;
            }

            // Validate the folder is a container resource.
            final IResource resource = root.findMember( folderText.getText() );
            if( resource != null && !(resource instanceof IContainer) )
            {
                showMessage( "Must specify an existent or non-existent folder.", updateMessage );
                valid = false;
                break;
            }

            break;
        default:
            break;
        }

        // Buttons are refreshed only together with messages, so silent validation leaves the
        // wizard state to isPageComplete.
        if( updateMessage && getContainer() != null )
        {
            getContainer().updateButtons();
        }
    }

    /**
     * Shows the message as an error if requested.
     * 
     * @param message - {@link String} message to show.
     * @param updateMessage - boolean indicating if the message must be shown.
     */
    private void showMessage( final String message, final boolean updateMessage )
    {
        if( updateMessage )
        {
            setMessage( message, IMessageProvider.ERROR );
        }
    }

    /**
     * Provides any UI file source participating in the model file creation wizard.
     * 
     * @return {@link ModelFileProvider} the UML file source for the selection source for
     * the new diagram model file.
     */
    private ModelFileProvider getFileSource()
    {
        final IWizard wiz = this.getWizard();

        if( wiz instanceof IAdaptable )
        {
            final Object adapter = ((IAdaptable)wiz).getAdapter( ModelFileProvider.class );
            if( adapter != null )
            {
                return (ModelFileProvider)adapter;
            }
        }

        return null;
    }

    /**
     * Computes initial values for the modal fields.
     * 
     * <p>
     * The file name and target selection folder are initialized with defaults according to
     * the availability of a UML element as a file source or the selection made in the
     * navigation tree viewer or the current project.
     * </p>
     */
    private void initDefaults()
    {
        final IWorkspace workspace = ResourcesPlugin.getWorkspace();
        final IWorkspaceRoot root = workspace.getRoot();

        String candidateName = null;
        IFile candidateFileName = null;
        IPath candidatePath = null;

        // Highest priority: UML file source: Assume its containing folder is the destination folder.
        if( sourceLevel < 3 )
        {
            final ModelFileProvider source = getFileSource();
            if( source != null )
            {
                final IFile modelFile = source.getFile();
                // We compute the diagram file name from there,
                if( modelFile != null )
                {
                    sourceLevel = 3;

                    // Sets the destination folder path from the model file.
                    candidatePath = modelFile.getParent().getFullPath();
                    revealPath( candidatePath );

                    // Derives the base name by stripping the model file extension.
                    candidateName = modelFile.getName().replaceAll( "\\.uml$", "" );
                }
            }
        }

        // If no source model file was selected try to use the model element selection.
        // Linked to a model element selection.
        if( sourceLevel < 2 && candidateName == null )
        {
            String elementName = ResourceNames.getSelectedElementName( getSelection() );
            if( elementName != null )
            {
                sourceLevel = 2;
                candidatePath = getSelectedPath();

                int suffix = 0;
                // Probes element.uml, element2.uml, element3.uml... with no separator until a free
                // name is found; e.g. "Order" with Order.uml present yields "Order2".
                do
                {
                    suffix++;
                    candidateFileName = root.getFile( candidatePath.append( elementName
                        + (suffix > 1 ? Integer.toString( suffix ) : "") + "." + "uml" ) );
                }
                while( candidateFileName != null && candidateFileName.exists() );

                candidateName = candidateFileName.getName().replaceAll( "\\.uml$", "" );
            }
        }

        // Linked to a selected container or the current project.
        if( sourceLevel < 1 && candidateName == null )
        {
            // Lowest rank: the folder field as it stands with the fixed base name "diagram".
            sourceLevel = 1;
            candidatePath = getSelectedPath();
            candidateName = "diagram";
        }

        // Reached when no rank above the current sourceLevel applied, so the existing file name is
        // kept.
        if( candidateName == null )
        {
            return;
        }

        // Files cannot be created directly in the workspace root, so no name is proposed when the
        // folder resolves to it.
        if( root.findMember( candidatePath ) instanceof IWorkspaceRoot )
        {
            return;
        }

        /**
         * Builds the final diagram name, adding a suffix of _2,3...
         * if the name already exists in the source folder.
         */
        int suffix = 0;
        // Tries "diagram.umlcd", then "diagram_2.umlcd", "diagram_3.umlcd"... The name is written
        // to fileText first and read back from it, so the field always holds the last
        // candidate tried.
        do
        {
            suffix++;
            fileText.setText( candidateName + (suffix > 1 ? "_" + Integer.toString( suffix ) : "") + FILE_EXTENSION );
            candidateFileName = root.getFile( candidatePath.append( fileText.getText() ) );
        }
        while( candidateFileName != null && candidateFileName.exists() );
    }

    /**
     * Recomputes the defaults and returns a target describing the diagram(s) to create.
     * 
     * @return {@link DiagramTarget} implementation providing information relative to the
     * diagram model creation requests.
     */
    public DiagramTarget createTarget()
    {
        // May rewrite the file name when a better default source is now available.
        initDefaults();

        // The target reads mode and fields when its methods are called, not when it is created, so
        // later widget changes are visible through it.
        final DiagramTarget target = new DiagramTarget()
        {
            @Override
            public ReverseMode getMode()
            {
                return diagramMode;
            }

            @Override
            public IFile getFile()
            {
                final IPath filePath = getFilePath();
                return filePath == null ? null : ResourcesPlugin.getWorkspace().getRoot().getFile( filePath );
            }

            @Override
            public IPath getPath()
            {
                return getSelectedPath();
            }
        };

        return target;
    }

    /**
     * Diagram target interface to be provided to the main class.
     */
    public interface DiagramTarget
    {
        public ReverseMode getMode();

        public IPath getPath();

        public IFile getFile();
    }
}
