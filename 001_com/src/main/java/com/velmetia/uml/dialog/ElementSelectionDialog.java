/*
 * Shows a two-list picker: available elements on the left, chosen elements on the right, and move
 * buttons between them. Each move passes the chosen elements to an ElementSource and then
 * refreshes both lists. init must run before the dialog opens, because it creates the source and
 * filter contributor that the dialog area uses, and it snapshots the starting selection. okPressed
 * compares the current selection with that snapshot. execute then runs whatever createCommands
 * builds as one composite operation through the command history. While a dialog is open it is
 * registered by element in a static weak map, so findDialog can find it from an editor.
 */
package com.velmetia.uml.dialog;

import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.CompositeOperation;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagrams.filter.ControlledViewerFilter;
import com.velmetia.diagrams.filter.FilteredTree;
import com.velmetia.diagrams.filter.Refreshable;
import com.velmetia.obf.history.CommandHistory;
import com.velmetia.obf.labelprovider.ElementLabelProvider;
import com.velmetia.diagrams.editor.DiagramsEditorPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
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
import org.eclipse.swt.widgets.Table;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Extension;
import org.eclipse.uml2.uml.Relationship;

public abstract class ElementSelectionDialog<T extends Element> extends TitleAreaDialog
        implements Refreshable{

  /**
   * Model behind both lists. select and deselect receive the elements the user moved, and a
   * refresh of both viewers follows every call.
   */
  public static interface ElementSource<T> {
    Set<T> getAvailable();

    Set<T> getSelected();

    void deselect(Collection<T> elements);

    void select(Collection<T> elements);
  }

  /**
   * Filled in open and cleared in close. A second dialog opened for the same element replaces the
   * first entry, and closing either removes it. Weak keys keep an element that is dropped
   * elsewhere from staying in the map.
   */
  private static final WeakHashMap<Element, ElementSelectionDialog<?>> dialogsByElement =
          new WeakHashMap<Element, ElementSelectionDialog<?>>();

  /**
   * Key for the open-dialog registry; subclasses also use it as their model context.
   */
  protected final Element element;

  /**
   * May be null. It is handed to both filtered trees, and it only adds its own controls when it is
   * non-null.
   */
  private ControlledViewerFilter contributor;

  private ElementSource<T> source;

  private FilteredTree<T> availableViewer;

  private FilteredTree<T> selectedViewer;

  /**
   * Null until okPressed runs; see computeAdded for what it holds.
   */
  private Set<T> addedElements;

  private Set<T> removedElements;

  /**
   * Insertion-ordered, unmodifiable copy of the selection at init time, so later select and
   * deselect calls on the source do not change this baseline.
   */
  private Collection<T> initialElements;

  /**
   * ViewerComparator sorts by category before label, so plain elements come first, then
   * relationships, then extensions. An Extension is also a Relationship in UML2, so its test must
   * come first or it would land in category 1.
   */
  private static final class CategoryComparator extends ViewerComparator {

    @Override
    public int category(Object element) {
      if (element instanceof Extension) {
        return 2;
      } else if (element instanceof Relationship) {
        return 1;
      }
      return 0;
    }
  }

  /**
   * Does not call init; the subclass must call it before the dialog is opened.
   */
  public ElementSelectionDialog(Element element, Shell shell) {
    super(shell);
    this.element = element;
    setHelpAvailable(false);
  }

  /**
   * The source must exist before the snapshot is taken, and createDialogArea dereferences both
   * source and contributor.
   */
  public void init() {
    source = createSource();
    contributor = createContributor();
    this.initialElements =
            Collections.unmodifiableCollection(new LinkedHashSet<T>(source.getSelected()));
  }

  protected abstract ElementSource<T> createSource();

  protected abstract ControlledViewerFilter createContributor();

  protected abstract String getSelectedLabel();

  protected abstract String getAddTooltip();

  protected abstract String getAddAllTooltip();

  protected abstract String getRemoveTooltip();

  protected abstract String getRemoveAllTooltip();

  protected abstract String getAvailableLabel();

  protected abstract String getDialogMessage();

  protected abstract String getDialogTitle();

  /** Labels both lists; called once per list. */
  protected IBaseLabelProvider createLabelProvider() {
    return new ElementLabelProvider();
  }

  @Override
  protected Control createContents(Composite parent) {
    Control control = super.createContents(parent);
    parent.getShell().pack();
    return control;
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    setTitle(getDialogTitle());
    setMessage(getDialogMessage());

    // Single-column container: the three-column lists row goes first, and any contributor controls
    // are appended below it.
    Composite container = new Composite(parent, SWT.NONE);
    container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    GridLayout containerLayout = new GridLayout(1, true);
    container.setLayout(containerLayout);
    // GridLayout fills columns in creation order, so the available tree, the button column and the
    // selected tree must be created in exactly that sequence.
    Composite listsComposite = new Composite(container, SWT.NONE);
    listsComposite.setLayout(new GridLayout(3, false));
    GridData listsData = new GridData(SWT.FILL, SWT.FILL, true, true);
    listsData.widthHint = 700;
    listsData.heightHint = 250;
    listsComposite.setLayoutData(listsData);

    IDoubleClickListener availableDoubleClickListener = new IDoubleClickListener() {
      public void doubleClick(DoubleClickEvent event) {
        addSelection(availableViewer.getSelection());
      }
    };
    CategoryComparator comparator = new CategoryComparator();
    FilteredTree.CollectionItemProvider<T> itemAvailableProvider =
            new FilteredTree.CollectionItemProvider<T>(source.getAvailable());
    this.availableViewer =
            new FilteredTree<T>(listsComposite, getAvailableLabel(), null,
                    createLabelProvider(), itemAvailableProvider, contributor);
    // The same filter prompt is reused for the selected list below.
    String availableTypesPrompt = "Enter type name prefix or pattern (*, ?, or camel case)";
    this.availableViewer.setInitialText(availableTypesPrompt);
    availableViewer.getViewer().addDoubleClickListener(availableDoubleClickListener);
    availableViewer.getViewer().setComparator(comparator);
    // ROOT_MARKER is the shared root input; getFilteredChildren on it yields the rows visible
    // under the current filter.
    availableViewer.getViewer().setInput(FilteredTree.ItemProvider.ROOT_MARKER);
    availableViewer.getViewer().getControl().addKeyListener(new KeyAdapter() {

      // Right arrow or space moves the selection to the selected list
      @Override
      public void keyReleased(KeyEvent e) {
        // stateMask 0 ignores the keys when a modifier is held. The row index is saved before the
        // move and set again after the refresh, so the keyboard cursor stays at the same position
        // instead of being lost. The cast assumes the tree's viewer is a TableViewer.
        if (e.stateMask == 0 && (e.keyCode == SWT.ARROW_RIGHT || e.keyCode == SWT.SPACE)) {
          TableViewer tv = (TableViewer) availableViewer.getViewer();
          Table table = tv.getTable();
          int selectionIndex = table.getSelectionIndex();
          addSelection(availableViewer.getSelection());
          table.setSelection(selectionIndex);
        }
      }
    });
    final ImageRegistry imageRegistry = DiagramsEditorPlugin.getDefault().getImageRegistry();

    final Composite buttonsComposite = new Composite(listsComposite, SWT.NONE);
    buttonsComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true));
    buttonsComposite.setLayout(new GridLayout());
    final Button addButton = new Button(buttonsComposite, SWT.PUSH);
    addButton.setImage(imageRegistry.get("leftRightDialog/configure-arrow-right.png"));
    addButton.setToolTipText(getAddTooltip());
    addButton.setLayoutData(new GridData(48, 23));
    // All four buttons start disabled; the selection and refresh listeners below switch them on.
    addButton.setEnabled(false);
    final Button removeButton = new Button(buttonsComposite, SWT.PUSH);
    removeButton.setImage(imageRegistry.get("leftRightDialog/configure-arrow-left.png"));
    removeButton.setToolTipText(getRemoveTooltip());
    removeButton.setLayoutData(new GridData(48, 23));
    removeButton.setEnabled(false);
    // Invisible 10-pixel spacer separating the single-move buttons from the move-all buttons.
    Label label = new Label(buttonsComposite, SWT.SEPARATOR);
    label.setVisible(false);
    label.setLayoutData(new GridData(0, 10));
    final Button addAllButton = new Button(buttonsComposite, SWT.PUSH);
    addAllButton.setImage(imageRegistry.get("leftRightDialog/configure-arrow-all-right.png"));
    addAllButton.setToolTipText(getAddAllTooltip());
    addAllButton.setLayoutData(new GridData(48, 23));
    addAllButton.setEnabled(false);
    final Button removeAllButton = new Button(buttonsComposite, SWT.PUSH);
    removeAllButton.setImage(imageRegistry.get("leftRightDialog/configure-arrow-all-left.png"));
    removeAllButton.setToolTipText(getRemoveAllTooltip());
    removeAllButton.setLayoutData(new GridData(48, 23));
    removeAllButton.setEnabled(false);

    removeButton.addSelectionListener(new SelectionAdapter() {

      public void widgetSelected(SelectionEvent e) {
        removeSelection(selectedViewer.getSelection());
      }

    });

    removeAllButton.addSelectionListener(new SelectionAdapter() {

      public void widgetSelected(SelectionEvent e) {
        // Only rows visible under the current filter are moved. With filter text matching 3 of 20
        // chosen elements, just those 3 go back.
        Object[] children = selectedViewer.getFilteredChildren(FilteredTree.ItemProvider.ROOT_MARKER);
        removeSelection(new StructuredSelection(children));
      }
    });

    addButton.addSelectionListener(new SelectionAdapter() {

      public void widgetSelected(SelectionEvent e) {
        addSelection(availableViewer.getSelection());
      }

    });

    addAllButton.addSelectionListener(new SelectionAdapter() {

      public void widgetSelected(SelectionEvent e) {
        // As with remove-all, only the currently filtered rows are moved, not the whole available
        // set.
        Object[] children = availableViewer.getFilteredChildren(FilteredTree.ItemProvider.ROOT_MARKER);
        addSelection(new StructuredSelection(children));
      }
    });
    IDoubleClickListener selectedDoubleClickListener = new IDoubleClickListener() {
      public void doubleClick(DoubleClickEvent event) {
        removeSelection(selectedViewer.getSelection());
      }
    };
    FilteredTree.CollectionItemProvider<T> itemSelectedProvider =
            new FilteredTree.CollectionItemProvider<T>(source.getSelected());
    selectedViewer =
            new FilteredTree<T>(listsComposite, getSelectedLabel(), null,
                    createLabelProvider(), itemSelectedProvider, contributor);
    selectedViewer.setInitialText(availableTypesPrompt);
    selectedViewer.getViewer().addDoubleClickListener(selectedDoubleClickListener);
    selectedViewer.getViewer().setComparator(comparator);
    selectedViewer.getViewer().setInput(FilteredTree.ItemProvider.ROOT_MARKER);
    selectedViewer.getViewer().getControl().addKeyListener(new KeyAdapter() {

      // Left arrow or space moves the selection back to the available list
      @Override
      public void keyReleased(KeyEvent e) {
        if (e.stateMask == 0 && (e.keyCode == SWT.ARROW_LEFT || e.keyCode == SWT.SPACE)) {
          TableViewer tv = (TableViewer) selectedViewer.getViewer();
          Table table = tv.getTable();
          int selectionIndex = table.getSelectionIndex();
          removeSelection(selectedViewer.getSelection());
          table.setSelection(selectionIndex);
        }
      }
    });
    // Runs after each refresh of a list, so typing a filter that hides every row (item count 0)
    // disables the matching move-all button.
    availableViewer.getListeners().add(new FilteredTree.RefreshListener() {

      @Override
      public void onRefresh() {
        Table table = (Table) availableViewer.getViewer().getControl();
        addAllButton.setEnabled(table.getItemCount() > 0);
      }
    });
    selectedViewer.getListeners().add(new FilteredTree.RefreshListener() {

      @Override
      public void onRefresh() {
        Table table = (Table) selectedViewer.getViewer().getControl();
        removeAllButton.setEnabled(table.getItemCount() > 0);
      }
    });
    // The single-move buttons follow the viewer selection: enabled exactly when at least one row
    // is selected.
    availableViewer.getViewer().addSelectionChangedListener(new ISelectionChangedListener() {

      public void selectionChanged(SelectionChangedEvent event) {
        addButton.setEnabled(!event.getSelection().isEmpty());
      }
    });
    selectedViewer.getViewer().addSelectionChangedListener(new ISelectionChangedListener() {

      public void selectionChanged(SelectionChangedEvent event) {
        removeButton.setEnabled(!event.getSelection().isEmpty());
      }
    });
    // Must come after the refresh listeners are registered, so the move-all buttons get their
    // starting state.
    refresh();
    if (contributor != null) {
      // Passing this as Refreshable lets the contributor's controls trigger a refresh of both
      // lists.
      contributor.createControls(container, this);
    }
    return container;
  }

  @Override
  protected void okPressed() {
    // The diff is computed while the source still reflects the user's moves and before
    // super.okPressed closes the dialog and removes it from the registry.
    addedElements = computeAdded();
    removedElements = computeRemoved();
    super.okPressed();
  }

  /**
   * Snapshot minus current selection: elements that were chosen at init and are no longer chosen.
   * With initial {A, B} and current {B, C}, the result is {A}.
   */
  protected Set<T> computeAdded() {
    Set<T> result = new LinkedHashSet<T>();
    result.addAll(initialElements);
    result.removeAll(source.getSelected());
    return result;
  }

  /**
   * Current selection minus snapshot: elements chosen since init. With initial {A, B} and current
   * {B, C}, the result is {C}.
   */
  protected Set<T> computeRemoved() {
    Set<T> result = new LinkedHashSet<T>();
    result.addAll(source.getSelected());
    result.removeAll(initialElements);
    return result;
  }

  public Set<T> getAddedElements() {
    return addedElements;
  }

  public Set<T> getRemovedElements() {
    return removedElements;
  }

  private void removeSelection(ISelection selection) {
    // The unchecked cast relies on both viewers holding only T items.
    List<?> list = ((IStructuredSelection) selection).toList();
    source.deselect((List<T>) list);
    refresh();
  }

  @Override
  public void refresh() {
    selectedViewer.refresh();
    availableViewer.refresh();
  }

  private void addSelection(ISelection selection) {
    List<?> list = ((IStructuredSelection) selection).toList();
    source.select((List<T>) list);
    refresh();
  }

  /**
   * Every command from createCommands runs inside one composite named "Add/Remove elements", even
   * when the list is empty. An OperationException from the history propagates to the caller.
   */
  public void execute() throws OperationExecutor.OperationException {
    List<UmlCommand.UmlCommandArguments> commands = createCommands();
    CompositeOperation.Data command =
            new CompositeOperation.Data("Add/Remove elements",
                    commands);
    CommandHistory.getInstance().execute(command);
  }

  /**
   * Returns a fresh mutable list so overrides can call super and append to it.
   */
  public List<UmlCommand.UmlCommandArguments> createCommands() {
    return new ArrayList<UmlCommand.UmlCommandArguments>();
  }

  public Collection<T> getInitialElements() {
    return initialElements;
  }

  public ElementSource<T> getSource() {
    return source;
  }

  @Override
  protected boolean isResizable() {
    return true;
  }

  @Override
  protected Point getInitialSize() {
    return new Point(750, 470);
  }

  @Override
  public int open() {
    // Registered before super.open, which blocks for a modal dialog, so findDialog can see it
    // during the whole time it is shown.
    dialogsByElement.put(element, this);
    return super.open();
  }

  @Override
  public boolean close() {
    // Unregistered before the widgets are disposed, whatever the close result turns out to be.
    dialogsByElement.remove(element);
    return super.close();
  }

  /**
   * Matches a dialog whose element is the editor's resolved package, which is the element
   * DiagramSelectionDialog passes to this constructor. Returns null when no such dialog is open.
   */
  public static ElementSelectionDialog<?> findDialog(DiagramEditor editor) {
    return dialogsByElement.get(editor.getResolvedPackage());
  }
}
