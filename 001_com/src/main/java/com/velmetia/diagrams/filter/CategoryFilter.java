/*
 * Filters UML elements in a viewer by one selectable ElementCategory and can also hide elements
 * carrying the <<Reference>> stereotype. The active category and the hide flag are loaded from the
 * plugin preference store during construction. createControls adds one radio button per listed
 * category and, when advanced mode is on, an expandable section with a checkbox. Each control
 * stores its choice, updates the field that select reads, and refreshes the viewer.
 */
package com.velmetia.diagrams.filter;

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

public class CategoryFilter extends ControlledViewerFilter {

    protected static final String PREFIX = "com.velmetia.diagrams.editor.CategoryFilter";
    /**
     * Preference keys under which the selected category (as its enum ordinal) and the
     * reference-hiding flag persist between sessions.
     */
    private static final String ACTIVE_CATEGORY_KEY = "com.velmetia.diagrams.editor.CategoryFilter.activeCategory";
    private static final String HIDE_REFERENCED_KEY = "com.velmetia.diagrams.editor.CategoryFilter.hideReferencedElements";
    private static final boolean DEFAULT_HIDE_REFERENCED = true;
    /**
     * Stored as an ordinal, so reordering the ElementCategory constants changes which category a
     * saved value names.
     */
    private static final ElementCategory DEFAULT_CATEGORY = ElementCategory.CLASSES;
    /**
     * Fixed-size list backed by the constructor's varargs array; its order sets the button order
     * and the fallback category.
     */
    private final List<ElementCategory> categories;
    private final boolean showAdvanced;

    private boolean hideReferenced;
    /**
     * Null only when categories is empty, in which case select lets every element through and no
     * radio button starts selected.
     */
    private ElementCategory activeCategory;

    public CategoryFilter() {
        this(true, ElementCategory.ALL, ElementCategory.CLASSES, ElementCategory.COMPONENTS, ElementCategory.PACKAGES, ElementCategory.DATATYPES);
    }

    /**
     * @param showAdvanced a check box will be displayed that allows this filter to hide/show <<Reference>> elements
     * @param categories   the categories that will be selectable in this filter
     */
    public CategoryFilter(boolean showAdvanced, ElementCategory... categories) {
        this.showAdvanced = showAdvanced;
        this.categories = Arrays.asList(categories);
        // Runs during construction, so categories and showAdvanced must already be set; a subclass
        // override runs before the subclass's own fields are initialized.
        initPreferences();
    }

    protected void initPreferences() {
        IPreferenceStore store = DiagramsEditorPlugin.getDefault().getPreferenceStore();
        // setDefault only supplies values used when nothing was stored, so a user's earlier choice
        // still wins.
        store.setDefault(ACTIVE_CATEGORY_KEY, DEFAULT_CATEGORY.ordinal());
        store.setDefault(HIDE_REFERENCED_KEY, DEFAULT_HIDE_REFERENCED);

        hideReferenced = store.getBoolean(HIDE_REFERENCED_KEY);
        activeCategory = ElementCategory.values()[store.getInt(ACTIVE_CATEGORY_KEY)];
        // A saved category missing from this filter's list is replaced: stored CLASSES with
        // categories (PACKAGES, DATATYPES) becomes PACKAGES, and the store itself is left
        // unchanged.
        if (!categories.contains(activeCategory)) {
            // fall back to the first selectable category, if any
            if (categories.size() == 0) {
                activeCategory = null;
            } else {
                activeCategory = categories.get(0);
            }
        }
    }

    public boolean select(Viewer viewer, Object parentElement, Object element) {
        if (activeCategory == null) {
            return true;
        } else {
            Element umlElement = toElement(element);
            if (!isPassing(umlElement)) {
                // advanced filters failed, so stop processing
                return false;
            }

            // ALL passes an element when any other listed category accepts it; ALL itself is
            // skipped because it accepts every Element. With the default list, an Association
            // fails CLASSES (excluded there), COMPONENTS, PACKAGES and DATATYPES, so ALL hides it.
            if (activeCategory == ElementCategory.ALL) {
                for (ElementCategory c : categories) {
                    if (c == ElementCategory.ALL) {
                        continue;
                    }
                    if (c.accepts(umlElement)) {
                        return true;
                    }
                }
                return false;
            }

            return activeCategory.accepts(umlElement);
        }
    }

    /**
     * Returns null for objects that are not UML Elements; subclasses can override this to unwrap
     * their own item types.
     */
    protected Element toElement(Object o) {
        if (o instanceof Element) {
            return (Element) o;
        } else {
            return null;
        }
    }

