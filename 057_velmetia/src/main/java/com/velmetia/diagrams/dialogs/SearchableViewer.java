/*
 * Builds a titled group that holds a single-line text box above a structured viewer, which is a
 * table unless createViewer is overridden, and filters the viewer's rows as the user types. On
 * each key release a listener rebuilds the hidden set in a shared HiddenElementFilter by matching
 * every item from the content source against the typed text with TextMatcher. refresh then re-runs
 * the viewer filters and notifies registered RefreshListeners. The hidden-element filter is placed
 * after any extra filters. CollectionProvider supplies items from a fixed collection, from a
 * loader with optional caching, or from a delegate content provider.
 */
package com.velmetia.diagrams.dialogs;

import com.velmetia.logging.UmlLabLogger;
import com.velmetia.diagrams.search.TextMatcher;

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

/**
 * A viewer that reacts to typing by filtering its displayed elements based on the
 * keywords that have been entered.
 *
 * @param <T> The type of the elements displayed.
 */
public class SearchableViewer<T> {
	private final String        title;
	private final Composite parent;
	private final List<TextMatcher.Column<?>> columns;
	private final ViewerFilter[]        extraFilters;
	private final IBaseLabelProvider    labelProvider;
	protected final ContentSource<T> contentProvider;
	/**
	 * Shared with the key listener: the listener fills it with non-matching items, and the viewer
	 * consults it on each refresh.
	 */
	private final HiddenElementFilter<T> hiddenFilter;
	private final ListenerList          listeners;

	private StructuredViewer viewer;
	private StyledText       textBox;

	/**
	 * Widgets are built right away, so parent must be a live composite. The overridable
	 * createViewer, isPrefixMatch and createToolkit run during construction, before any subclass
	 * fields are assigned.
	 */
	public SearchableViewer(Composite parent,
							String title, List<TextMatcher.Column<?>> columns,
							IBaseLabelProvider labelProvider,
							ContentSource<T> contentProvider,
							ViewerFilter... extraFilters) {
		this.parent = parent;
		this.title = title;
		this.columns = columns;
		this.labelProvider    = labelProvider;

		this.contentProvider = contentProvider;
		this.extraFilters = extraFilters;
		hiddenFilter = new HiddenElementFilter<T>(this.contentProvider);
		listeners = new ListenerList();
		createControls();
	}

