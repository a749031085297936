package com.velmetia.diagrams.dialogs;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.uml2.uml.Element;

import com.velmetia.diagrams.editor.DiagramsEditorPlugin;

/**
 * A basic {@link ViewerFilter} that lets users filter only elements of a selected category. There are two display
 * modes available here:
 * <ul>
 *     <li>1) Radio buttons are displayed horizontally for each category</li>
 *     <li>2) All the options available in #1 are present, as well as advanced filtering options if toggled</li>
 * </ul>
 */
public class CategoryFilter extends ConfigurableFilter {

	protected static final String KEY_PREFIX = "com.velmetia.diagrams.editor.CategoryFilter";
	/**
	 * These keys live in the plugin-wide store, so all instances share them. The category is saved
	 * as an enum ordinal, so reordering or inserting constants changes which category a saved
	 * value selects.
	 */
	private static final String ACTIVE_CATEGORY_KEY = KEY_PREFIX + ".activeCategory";
	private static final String HIDE_REFERENCED_KEY = KEY_PREFIX + ".hideReferencedElements";

	private static final boolean HIDE_REFERENCED_DEFAULT = true;
	private static final ElementCategory DEFAULT_CATEGORY = ElementCategory.CLASSES;

	private final boolean showAdvancedFilter;
	private final List<ElementCategory> enabledCategories;
	private boolean hideReferenced;
	private ElementCategory activeCategory;

	/**
	 * Constructor with the ALL, CLASSES, COMPONENTS, PACKAGES and DATATYPES categories enabled; the
	 * {@link #showAdvancedFilter advanced filter menu} will be included.
	 */
	public CategoryFilter() {
		this(true, ElementCategory.ALL,
				ElementCategory.CLASSES, ElementCategory.COMPONENTS,
				ElementCategory.PACKAGES, ElementCategory.DATATYPES);
	}

	/**
	 * Full constructor.
	 *
	 * <p>By default, if the filter is toggled into the {@link ElementCategory#ALL} category, it will
	 * filter on all elements of categories in the {@code enabled} list.
	 *
	 * @param showAdvanced If a tick-box should be added to hide elements tagged with {@code <<Reference>>}.
	 * @param enabled      Categories of elements that are visible based on filter.
	 */
	public CategoryFilter(boolean showAdvanced, ElementCategory... enabled) {
		this.showAdvancedFilter = showAdvanced;
		this.enabledCategories = Arrays.asList(enabled);
		loadPreferences();
	}

	/**
	 * Called from the constructor, so overrides run before subclass fields are set. setDefault
	 * must come before the reads so that a missing key yields CLASSES and true.
	 */
	protected void loadPreferences() {
		IPreferenceStore store =
				DiagramsEditorPlugin.getDefault().getPreferenceStore();
		store.setDefault(ACTIVE_CATEGORY_KEY, DEFAULT_CATEGORY.ordinal());
		store.setDefault(HIDE_REFERENCED_KEY, HIDE_REFERENCED_DEFAULT);
		hideReferenced = store
				.getBoolean(HIDE_REFERENCED_KEY);
		// The stored int must be a valid ordinal, since values() is indexed with it directly.
		activeCategory = ElementCategory.values()[store
				.getInt(ACTIVE_CATEGORY_KEY)];
		// A saved category this filter does not offer falls back to the first enabled one. With no
		// enabled categories the filter is switched off, as select shows.
		if (!enabledCategories.contains(activeCategory)) {
			if (enabledCategories.size() == 0) {
				activeCategory = null;
			} else {
				activeCategory = enabledCategories.get(0);
			}
		}
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		// No active category means nothing is filtered out.
		if (activeCategory == null) {
			return true;
		}
		Element elem = asElement(element);
		if (!isVisible(elem)) {
			return false;
		}
		// ALL is skipped in the loop because it would accept everything, so the result is the
		// union of the other enabled categories. Example: with ALL, CLASSES and PACKAGES enabled,
		// a Package passes but an Association does not.
		if (activeCategory == ElementCategory.ALL) {
			for (ElementCategory category : enabledCategories) {
				if (category != ElementCategory.ALL && category.isIncluded(elem)) {
					return true;
				}
			}
			return false;
		}
		return activeCategory.isIncluded(elem);
	}

	/**
	 * Convert an {@link Object} to an {@link Element}.
	 *
	 * @param obj Object to convert
	 * @return the object as an {@link Element} if it is one; otherwise, returns {@code null}
	 */
	protected Element asElement(Object obj) {
		return obj instanceof Element ? (Element) obj : null;
	}

