/*
 * Builds a captioned group with a search field above a structured viewer (a table unless
 * createViewer is overridden) and filters its items by the typed text. Typing reaches
 * SearchKeyListener, which tests every item from the ItemProvider against a PatternFilter over the
 * given accessors. It puts non-matching items into an ExclusionFilter and calls refresh. The
 * viewer applies the caller's extra filters first and the exclusion filter last, and refresh also
 * notifies RefreshListeners registered through getListeners. Everything is wired in the
 * constructor, so the viewer and search field exist as soon as an instance does.
 */
package com.velmetia.diagrams.filter;

import com.velmetia.obf.matching.PatternFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.forms.widgets.FormToolkit;

import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.logging.StatusLog;
import com.velmetia.logging.LogMessage;

/**
 * Shows a collection of items in a structured viewer below a search field that filters the items.
 * Additional viewer filters passed in are applied as well.
 *
 * @param <T> the item type
 */
public class FilteredTree<T> {

    private final String caption;
    private final Composite parent;
    private final List<PatternFilter.Accessor<?>> searchProperties;
    private final ViewerFilter[] extraFilters;
    private final IBaseLabelProvider labelProvider;
    protected final ItemProvider<T> contentProvider;
    private final ExclusionFilter<T> searchFilter;
    private final ListenerList listeners;
    private StructuredViewer viewer;
    private StyledText searchText;

    public interface ItemProvider<T> extends IStructuredContentProvider {
        /**
         * Viewer input that CollectionItemProvider answers with the full item list; any other
         * input gets null.
         */
        public static final Object ROOT_MARKER = new Object();

        Collection<T> getItems();

        T[] getElements(Object inputElement);
    }

    public static abstract class LazyCollection<T> {
        public abstract Collection<T> loadItems();

        public boolean isCached() {
            return true;
        }
    }

    /**
     * Serves items in one of three modes: a fixed collection, a LazyCollection loaded on demand,
     * or a wrapped content provider that answers every request.
     */
    public static class CollectionItemProvider<T> implements ItemProvider<T> {
        private Collection<T> items;
        private final LazyCollection<T> supplier;
        private final IStructuredContentProvider delegate;

        public CollectionItemProvider(Collection<T> items) {
            // Chains to the private constructor with neither supplier nor delegate, so only the
            // given collection is served.
            this(null, null);
            this.items = items;
        }

        public CollectionItemProvider(LazyCollection<T> supplier) {
            this(supplier, null);
        }

        public CollectionItemProvider(IStructuredContentProvider provider) {
            this(null, provider);
        }

        private CollectionItemProvider(LazyCollection<T> supplier, IStructuredContentProvider provider) {
            this.supplier = supplier;
            this.delegate = provider;
        }

        public T[] getElements(Object inputElement) {
            if (delegate != null) {
                return (T[]) delegate.getElements(inputElement);
            }

            if (inputElement == ROOT_MARKER) {
                // only accept the top level request to be sure we actually have the complete collection!
                if (supplier != null && (!supplier.isCached() || items == null)) {
                    // Loads once and keeps the result in items when the supplier is cached; with
                    // isCached false, each root request reloads.
                    items = supplier.loadItems();
                }
                return (T[]) items.toArray();
            } else {
                // Returning null for non-root input also makes every item a leaf for
                // ExclusionFilter.isVisible, so items are matched against the exclusion set
                // directly.
                return null;
            }
        }

        public void dispose() {
        }

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }

