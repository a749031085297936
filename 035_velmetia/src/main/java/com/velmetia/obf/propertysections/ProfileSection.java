package com.velmetia.obf.propertysections;

import com.velmetia.command.ApplyProfileOperation;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.CompositeOperation;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.umllab.operation.UnapplyProfileCommand;
import com.velmetia.diagrams.filter.FilteredTree;
import com.velmetia.obf.labelprovider.ElementLabelProvider;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.properties.ElementPropertySection;
import com.velmetia.editing.TransactionUtils;
import com.velmetia.obf.association.LabelProviderAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.transaction.RunnableWithResult;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Stereotype;

/**
 * <p>
 * Property section for applying UML profiles to a package and removing them again. The applied profiles are displayed
 * in a tree on the left, the profiles which can still be applied in a tree on the right.
 * </p>
 * 
 */
public class ProfileSection
    extends
    ElementPropertySection<Package>
{


  /**
   * <p>
   * Applied profiles label provider <br>
   * <br>
   * A profile which is applied through an enclosing package is marked as locked
   * </p>
   * 
   */
  private class ProfileLabelProvider
      extends
      LabelProviderAdapter
  {
    /**
     * Constructor.
     * 
     * @param labelProvider
     *          the label provider to wrap
     */
    public ProfileLabelProvider(final ILabelProvider labelProvider)
    {
      super(labelProvider);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void update(final ViewerCell cell)
    {
      runSafely(new Runnable() {
        @Override
        public void run()
        {
          final Object element = cell.getElement();
          final String text = ProfileLabelProvider.super.getText(element);
          // A null label becomes empty text so StyledString always gets a string.
          final StyledString styledString = new StyledString(text == null ? "" : text);
          if (element instanceof Profile) {
            final Profile profile = (Profile)element;
            // With no package, or a null first element, no suffix is shown. Otherwise the whole
            // label, suffix included, is drawn in the qualifier style.
            if (!elements.isEmpty() && elements.get(0) != null && isLocked(profile)) {
              styledString.append(" (locked)");
              styledString.setStyle(0, styledString.length(), StyledString.QUALIFIER_STYLER);
            }
          }
          cell.setText(styledString.toString());
          cell.setStyleRanges(styledString.getStyleRanges());
          cell.setImage(getImage(element));
        }
      });
      super.update(cell);
    }
  }

  /**
   * <p>
   * Dialog to indicate when an attempt is made to remove a profile that is currently in use
   * </p>
   * 
   */
  private class ProfileLockedDialog
      extends
      MessageDialog
  {
    /**
     * Constructor.
     * 
     * @param shell
     *          the parent shell
     */
    public ProfileLockedDialog(final Shell shell)
    {
      // Button index 0, the first label, is also the default. removeSelectedProfiles treats only a
      // return of 0 as consent to remove.
      super(shell, Messages.ProfilePropertySection_4, null, Messages.ProfilePropertySection_5, MessageDialog.QUESTION,
        new String[] {
          Messages.ProfilePropertySection_6,
          Messages.ProfilePropertySection_7
        }, 0);
    }
  }

  /**
   * <p>
   * Applied profile content provider
   * </p>
   * 
   */
  private class AppliedProfilesContentProvider
      extends
      FilteredTree.LazyCollection<Profile>
  {
    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<Profile> loadItems()
    {
      // The package is read from the section input each time, so a refresh is enough after the
      // selection changes. Empty or null input gives an empty tree.
      final Package package_ = elements.isEmpty() ? null : elements.get(0);
      if (package_ == null) {
        return Collections.emptyList();
      }
      // Includes profiles applied to enclosing packages, which is why locked entries can appear in
      // this tree.
      return package_.getAllAppliedProfiles();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCached()
    {
      return false;
    }
  }

  /**
   * <p>
   * Available profile content provider
   * </p>
   * 
   */
  private class AvailableProfilesContentProvider
      extends
      FilteredTree.LazyCollection<Profile>
  {
    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public Collection<Profile> loadItems()
    {
      final Package package_ = elements.isEmpty() ? null : elements.get(0);
      if (package_ == null) {
        return Collections.emptyList();
      }
      // LinkedHashSet keeps the registry order and drops duplicates.
      final Collection<Profile> elements = new LinkedHashSet<Profile>();
      elements.addAll(UmlLabPlugin.getInstance().getManagerService().getProfiles());
      // Removes the inherited profiles as well as the direct ones, so a locked profile never shows
      // up as available.
      elements.removeAll(package_.getAllAppliedProfiles());
      return elements;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCached()
    {
      return false;
    }
  }

  /**
   * <p>
   * Runs the given runnable through the UI runner
   * </p>
   * 
   * @param runnable
   *          the runnable to run
   * @return the result of the UI runner
   */

  Object runSafely(final Runnable runnable)
  {
    try {
      return TransactionUtils.runExclusive(runnable);
    }
    catch (final InterruptedException e) {
      Thread.currentThread().interrupt();
      return null;
    }
  }

  /**
   * <p>
   * Runs the given operation through the UI runner
   * </p>
   * 
   * @param <T>
   *          the result type
   * @param operation
   *          the operation to run
   * @return the operation result
   */

  @SuppressWarnings("unchecked")
  <T> T run(final RunnableWithResult<T> operation)
  {
    try {
      return TransactionUtils.runExclusiveDefault(operation);
    }
    catch (final InterruptedException e) {
      Thread.currentThread().interrupt();
      return null;
    }
  }

  /** form composite */
  private Composite formComposite = null;

  /** button composite */
  private Composite buttonComposite = null;

  /** add button */
  private Button addButton = null;

  /** remove button */
  private Button removeButton = null;

  /**
   * The property sheet page to which this section belongs. This reference is needed in order to get access to this page
   * action bars
   */
  private TabbedPropertySheetPage propertySheetPage;

  /**
   * The tree of applied profiles
   */
  private FilteredTree<Profile> appliedTree;

  /**
   * The tree of profiles which can be applied
   */
  private FilteredTree<Profile> availableTree;

  /**
   * The applied profiles viewer
   */
  private StructuredViewer appliedViewer;

  /**
   * The available profiles viewer
   */
  private StructuredViewer availableViewer;

  /**
   * {@inheritDoc}
   */
  @Override
  public void createControls(final Composite parent, final TabbedPropertySheetPage aTabbedPropertySheetPage)
  {
    super.createControls(parent, aTabbedPropertySheetPage);
    // Kept so that aboutToBeShown can reach the page's action bars.
    propertySheetPage = aTabbedPropertySheetPage;
    final Composite composite = getWidgetFactory().createComposite(parent);
    composite.setLayout(new FillLayout());
    createTreeSection(composite);
    // Must run after createTreeSection, because the listeners are attached to the viewers and
    // buttons it creates.
    registerListeners();
  }

  /**
   * Clears the menu, tool bar and status line of the action bars
   * 
   * @param actionBars the action bars that may need to be modified
   */
  public void setActionBars(final IActionBars actionBars)
  {
    // Null action bars leave everything as it is.
    if (actionBars != null) {
      final IMenuManager menu = actionBars.getMenuManager();
      menu.removeAll();

      actionBars.getToolBarManager().removeAll();
      actionBars.getStatusLineManager().removeAll();
      actionBars.getToolBarManager().update(true);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean shouldUseExtraSpace()
  {
    return true;
  }

  /**
   * Register listeners required for this property section
   */
  private void registerListeners()
  {
    availableViewer.addDoubleClickListener(new IDoubleClickListener() {
      public void doubleClick(final DoubleClickEvent event)
      {
        addSelectedProfiles();
      }
    });
    appliedViewer.addDoubleClickListener(new IDoubleClickListener() {
      public void doubleClick(final DoubleClickEvent event)
      {
        removeSelectedProfiles();
      }
    });
    appliedViewer.addPostSelectionChangedListener(new ISelectionChangedListener() {
      public void selectionChanged(final SelectionChangedEvent event)
      {
        updateButtons();
      }
    });
    availableViewer.addPostSelectionChangedListener(new ISelectionChangedListener() {
      public void selectionChanged(final SelectionChangedEvent event)
      {
        updateButtons();
      }
    });
    addButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(final SelectionEvent event)
      {
        addSelectedProfiles();
      }
    });
    removeButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(final SelectionEvent event)
      {
        removeSelectedProfiles();
      }
    });
  }

  /**
   * Update the state of the remove button
   */
  private void updateRemoveButton()
  {
    boolean enable = false;
    for (final Object element : (IStructuredSelection)appliedViewer.getSelection()) {
      // Enabled as soon as one selected profile is not locked; the locked ones are filtered out
      // again when removing.
      if (element instanceof Profile && !isLocked((Profile)element)) {
        enable = true;
        break;
      }
    }
    removeButton.setEnabled(enable);
  }

  /**
   * Update the state of the add button
   */
  private void updateAddButton()
  {
    final boolean enable = !availableViewer.getSelection().isEmpty();
    addButton.setEnabled(enable);
  }

  /**
   * Add selected profiles to the applied profiles
   */
  @SuppressWarnings({
    "unchecked", "rawtypes"
  })
  private void addSelectedProfiles()
  {
    // An empty selection runs no command.
    if (!availableViewer.getSelection().isEmpty()) {
      final List commands = new ArrayList();
      final IStructuredSelection selected = (IStructuredSelection)availableViewer.getSelection();
      final Package package_ = elements.isEmpty() ? null : elements.get(0);

      if (package_ != null) {
        for (final Iterator i = selected.iterator(); i.hasNext();) {
          final Profile newProfile = (Profile)i.next();
          commands.add(new ApplyProfileOperation.Parameters(package_, newProfile));
        }
      }
      // All selected profiles go into one compound command and are run as one operation.
      executeCommand(OperationExecutor.getInstance()
          .createOperation(new CompositeOperation.Data(Messages.ProfilePropertySection_8, commands)));
    }
  }

  /**
   * Remove selected profiles from the applied profiles
   */
  @SuppressWarnings({
    "unchecked", "rawtypes"
  })
  private void removeSelectedProfiles()
  {
    if (!appliedViewer.getSelection().isEmpty()) {
      final List commands = new ArrayList();
      final IStructuredSelection selected = (IStructuredSelection)appliedViewer.getSelection();
      final Package package_ = elements.isEmpty() ? null : elements.get(0);

      if (package_ != null) {
        for (final Iterator i = selected.iterator(); i.hasNext();) {
          final Profile profile = (Profile)i.next();
          // Locked profiles are skipped without a message; they can only be removed from the
          // package that applies them.
          if (!isLocked(profile)) {
            boolean remove = true;
            // The question is asked once per in-use profile, so a multi-selection can open several
            // dialogs. Only button 0 keeps the profile in the removal list.
            if (isProfileInUse(package_, profile)) {
              final int outcome = new ProfileLockedDialog(getPart().getSite().getShell()).open();
              if (outcome != 0) {
                remove = false;
              }
            }
            if (remove) {
              commands.add(new UnapplyProfileCommand.Arguments(package_, profile));
            }
          }
        }
      }

      // Profiles that are locked or that the user kept are not in the list.
      executeCommand(OperationExecutor.getInstance()
          .createOperation(new CompositeOperation.Data(Messages.ProfilePropertySection_9, commands)));
    }
  }

  /**
   * Determines if a profile is in use, either by a stereotype application on one of the package's owned elements or by
   * a reference from one of them to an element of the profile
   * 
   * @param package_
   *          the package that owns the applied profile
   * @param appliedProfile
   *          the applied profile details
   * @return <code>true</code> if the profile is in use, otherwise <code>false</code>
   */
  private boolean isProfileInUse(final Package package_, final Profile appliedProfile)
  {
    // First test: a stereotype from this profile applied to any element owned, directly or nested,
    // by the package.
    for (final Element element : package_.allOwnedElements()) {
      for (final Stereotype stereotype : element.getAppliedStereotypes()) {
        if (stereotype.getProfile() == appliedProfile) {
          return true;
        }
      }
    }
    // Second test: UsageCrossReferencer looks through the package's owned elements for references
    // to anything the profile owns, such as a property typed by a class from the profile.
    return !EcoreUtil.UsageCrossReferencer.findAll(appliedProfile.allOwnedElements(), package_.allOwnedElements())
        .isEmpty();
  }

  /**
   * Execute a command
   * 
   * @param command the command to execute
   */
  @Override
  protected IStatus executeCommand(final UmlCommand<?> command)
  {
    // The undo context is attached only when one exists.
    if (getUndoContext() != null) {
      command.addContext(getUndoContext());
    }

    final IStatus status;
    try {
      status = OperationExecutor.getInstance().runOperation(command, null, null);
    }
    catch (final OperationExecutor.OperationException e) {
      // Wrapped as unchecked; the refresh below is then skipped.
      throw new RuntimeException(e);
    }
    // Applying or removing moves profiles between the two trees, so both are reloaded.
    refresh();
    return status;
  }

  /**
   * Create the UML Profile trees to allow the application to selectable profiles
   * 
   * @param parent the parent composite
   */
  private void createTreeSection(final Composite parent)
  {
    final GridLayout gridLayout = new GridLayout();
    // Three columns: applied tree, buttons, available tree. The order of the create calls below
    // fixes which column each one lands in.
    gridLayout.numColumns = 3;

    formComposite = getWidgetFactory().createComposite(parent);
    formComposite.setLayout(gridLayout);

    createAppliedTree();
    createButtons();
    createAvailableTree();
  }

  /**
   * Create the tree of applied profiles
   */
  private void createAppliedTree()
  {
    appliedTree = new FilteredTree<Profile>(formComposite, Messages.ProfilePropertySection_0,
        null, new ProfileLabelProvider(new ElementLabelProvider()),
        new FilteredTree.CollectionItemProvider<Profile>(new AppliedProfilesContentProvider()),
        new ViewerFilter[] {}) {
      /**
       * {@inheritDoc}
       */
      @Override
      protected org.eclipse.ui.forms.widgets.FormToolkit createToolkit()
      {
        return getWidgetFactory();
      }
    };
    appliedViewer = appliedTree.getViewer();
    appliedTree.setInitialText("type filter text");

    // The input is only a marker; the content providers read the current package when the viewer
    // refreshes.
    appliedViewer.setInput(FilteredTree.ItemProvider.ROOT_MARKER);
  }

  /**
   * Create the add and remove buttons
   */
  private void createButtons()
  {
    final GridData gridData2 = new GridData();
    gridData2.grabExcessVerticalSpace = false;
    gridData2.verticalAlignment = GridData.CENTER;

    buttonComposite = getWidgetFactory().createComposite(formComposite, SWT.NONE);
    buttonComposite.setLayout(new GridLayout());
    buttonComposite.setLayoutData(gridData2);
    addButton = getWidgetFactory().createButton(buttonComposite, Messages.ProfilePropertySection_1, SWT.NONE);
    addButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
    // Both buttons stay disabled until a selection enables them through updateButtons.
    addButton.setEnabled(false);

    removeButton = getWidgetFactory().createButton(buttonComposite, Messages.ProfilePropertySection_2, SWT.NONE);
    removeButton
        .setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
    removeButton.setEnabled(false);
  }

  /**
   * Create the tree of profiles which can be applied
   */
  private void createAvailableTree()
  {
    availableTree = new FilteredTree<Profile>(formComposite, Messages.ProfilePropertySection_3,
        null, new ProfileLabelProvider(new ElementLabelProvider()),
        new FilteredTree.CollectionItemProvider<Profile>(new AvailableProfilesContentProvider()),
        new ViewerFilter[] {}) {
      /**
       * {@inheritDoc}
       */
      @Override
      protected org.eclipse.ui.forms.widgets.FormToolkit createToolkit()
      {
        return getWidgetFactory();
      }
    };
    availableViewer = availableTree.getViewer();
    availableTree.setInitialText("type filter text");

    availableViewer.setInput(FilteredTree.ItemProvider.ROOT_MARKER);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setInput(final IWorkbenchPart part, final ISelection selection)
  {
    super.setInput(part, selection);

    loadElements(selection, Package.class, Element.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void aboutToBeShown()
  {
    // Clears the page's menu, tool bar and status line every time the section is shown.
    setActionBars(propertySheetPage.getSite().getActionBars());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void refresh()
  {
    super.refresh();
    // The viewers are refreshed before updateButtons, because the button state depends on their
    // current selections.
    availableViewer.refresh();
    appliedViewer.refresh();
    updateButtons();
  }

  /**
   * Update the state of the add and remove button
   */
  private void updateButtons()
  {
    updateRemoveButton();
    updateAddButton();
  }

  /**
   * Determine whether a profile is locked and cannot be removed i.e. it is applied through an enclosing package
   * 
   * @param profile
   *          the profile to check
   * @return <code>true</code> if the profile is locked, and cannot be removed, otherwise <code>false</code>
   */
  private boolean isLocked(final Profile profile)
  {
    final Package package_ = elements.isEmpty() ? null : elements.get(0);
    if (package_ != null) {
      // A profile is locked when it reaches the package only through an enclosing package: it is
      // in getAllAppliedProfiles but not in getAppliedProfiles. With no package selected nothing
      // is locked.
      if (package_.getAllAppliedProfiles().contains(profile) && !package_.getAppliedProfiles().contains(profile)) {
        return true;
      }
      return false;
    }
    return false;
  }
}