	/**
	 * Is an element visible or not?
	 *
	 * @param elem Element to check
	 * @return False if referenced elements are hidden and the element has the {@code <<Reference>>}
	 * stereotype applied, otherwise true
	 */
	protected boolean isVisible(Element elem) {
		// The Reference check applies only when the advanced options are shown and the box is
		// ticked. Otherwise every element is visible.
		return !(showAdvancedFilter && hideReferenced) || elem.getAppliedStereotype("UMLLabProfile::Reference") == null;
	}

	@Override
	public void createControls(Composite parent, final Refreshable refresher) {
		final Group grp = new Group(parent, SWT.SHADOW_IN);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.horizontalIndent = 4;
		grp.setLayoutData(gd);
		grp.setLayout(new RowLayout(SWT.VERTICAL));
		grp.setText("Filter Elements");

		Composite radioParent = new Composite(grp, SWT.NONE);
		radioParent.setLayoutData(new RowData());
		radioParent.setLayout(new RowLayout());
		// One radio button per enabled category. They share radioParent, so SWT keeps only one of
		// them selected.
		for (final ElementCategory category : enabledCategories) {
			addCategoryButton(category, refresher, radioParent);
		}

		if (isAdvancedEnabled()) {
			Composite advParent = createAdvancedGroup(grp);
			addHideReferenceCheckbox(refresher, advParent);
		}
	}

	/**
	 * Is the advanced filter option enabled?
	 *
	 * @return True if the Advanced Filtering option is enabled via {@link #showAdvancedFilter},
	 * otherwise false
	 */
	protected boolean isAdvancedEnabled() {
		return showAdvancedFilter;
	}

	private Composite createAdvancedGroup(Composite parent) {
		final FormToolkit toolkit = new FormToolkit(Display.getCurrent());
		final ExpandableComposite advParent =
				toolkit.createExpandableComposite(parent,
						ExpandableComposite.TWISTIE
								| ExpandableComposite.COMPACT
								| ExpandableComposite.TITLE_BAR);
		advParent.setFont(parent.getFont());
		advParent.setBackground(parent.getBackground());
		advParent.setText("Advanced Filter");
		advParent.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				toolkit.dispose();
			}
		});
		GridLayout gl = new GridLayout(1, false);
		advParent.setLayout(gl);
		advParent.setLayoutData(new RowData());
		advParent.addExpansionListener(new ExpansionAdapter() {
			@Override
			public void expansionStateChanged(ExpansionEvent e) {
				// Repacks the shell so the dialog grows or shrinks with the expanded section.
				parent.getShell().pack();
			}
		});

		Composite client = new Composite(advParent, SWT.NONE);
		gl = new GridLayout(2, true);
		client.setLayout(gl);
		advParent.setClient(client);
		return client;
	}

	/**
	 * Adds an option to hide elements attached with the {@code <<Reference>>} stereotype when applying
	 * the {@link #isVisible(Element)} method.
	 *
	 * @param refresher Refresher to call {@link Refreshable#refresh()} on when an option is changing
	 * @param parent    Parent {@link Composite}
	 */
	protected void addHideReferenceCheckbox(final Refreshable refresher,
			Composite parent) {
		if (!showAdvancedFilter) {
			return;
		}
		String text = "Hide elements tagged with <<Reference>>";
		// createCheckbox already saves the value. This second listener updates the live field and
		// refilters.
		final Button button = createCheckbox(parent, text, hideReferenced, HIDE_REFERENCED_KEY);
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				hideReferenced = button.getSelection();
				refresher.refresh();
			}
		});
	}

	protected Button createCheckbox(Composite parent, String text, boolean initSel, final String key) {
		final Button button = new Button(parent, SWT.CHECK);
		button.setText(text);
		button.setSelection(initSel);
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DiagramsEditorPlugin.getDefault().getPreferenceStore()
						.setValue(key, button.getSelection());
			}
		});
		return button;
	}

	private void addCategoryButton(final ElementCategory category, final Refreshable refresher,
			final Composite radioParent) {
		// Checked again here so that subclasses overriding isCategoryEnabled can drop a button.
		if (!isCategoryEnabled(category)) {
			return;
		}
		final Button button = new Button(radioParent, SWT.RADIO);
		button.setText(category.getLabel());
		button.setSelection(category == activeCategory);
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (!button.getSelection()) {
					return;
				}
				// Saving the ordinal makes this choice the starting category of the next
				// CategoryFilter created.
				activeCategory = category;
				DiagramsEditorPlugin.getDefault().getPreferenceStore().setValue(ACTIVE_CATEGORY_KEY, category.ordinal());
				refresher.refresh();
			}
		});
	}

	/**
	 * Is a category enabled or not based on what was passed into constructor/provided to {@link #enabledCategories}?
	 *
	 * @param category {@link ElementCategory} to evaluate
	 * @return True if enabled, otherwise false
	 */
	protected boolean isCategoryEnabled(ElementCategory category) {
		return enabledCategories.contains(category);
	}
}