    protected boolean isPassing(Element element) {
        // Elements are dropped only when the advanced option exists and is switched on; otherwise
        // every element passes.
        if (!showAdvanced || !hideReferenced) {
            return true;
        }
        if (element.getAppliedStereotype("UMLLabProfile::Reference") == null) {
            return true;
        }
        return false;
    }

    @Override
    public void createControls(Composite parent, final Refreshable viewer) {
        Group group = new Group(parent, SWT.SHADOW_IN);
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
        layoutData.horizontalIndent = 4;
        group.setLayoutData(layoutData);
        group.setLayout(new RowLayout(SWT.VERTICAL));
        group.setText("Filter Elements");

        Composite group2 = new Composite(group, SWT.NONE);
        group2.setLayoutData(new RowData());
        group2.setLayout(new RowLayout());

        for (ElementCategory category : categories) {
            addCategoryButton(category, viewer, group2);
        }

        // isAdvancedEnabled is overridable, so a subclass can drop the section;
        // addHideReferencedOption still checks showAdvanced itself.
        if (isAdvancedEnabled()) {
            Composite advancedFilterGroup = createAdvancedGroup(group);
            addHideReferencedOption(viewer, advancedFilterGroup);
        }
    }

    protected boolean isAdvancedEnabled() {
        return showAdvanced;
    }

    private Composite createAdvancedGroup(final Composite parent) {
        // The toolkit only styles the expandable section, so it is disposed together with that
        // widget instead of being kept in a field.
        final FormToolkit toolkit = new FormToolkit(Display.getCurrent());
        ExpandableComposite expComp = toolkit.createExpandableComposite(parent, ExpandableComposite.TITLE_BAR | ExpandableComposite.COMPACT | ExpandableComposite.TWISTIE);
        expComp.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                toolkit.dispose();
            }
        });
        expComp.setFont(parent.getFont());
        expComp.setBackground(parent.getBackground());
        expComp.setText("Advanced Filter");
        expComp.setLayout(new GridLayout(1, false));
        expComp.setLayoutData(new RowData());

        expComp.addExpansionListener(new ExpansionAdapter() {
            @Override
            public void expansionStateChanged(ExpansionEvent e) {
                // Packing the shell resizes the window to fit the section's new expanded or
                // collapsed height.
                parent.getShell().pack();
            }
        });

        Composite group = new Composite(expComp, SWT.NONE);
        group.setLayout(new GridLayout(2, true));
        // The returned two-column composite is the expandable client, so anything added to it is
        // hidden while the section is collapsed.
        expComp.setClient(group);
        return group;
    }

    protected void addHideReferencedOption(final Refreshable viewer, Composite group2) {
        if (!showAdvanced) {
            return;
        }

        final String label = "Hide elements tagged with <<Reference>>";
        // createCheckbox already persists the flag; this second listener updates the field that
        // select reads before refreshing, so the refresh sees the new value.
        final Button hideButton = createCheckbox(group2, label, hideReferenced, HIDE_REFERENCED_KEY);
        hideButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                hideReferenced = hideButton.getSelection();
                viewer.refresh();
            }
        });
    }

    protected Button createCheckbox(Composite parent, final String label, final boolean selected, final String preferenceConstant) {
        final Button hideButton = new Button(parent, SWT.CHECK);
        hideButton.setText(label);
        hideButton.setSelection(selected);
        hideButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                DiagramsEditorPlugin.getDefault().getPreferenceStore().setValue(preferenceConstant, hideButton.getSelection());
            }
        });
        return hideButton;
    }

    private void addCategoryButton(final ElementCategory category,
                                   final Refreshable viewer, Composite group2) {
        if (!isCategoryVisible(category)) {
            return;
        }
        final Button button = new Button(group2, SWT.RADIO);
        button.setText(category.getLabel());
        button.setSelection(category == activeCategory);
        button.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // SWT also notifies the radio button that loses selection, so this guard ignores
                // that event; only the newly selected button updates the field, the stored ordinal
                // and the viewer.
                if (!button.getSelection()) {
                    return;
                }
                activeCategory = category;
                DiagramsEditorPlugin.getDefault().getPreferenceStore().setValue(ACTIVE_CATEGORY_KEY, category.ordinal());
                viewer.refresh();
            }
        });
    }

    /**
     * True for every category in the list, so in this class each listed category gets a button;
     * overrides can hide some.
     */
    protected boolean isCategoryVisible(ElementCategory category) {
        return categories.contains(category);
    }
}