        public Collection<T> getItems() {
            if (delegate != null) {
                // A delegate is asked with null input, so it must return its full list for null if
                // the search is to see every item.
                return Arrays.asList((T[]) delegate.getElements(null));
            }

            if (supplier != null && (!supplier.isCached() || items == null)) {
                items = supplier.loadItems();
            }
            // Read-only view, so the search loop cannot change the provider's items.
            return Collections.unmodifiableCollection(items);
        }
    }

    private static final class ExclusionFilter<T> extends ViewerFilter {

        /**
         * Insertion-ordered set of items, rebuilt by SearchKeyListener on each key release; an
         * empty set hides nothing.
         */
        private final Set<T> excluded;
        private final IStructuredContentProvider contentProvider;

        public ExclusionFilter(IStructuredContentProvider contentProvider) {
            this.contentProvider = contentProvider;
            excluded = new LinkedHashSet<T>();
        }

        @Override
        public boolean select(Viewer viewer, Object parentElement, Object element) {
            if (isVisible(element)) {
                return true;
            }
            return false;
        }

        /**
         * Recursive visibility check for a filtered tree element.
         *
         * @param element the element to check
         * @return true if the element itself or any of its recursive children is not in the exclusion set
         */
        private boolean isVisible(Object element) {
            // Children come from the content provider's getElements. A parent is shown when any
            // descendant leaf is visible, even if the parent itself is excluded: children a
            // (excluded) and b (not excluded) keep their parent listed.
            Object[] children = contentProvider.getElements(element);
            if (children == null || children.length == 0) {
                // leaf element
                return !excluded.contains(element);
            } else {
                for (Object child : children) {
                    if (isVisible(child)) {
                        return true;
                    }
                }
                return false;
            }
        }

        public void exclude(T element) {
            excluded.add(element);
        }

        public void clearExclusions() {
            excluded.clear();
        }
    }

    /**
     * Key listener behind the search field: on each key release it updates the pattern filter,
     * recomputes the excluded items and refreshes the viewer.
     *
     * @param <T> the item type
     */
    private static final class SearchKeyListener<T> extends KeyAdapter {

        private final ItemProvider<T> contentProvider;
        private final StyledText text;
        private final FilteredTree<?> owner;
        private final ExclusionFilter<T> searchFilter;
        private final PatternFilter patternFilter;
        private final boolean prefixMatch;

        private SearchKeyListener(StyledText text, FilteredTree<?> owner, ExclusionFilter<T> searchFilter,
                                  ItemProvider<T> contentProvider, List<PatternFilter.Accessor<?>> list, boolean prefixMatch) {
            this.text = text;
            this.owner = owner;
            this.searchFilter = searchFilter;
            this.contentProvider = contentProvider;
            this.prefixMatch = prefixMatch;
            patternFilter = new PatternFilter("", list);
        }

        public void keyReleased(KeyEvent e) {
            // Only unmodified presses are special-cased; with a modifier held, even navigation
            // keys fall through and re-run the search.
            if (e.stateMask == 0) { // plain modifier and navigation keys leave the filter alone, arrow down moves into the viewer:
                switch (e.keyCode) {
                    case SWT.ALT:
                    case SWT.SHIFT:
                    case SWT.CTRL:
                    case SWT.ARROW_UP:
                    case SWT.ARROW_LEFT:
                    case SWT.ARROW_RIGHT:
                    case SWT.PAGE_UP:
                    case SWT.PAGE_DOWN:
                    case SWT.HOME:
                    case SWT.END:
                    case SWT.CAPS_LOCK:
                    case SWT.NUM_LOCK:
                        return; // don't modify the filter for this

                    case SWT.ARROW_DOWN:
                        // Moves focus into the list when it has items and selects the first row
                        // only if nothing is selected, so an existing selection is kept.
                        if (owner.getViewer() instanceof TableViewer) {
                            Table table = ((TableViewer) owner.getViewer()).getTable();
                            if (table.getItemCount() > 0) {
                                table.setFocus();
                                if (table.getSelectionIndex() == -1) {
                                    table.setSelection(0);
                                }
                            }
                        } else if (owner.getViewer() instanceof TreeViewer) {
                            Tree table = ((TreeViewer) owner.getViewer()).getTree();
                            if (table.getItemCount() > 0) {
                                table.setFocus();
                                TreeItem[] selection = table.getSelection();
                                if (selection == null || selection.length == 0) {
                                    // For trees, the item at the top of the visible area stands in
                                    // for the first row.
                                    table.setSelection(table.getTopItem());
                                }
                            }
                        } else {
                            StatusLog.getCurrent().log3(LogMessage.Severity.DEBUG, "Not implemented: Support arrow-key-navigation for " + owner.getViewer().getClass().getName());
                        }
                        return;
                    default:
                        break;
                }
            }

            // Exclusions are rebuilt from scratch each time, so an empty search text leaves
            // nothing excluded and shows all items.
            searchFilter.clearExclusions();
            String filter = text.getText();
            if (filter != null && filter.length() > 0) {
                // prefixMatch comes from isSearchKeyEnabled, which is true by default; otherwise a
                // leading * is placed before the text given to the pattern filter.
                if (prefixMatch) {
                    patternFilter.setFilter(filter);
                } else {
                    patternFilter.setFilter("*" + filter);
                }
                // Every provider item is tested, so the cost of each key release grows with the
                // item count.
                for (T item : contentProvider.getItems()) {
                    if (!patternFilter.matches(item)) {
                        searchFilter.exclude(item);
                    }
                }
            }

            // Refreshes through the owner so that RefreshListeners are notified as well as the
            // viewer.
            owner.refresh();
        }
    }

    public static interface RefreshListener {
        void onRefresh();
    }

    /**
     * Field initializers run before the constructor body, so create sees this empty hint.
     */
    private String initialText = "";

    /**
     * Creates a group holding a search field and the viewer, whose items are filtered by the search text
     * and the given filters.
     */
    public FilteredTree(Composite parent, String caption,
                        List<PatternFilter.Accessor<?>> filterProperties,
                        IBaseLabelProvider labelProvider, ItemProvider<T> contentProvider, ViewerFilter... filters) {
        this.parent = parent;
        this.caption = caption;
        this.searchProperties = filterProperties;
        this.labelProvider = labelProvider;
        this.contentProvider = contentProvider;
        this.extraFilters = filters;
        searchFilter = new ExclusionFilter<T>(this.contentProvider);

        listeners = new ListenerList();
        // create needs every field above already set, since it wires the content provider, the
        // filters and the search listener.
        create();
    }

    private void create() {
        FormToolkit toolkit = createToolkit();

        Group group = new Group(parent, SWT.NONE);
        group.setText(caption);
        GridLayout layout = new GridLayout();
        group.setLayout(layout);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        // Preferred height of 100 pixels; grabbing space in both directions still lets the group
        // take any spare room.
        data.heightHint = 100;
        group.setLayoutData(data);

        searchText = new StyledText(group, SWT.SINGLE | SWT.BORDER);
        searchText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        // Runs before the viewer exists; with the default empty hint it only clears the field.
        setInitialText(initialText);

        viewer = createViewer(group);
        // The viewer gets its own GridData object, so widthHint 300 applies only to the viewer.
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        layoutData.widthHint = 300;
        viewer.getControl().setLayoutData(layoutData);
        viewer.setContentProvider(contentProvider);
        viewer.setLabelProvider(labelProvider);
        viewer.setFilters(buildFilters());

        // isSearchKeyEnabled is read once here, during construction, so a subclass override must
        // not rely on the subclass's own fields.
        SearchKeyListener<T> keyListener = new SearchKeyListener<T>(searchText, this,
                searchFilter, contentProvider, searchProperties, isSearchKeyEnabled());
        searchText.addKeyListener(keyListener);

        searchText.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                // Clears the gray hint when the field gains focus, so typing does not append to
                // it.
                if (initialText.equals(searchText.getText())) {
                    searchText.setText("");
                }
            }

            public void focusLost(FocusEvent e) {
                // An emptied field gets the hint back, shown gray again by setInitialText.
                if ("".equals(searchText.getText())) {
                    setInitialText(initialText); // restore color
                }
            }
        });

        // createToolkit returns null by default, so the widgets keep plain SWT styling unless it
        // is overridden.
        if (toolkit != null) {
            toolkit.adapt(group);
            toolkit.adapt(searchText, true, true);
        }
    }

    /**
     * Override to return another viewer; the arrow-down key handling supports TableViewer and
     * TreeViewer and only logs for any other type.
     */
    protected StructuredViewer createViewer(Composite parent) {
        TableViewer tableViewer = new TableViewer(parent, SWT.MULTI | SWT.H_SCROLL
                | SWT.V_SCROLL | SWT.BORDER);
        return tableViewer;
    }

    private ViewerFilter[] buildFilters() {
        List<ViewerFilter> all = new ArrayList<ViewerFilter>();
        if (extraFilters != null && extraFilters.length != 0) {
            for (ViewerFilter f : extraFilters) {
                if (f != null) {
                    all.add(f);
                }
            }
        }
        // The search filter always comes last and null extra filters are dropped, so the array is
        // never empty.
        all.add(searchFilter);
        return all.toArray(new ViewerFilter[all.size()]);
    }

    public void refresh() {
        viewer.refresh();
        // Each registered listener is cast to RefreshListener, so only RefreshListeners may be
        // added through getListeners.
        for (Object l : listeners.getListeners()) {
            ((RefreshListener) l).onRefresh();
        }
    }

    public ISelection getSelection() {
        return viewer.getSelection();
    }

    public StructuredViewer getViewer() {
        return viewer;
    }

    /**
     * Applies the same filter chain as the viewer, in the same order, starting from the provider's
     * children. A null from the provider, as CollectionItemProvider returns for non-root input, is
     * passed back unchanged.
     */
    public Object[] getFilteredChildren(Object parentElement) {
        Object[] children = contentProvider.getElements(parentElement);
        if (children == null) {
            return null;
        }

        ViewerFilter[] filters = buildFilters();
        if (filters == null) {
            return children;
        }

        for (ViewerFilter f : filters) {
            children = f.filter(viewer, parentElement, children);
        }

        return children;
    }

    protected boolean isSearchKeyEnabled() {
        return true;
    }

    protected FormToolkit createToolkit() {
        return null;
    }

    public void setInitialText(String text) {
        if (text == null) {
            text = "";
        }
        initialText = text;
        // Replaces the field's text without re-running the search, so exclusions from earlier
        // typing stay until the next key release.
        searchText.setText(initialText);
        if (initialText.length() > 0) {

            ColorRegistry colorRegistry = DiagramsEditorPlugin.getDefault().getColorRegistry();
            StyleRange range = new StyleRange();
            range.start = 0;
            range.length = initialText.length();
            // Colors the whole hint gray using the plugin's color registry entry; an empty hint
            // gets no style range.
            range.foreground = colorRegistry.get("colorGray");
            searchText.setStyleRange(range);
        }
    }

    public ListenerList getListeners() {
        return listeners;
    }
}