	private void createControls() {
		final FormToolkit toolkit = createToolkit();
		Group grp = new Group(parent, SWT.NONE);
		grp.setText(title);
		grp.setLayout(new GridLayout());
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.heightHint = 100;
		grp.setLayoutData(gd);
		// textbox
		textBox = new StyledText(grp, SWT.SINGLE|SWT.BORDER);
		textBox.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// Field initializers run before the constructor body, so hint is the empty string here and
		// this only clears the text box; a visible hint is set later through setHint.
		setHint(hint);

		// viewer; has its own layout data
		viewer     = createViewer(grp);
		GridData viewerGd = new GridData(SWT.FILL, SWT.FILL, true, true);
		viewerGd.heightHint = 100;
		viewerGd.widthHint = 300;
		viewer.getControl().setLayoutData(viewerGd);
		viewer.setContentProvider(contentProvider);
		viewer.setLabelProvider(labelProvider);
		viewer.setFilters(buildFilters());

		// isPrefixMatch is read only once, here, so a later change in what it returns does not
		// affect this listener.
		FilterKeyListener<T> listener = new FilterKeyListener<T>(textBox, this, hiddenFilter, contentProvider,
				columns, isPrefixMatch());
		textBox.addKeyListener(listener);
		textBox.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				// Focus gained clears the grey hint so typing starts on an empty box; focus lost
				// puts the hint back when nothing was typed.
				if (hint.equals(textBox.getText())) {
					textBox.setText("");
				}
			}
			@Override
			public void focusLost(FocusEvent e) {
				if ("".equals(textBox.getText())) {
					setHint(hint);
				}
			}
		});
		// createToolkit returns null by default, so forms styling is applied only when a subclass
		// supplies a toolkit.
		if (toolkit != null) {
			toolkit.adapt(grp);
			toolkit.adapt(textBox, true,true);
		}
	}

	protected StructuredViewer createViewer(Composite parent) {
		return new TableViewer(parent, SWT.MULTI|SWT.H_SCROLL|SWT.V_SCROLL|SWT.BORDER);
	}

	/**
	 * Rebuilt from the constructor arguments on every call, dropping null entries in extraFilters,
	 * with the hidden-element filter added last.
	 */
	private ViewerFilter[] buildFilters() {
		List<ViewerFilter> filters = new ArrayList<ViewerFilter>();
		if (extraFilters != null && extraFilters.length != 0) {
			for (ViewerFilter filter : extraFilters) {
				if (filter != null) {
					filters.add(filter);
				}
			}
		}
		filters.add(hiddenFilter);
		return filters.toArray(new ViewerFilter[filters.size()]);
	}

	/**
	 * Called by the key listener after each change to the hidden set; listeners are notified only
	 * after the viewer has re-filtered.
	 */
	public void refresh() {
		viewer.refresh();
		// Every object registered through getListeners must implement RefreshListener, or this
		// cast throws ClassCastException.
		for (Object obj : listeners.getListeners()) {
			((RefreshListener) obj).onRefresh();
		}
	}

	public ISelection getSelection() {
		return viewer.getSelection();
	}

	public StructuredViewer getViewer() {
		return viewer;
	}

	/**
	 * Runs the same filter chain as the viewer without changing its display. Returns null when the
	 * content source has no elements for parentElement, for example a CollectionProvider without a
	 * delegate that is given any input other than EMPTY_INPUT.
	 */
	public Object[] getFilteredElements(Object parentElement) {
		Object[] elements = contentProvider.getElements(parentElement);
		if (elements == null) {
			return null;
		}
		ViewerFilter[] vFilters = buildFilters();
		if (vFilters == null) {
			return elements;
		}
		for (ViewerFilter filter : vFilters) {
			elements = filter.filter(viewer, parentElement, elements);
		}
		return elements;
	}

	/**
	 * Whether the filter should match a pattern as a prefix.
	 * @return true if the filter should match a pattern as a prefix
	 */
	protected boolean isPrefixMatch() {
		return true;
	}

	protected FormToolkit createToolkit() {
		return null;
	}

	private String hint = "";
	/**
	 * Null becomes the empty string. The hint replaces whatever is in the text box, and a
	 * non-empty hint is coloured with the plugin's colorGray registry entry. The focus listener
	 * compares the box text with this value to tell the hint from user input.
	 */
	public void setHint(String hint) {
		if (hint == null) {
			hint = "";
		}
		this.hint = hint;
		textBox.setText(this.hint);
		if (this.hint.length() > 0) {
			ColorRegistry registry = DiagramsEditorPlugin.getDefault().getColorRegistry();
			StyleRange range = new StyleRange();
			range.start = 0;
			range.length = this.hint.length();
			range.foreground = registry.get("colorGray");
			textBox.setStyleRange(range);
		}
	}

	/**
	 * Returned live, so callers add and remove RefreshListener instances directly on it.
	 */
	public ListenerList getListeners() {
		return listeners;
	}

	public interface RefreshListener {
		void onRefresh();
	}

	private static final class FilterKeyListener<T> extends KeyAdapter {

		private final StyledText text;
		private final SearchableViewer<?> owner;
		private final HiddenElementFilter<T> hiddenFilter;
		private final ContentSource<T> provider;
		private final TextMatcher matcher;
		private final boolean prefixMatch;

		private FilterKeyListener(StyledText text,
								  SearchableViewer<?>owner,
								  HiddenElementFilter<T> hiddenFilter,
								  ContentSource<T> provider,
								  List<TextMatcher.Column<?>> columns,
								  boolean prefixMatch) {
			this.text = text;
			this.owner = owner;
			this.hiddenFilter = hiddenFilter;
			this.provider = provider;
			this.prefixMatch = prefixMatch;
			matcher = new TextMatcher("", columns);
		}

		@Override
		public void keyReleased(KeyEvent e) {
			// Only unmodified key releases are checked here. With a modifier held, such as Ctrl+V,
			// the switch is skipped and the text is re-filtered.
			if (e.stateMask == SWT.NONE) {
				switch (e.keyCode) {
				case SWT.ALT:         /*FALLTHROUGH*/
				case SWT.SHIFT:       /*FALLTHROUGH*/
				case SWT.CTRL:        /*FALLTHROUGH*/
				case SWT.ARROW_UP:    /*FALLTHROUGH*/
				case SWT.ARROW_LEFT:  /*FALLTHROUGH*/
				case SWT.ARROW_RIGHT: /*FALLTHROUGH*/
				case SWT.PAGE_UP:     /*FALLTHROUGH*/
				case SWT.PAGE_DOWN:   /*FALLTHROUGH*/
				case SWT.HOME:        /*FALLTHROUGH*/
				case SWT.END:         /*FALLTHROUGH*/
				case SWT.CAPS_LOCK:   /*FALLTHROUGH*/
				case SWT.NUM_LOCK:
					return;
				// Down arrow moves focus from the text box into the viewer. It selects the first
				// table row, or the tree's top item, when nothing is selected yet, and it does not
				// re-filter.
				case SWT.ARROW_DOWN:
					if (owner.getViewer() instanceof TableViewer) {
						Table table = ((TableViewer)owner.getViewer()).getTable();
						if (table.getItemCount() > 0) {
							table.setFocus();
							if (table.getSelectionIndex() == -1) {
								table.setSelection(0);
							}
						}
					} else if (owner.getViewer() instanceof TreeViewer) {
						Tree tree = ((TreeViewer)owner.getViewer()).getTree();
						if (tree.getItemCount() > 0) {
							tree.setFocus();
							TreeItem[] items = tree.getSelection();
							if (items == null || items.length == 0) {
								tree.setSelection(tree.getTopItem());
							}
						}
					} else {
						UmlLabLogger.getInstance().logWarning(
								"Not implemented: Support arrow-key-navigation for " +
										owner.getViewer().getClass().getName(), null);
					}
					return;
				/*DEFAULT*/
				}
			}
			// The hidden set is cleared before matching, so each pass starts from the full
			// collection. With empty text nothing is hidden and every item comes back.
			hiddenFilter.clearHidden();
			String textStr = text.getText();
			if (textStr != null && textStr.length() > 0) {
				// In non-prefix mode the typed text is passed to TextMatcher with a leading '*'
				// added to the pattern.
				if (prefixMatch) {
					matcher.setPattern(textStr);
				} else {
					matcher.setPattern("*" + textStr);
				}
				// Matching walks getCollection rather than the viewer's current rows, so items
				// already removed by extra filters are still tested and may be marked hidden.
				for (T t : provider.getCollection()) {
					if (!matcher.matches(t)) {
						hiddenFilter.hide(t);
					}
				}
			}
			owner.refresh();
		}
	}

	/**
	 * EMPTY_INPUT is the marker input for which CollectionProvider returns its own items;
	 * getCollection supplies the items the key listener matches.
	 */
	public interface ContentSource<T> extends IStructuredContentProvider {
		public static final Object EMPTY_INPUT = new Object();
		public Collection<T> getCollection();
		public T[] getElements(Object element);
	}

	/**
	 * A cacheable loader is called once and its collection reused. A non-cacheable one is called
	 * again on each getElements(EMPTY_INPUT) and getCollection call.
	 */
	public static abstract class CollectionLoader<T> {
		public abstract Collection<T> loadCollection();

		/**
		 * Is this collection cacheable?
		 * @return true if yes
		 */
		public boolean isCacheable() {
			return true;
		}
	}

	/**
	 * Works in one of three modes, chosen by which constructor is used: a fixed collection, a
	 * loader, or a delegate that answers every getElements call.
	 */
	public static class CollectionProvider<T> implements ContentSource<T> {
		private final CollectionLoader<T> loader;
		private final IStructuredContentProvider delegate;
		private Collection<T> items;

		public CollectionProvider(Collection<T> items) {
			this(null, null);
			this.items = items;
		}

		public CollectionProvider(CollectionLoader<T> loader) {
			this(loader, null);
		}

		public CollectionProvider(IStructuredContentProvider delegate) {
			this(null, delegate);
		}

		private CollectionProvider(CollectionLoader<T> loader, IStructuredContentProvider delegate) {
			this.loader = loader;
			this.delegate = delegate;
		}

		@Override
		public T[] getElements(Object inputElement) {
			if (delegate != null) {
				Object[] orig = delegate.getElements(inputElement);
				@SuppressWarnings("unchecked")
				T[] retVal = (T[])orig;
				return retVal;
			} else if (inputElement == EMPTY_INPUT) {
				// Loads lazily on the first EMPTY_INPUT request, or on every such request when the
				// loader is not cacheable.
				if (loader != null && (!loader.isCacheable() || items == null)) {
					items = loader.loadCollection();
				}
				@SuppressWarnings("unchecked")
				T[] retVal = (T[])items.toArray();
				return retVal;
			} else {
				return null;
			}
		}

		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput,
				Object newInput) {
		}

		@Override
		public Collection<T> getCollection() {
			// In delegate mode the collection is the delegate's elements for a null input, wrapped
			// by Arrays.asList.
			if (delegate != null) {
				@SuppressWarnings("unchecked")
				Collection<T> retVal = Arrays.asList((T[])delegate.getElements(null));
				return retVal;
			} else if (loader != null && (!loader.isCacheable() || items == null)) {
				items = loader.loadCollection();
			}
			// Callers get a read-only view, so the key listener cannot change the stored items.
			return Collections.unmodifiableCollection(items);
		}

	}

	private static final class HiddenElementFilter<T> extends ViewerFilter {

		/**
		 * Membership relies on the elements' equals and hashCode.
		 */
		private final Set<T> hiddenElements;
		private final IStructuredContentProvider source;

		public HiddenElementFilter(IStructuredContentProvider source) {
			this.source = source;
			hiddenElements = new LinkedHashSet<T>();
		}

		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			if (!hasVisibleElement(element)) {
				return false;
			}
			return true;
		}

		/**
		 * Recurses through the content source. An element with children stays visible while any
		 * descendant leaf is not hidden, and a leaf is visible unless it is in the hidden set. For
		 * a CollectionProvider without a delegate, a row is not EMPTY_INPUT, so getElements
		 * returns null and the row is treated as a leaf.
		 */
		private boolean hasVisibleElement(Object element) {
			Object[] elements = source.getElements(element);
			if (elements != null && elements.length != 0) {
				// return true if element has at least one non-hidden child
				for (Object obj : elements) {
					if (hasVisibleElement(obj)) {
						return true;
					}
				}
				return false;
			} else {
				return !hiddenElements.contains(element);
			}
		}

		public void hide(T element) {
			hiddenElements.add(element);
		}

		public void clearHidden() {
			hiddenElements.clear();
		}
	}
}
