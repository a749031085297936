/*
 * Shows every stereotype from the codegen plugin's stereotype cache, except the legacy one, in a
 * checkable table ordered by priority, and lets the user enable, disable and reorder them. The
 * widgets and listeners share the priorities map. The load and init methods fill it, the check
 * listener and Up/Down buttons change its values, and the content provider re-sorts it on each
 * refresh. performOk turns it into two preference strings via ReversePreferences.joinPriorities.
 * Enabled styles hold values above 0 and disabled ones values at or below 0, and
 * validatePriorities runs after each toggle to check the enabled and disabled styles against each
 * other.
 */
package com.velmetia.codegen.reverse.ui.preferences;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.obf.reverseui.ReversePlugin;
import com.velmetia.codegen.ui.editors.CodegenUiPlugin;
import com.velmetia.codegen.ui.editors.StereotypeCache;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.obf.settings.ReversePreferences;
import com.velmetia.codegen.ui.preferences.LocalSettingsPreferencePage;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.uml2.uml.Stereotype;

/**
 * The page's content comes from createAdditionalContents, since createFieldEditors adds nothing.
 * The page id, qualifier and default store are supplied through the overrides near the end.
 */
public class CodeStylePriorityPage extends LocalSettingsPreferencePage {

    /**
     * Added to or removed from a priority to switch a style between enabled and disabled while
     * keeping its magnitude: toggling 3 gives 3 + (-10000) = -9997, and toggling -9997 gives -9997
     * - (-10000) = 3.
     */
    private static final int DISABLED_OFFSET = -10000;

    /**
     * Each stereotype's qualified name is compared against this, and a match is left out of the
     * map and so out of the table.
     */
    private static final String LEGACY_STYLE_NAME = "UMLLabProfile::LegacyStyledElement";

    /**
     * Maps each stereotype to its UI priority. Insertion order follows the cache's set, but
     * display order comes from sortedStereotypes.
     */
    private final Map<Stereotype, Integer> priorities = new LinkedHashMap<>();

    private Table table;

    private CheckboxTableViewer checkboxViewer;

    private Button upButton;

    private Button downButton;

    public CodeStylePriorityPage() {
        super();
        setTitle("Code Style priorities");
        setDescription("Select priorities of code styles. Higher priorities are preferred by the reverse engineering mechanism.");
    }

    /**
     * Used for defaults when local settings are not supported. Every shown style gets priority 1,
     * so the order in the table falls to the derivation and name tie-breakers.
     */
    private void initPriorities() {
        final Set<Stereotype> stereos = CodegenUiPlugin.getDefault().getStereotypeCache().getAllStereotypes();

        priorities.clear();
        for (final Stereotype stereo : stereos) {
            if (stereo.getQualifiedName()
                    .equals(LEGACY_STYLE_NAME)) {
                // do not show legacy style
            } else {
                priorities.put(stereo, 1);
            }
        }
    }

    /**
     * Converts stored values into UI priorities: no entry gives 1, a stored value n >= 0 gives n +
     * 1, and any negative value gives -9999. Example: stored 2 becomes priority 3, which performOk
     * writes back as 2.
     */
    private void loadPriorities(boolean forDefault) {
        // load values from storage
        final Map<ClassHandler, Integer> storage = readStoredPriorities(forDefault);

        final FeatureAccessModule featureAccess = UmlLabPlugin.getInstance()
                .getFeatureAccessModule();

        final Set<Stereotype> stereos = CodegenUiPlugin.getDefault().getStereotypeCache().getAllStereotypes();

        priorities.clear();
        for (final Stereotype stereo : stereos) {
            if (stereo.getQualifiedName()
                    .equals(LEGACY_STYLE_NAME)) {
                // do not show legacy style
            } else {
                try {
                    // Stored entries are keyed by class handler, so each stereotype's qualified
                    // name is resolved first. A ClassNotFoundException aborts loading with an
                    // IllegalStateException.
                    final Integer value = storage.get(featureAccess.getClassHandler(stereo.getQualifiedName()));
                    final int rawPriority;

                    if (value == null) {
                        rawPriority = 1;
                    } else {
                        if (value >= 0) {
                            rawPriority = value + 1;
                        } else {
                            // we do not use disabled offset here, because the priority might become 0 again, and then disappear => invalid config
                            rawPriority = -9999;
                        }
                    }

                    priorities.put(stereo, rawPriority);
                } catch (ClassNotFoundException notFound) {
                    throw new IllegalStateException("Cannot determine handler for code style.", notFound);
                }
            }
        }
    }

    /**
     * With forDefault false and local settings present, this reads the page's own store; otherwise
     * it reads the ReversePlugin scoped store. The two strings under the two keys are parsed
     * together into one map.
     */
    private Map<ClassHandler, Integer> readStoredPriorities(boolean forDefault) {
        final IPreferenceStore store;
        if (hasLocalSettings() && ! forDefault) {
            store = getPreferenceStore();
        } else {
            store = ReversePlugin.getDefault()
                    .getScopedPreferenceStore();
        }

        return ReversePreferences.parsePriorities(store.getString("com.velmetia.codegen.reverse.frontend.PriorityCodestyle"),
                store.getString("com.velmetia.codegen.reverse.frontend.PriorityValue"));
    }

    @Override
    protected void createFieldEditors() {
        // no fields
    }

    /**
     * Builds a two-column grid: the table spans two rows in the first column, and the buttons
     * stack in the second. Priorities are loaded and validated before the viewer gets its input,
     * since the providers read the map directly.
     */
    @Override
    protected void createAdditionalContents(Composite c) {
        Composite comp = new Composite(c, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        comp.setLayout(layout);
        comp.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
        loadPriorities(false);
        validatePriorities();

        checkboxViewer = CheckboxTableViewer.newCheckList(comp,
                SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
        table = checkboxViewer.getTable();
        table.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 2));

        checkboxViewer.setContentProvider(new StyleContentProvider());
        checkboxViewer.setLabelProvider(new StyleLabelProvider());
        checkboxViewer.setCheckStateProvider(new StyleCheckStateProvider());

        // The map itself is the input, but StyleContentProvider ignores it and returns
        // sortedStereotypes, so each refresh reorders the rows by the current values.
        checkboxViewer.setInput(priorities);

        checkboxViewer.addCheckStateListener(new ICheckStateListener() {
            @Override
            public void checkStateChanged(CheckStateChangedEvent event) {
                final Object element = event.getElement();
                final Integer prio = priorities.get(element);

                // Only elements already in the map are toggled. A priority of 0 would stay 0,
                // because its signum is 0.
                if ((element != null) && (prio != null)) {
                    /*
                     * toggle: shift the value by the disabled offset towards the other sign (enabled <-> disabled)
                     */
                    final int newValue = prio + (int) Math.signum(prio) * DISABLED_OFFSET;

                    priorities.put((Stereotype) element, newValue);

                    // The refresh re-sorts the rows, so a newly disabled style drops below all
                    // enabled ones before the warning and button states are recomputed.
                    checkboxViewer.refresh();
                    validatePriorities();
                    updateButtons();
                }
            }
        });
        checkboxViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                updateButtons();
            }

        });

        // Up is aligned to the bottom of its cell and Down to the top of the cell below, and both
        // grab vertical space, so the two meet beside the middle of the table.
        upButton = new Button(comp, SWT.NONE);
        upButton.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, false, true, 1, 1));
        upButton.addSelectionListener(new MoveListener(true));
        upButton.setText("Up");
        // Both buttons start disabled and are only enabled by updateButtons once a selection
        // qualifies.
        upButton.setEnabled(false);

        downButton = new Button(comp, SWT.NONE);
        downButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, true, 1, 1));
        downButton.setText("Down");
        downButton.addSelectionListener(new MoveListener(false));
        downButton.setEnabled(false);
    }

    /**
     * Clears any previous message, then walks the styles in sorted order. Values above 0 sort
     * before the rest, so the outer loop stops at the first disabled style. For each enabled
     * style, the inner loop scans back from the end through the disabled tail. The first disabled
     * style for which isSameOrGeneral(disabled, enabled) holds sets a warning and the method
     * returns, so at most one warning is shown.
     */
    private void validatePriorities() {
        setMessage(null);
        final Stereotype[] stereotypes = sortedStereotypes();

        for (int i = 0; i < stereotypes.length; ++i) {
            final Integer prio = priorities.get(stereotypes[i]);

            if (prio <= 0) {
                // this and all subsequent styles are disabled -> no point checking the rest
                break;
            }

            for (int j = stereotypes.length - 1; (j >= 0) && (priorities.get(stereotypes[j]) <= 0); --j) {
                if (StereotypeCache.isSameOrGeneral(stereotypes[j], stereotypes[i])) {
                    // {0} receives the enabled style's display name and {1} the disabled one's,
                    // matching the placeholders in the message below.
                    final String oneDerivesTwo = StereotypeCache.getDisplayName(stereotypes[i])
                            .toString();

                    final String twoDerivedFromOne = StereotypeCache.getDisplayName(stereotypes[j])
                            .toString();

                    final String message = "Style \"{1}\" has been disabled although the derived style \"{0}\" is enabled.";

                    setMessage(MessageFormat.format(message, oneDerivesTwo, twoDerivedFromOne), IMessageProvider.WARNING);
                    return;
                }
            }
        }
    }

    /**
     * Resets both priority keys in this page's store to their defaults. With local settings
     * supported, it switches local settings off and reloads from the ReversePlugin scoped store;
     * otherwise every style is reset to priority 1.
     */
    @Override
    protected void performDefaults() {
        super.performDefaults();

        final IPreferenceStore store = getPreferenceStore();

        store.setToDefault("com.velmetia.codegen.reverse.frontend.PriorityCodestyle");
        store.setToDefault("com.velmetia.codegen.reverse.frontend.PriorityValue");

        if (isLocalSettingsSupported()) {
            useLocalSettingsButton.setSelection(false);
            setUseLocalSettings(false);
            loadPriorities(true);
            validatePriorities();
        } else {
            initPriorities();
            validatePriorities();
        }
        checkboxViewer.refresh();
        updateButtons();
    }

    /**
     * When local settings are supported but not selected, the priorities are not written and only
     * the superclass handling runs.
     */
    @Override
    public boolean performOk() {
        if (isLocalSettingsSupported() && ! useLocalSettingsButton.getSelection()) {
            return super.performOk();
        }

        final Map<ClassHandler, Integer> storeMap = new LinkedHashMap<>();
        final FeatureAccessModule featureModule = UmlLabPlugin.getInstance()
                .getFeatureAccessModule();

        // Styles whose handler cannot be resolved are skipped and get no stored entry.
        for (Map.Entry<Stereotype, Integer> entry : priorities.entrySet()) {
            try {
                final ClassHandler handler = featureModule.getClassHandler(entry.getKey()
                        .getQualifiedName());

                // disabled styles are stored as -1, enabled ones as priority - 1; the default value 0 is not stored
                final Integer adaptedValue = (entry.getValue() > 0) ? entry.getValue() - 1 : -1;

                // Example: priority 4 is stored as 3 and disabled -9997 as -1. Priority 1 maps to
                // 0 and is left out, which loadPriorities reads back as 1.
                if (adaptedValue != 0) {
                    storeMap.put(handler, adaptedValue);
                }
            } catch (ClassNotFoundException notFound) {
                // not found: ignore
            }
        }

        // Joins the map into a pair of strings, stored under the same two keys that
        // readStoredPriorities parses.
        final Map.Entry<String, String> entry = ReversePreferences.joinPriorities(storeMap);

        final IPreferenceStore store = getPreferenceStore();

        store.setValue("com.velmetia.codegen.reverse.frontend.PriorityCodestyle", entry.getKey());
        store.setValue("com.velmetia.codegen.reverse.frontend.PriorityValue", entry.getValue());

        // reload preferences
        loadPriorities(false);
        validatePriorities();
        // The reload normalises the map to its stored form, so a disabled style shows as -9999 and
        // re-enabling it gives priority 1.
        checkboxViewer.refresh();

        return super.performOk();
    }

    /**
     * Returns the map's keys ordered by priority, highest first. Among equal priorities, ster0
     * comes first when StereotypeCache.isSameOrGeneral(ster0, ster1) holds; otherwise qualified
     * names decide. Example: A=2, B=5 and C=2, with no derivation between A and C, gives B, A, C.
     */
    private Stereotype[] sortedStereotypes() {
        final List<Map.Entry<Stereotype, Integer>> valuesList = new ArrayList<>(priorities.size());

        valuesList.addAll(priorities.entrySet());

        Collections.sort(valuesList, new Comparator<Map.Entry<Stereotype, Integer>>() {
            @Override
            public int compare(Map.Entry<Stereotype, Integer> entry0, Map.Entry<Stereotype, Integer> entry1) {
                // prio -> highest value comes first
                final int result = entry1.getValue()
                        .compareTo(entry0.getValue());

                if (result != 0) {
                    return result;
                } else {
                    // tie breaker, case 1
                    final Stereotype ster0 = entry0.getKey();
                    final Stereotype ster1 = entry1.getKey();

                    /*
                     * if one style is derived from the other, the two are ordered by their derivation.
                     */
                    if (StereotypeCache.isSameOrGeneral(ster0, ster1)) {
                        return -1;
                    }

                    if (StereotypeCache.isSameOrGeneral(ster1, ster0)) {
                        return 1;
                    }

                    // tie breaker case 2: lexically
                    return entry0.getKey()
                            .getQualifiedName()
                            .compareTo(entry1.getKey()
                                    .getQualifiedName());
                }
            }
        });

        final List<Stereotype> sortedList = new ArrayList<Stereotype>(priorities.size());

        for (Map.Entry<Stereotype, Integer> entry : valuesList) {
            sortedList.add(entry.getKey());
        }

        return sortedList.toArray(new Stereotype[sortedList.size()]);
    }

    /**
     * Supplies rows from sortedStereotypes, never from the input object, so row order always
     * tracks the map's values.
     */
    private final class StyleContentProvider implements IStructuredContentProvider {

        @Override
        public void dispose() {
        }

        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            // Refreshes the viewer whenever setInput is called.
            viewer.refresh();
        }

        @Override
        public Object[] getElements(Object input) {
            return sortedStereotypes();
        }

    }

    /**
     * Both paths show the display name plus " (disabled)" for missing or non-positive values.
     * getText labels a number as "value", while update, which the viewer uses to render cells,
     * shows it as "priority" in the counter style.
     */
    private final class StyleLabelProvider extends StyledCellLabelProvider implements ILabelProvider {

        @Override
        public String getText(Object obj) {
            if (obj instanceof Stereotype) {
                final Stereotype stereo = (Stereotype) obj;
                final StringBuilder builder = new StringBuilder();

                builder.append(StereotypeCache.getDisplayName(stereo));

                final Integer priority = priorities.get(stereo);

                // disabled ?
                if ((priority == null) || (priority <= 0)) {
                    builder.append(" (disabled)");
                } else {
                    builder.append(" (value: ").append(priority.toString())
                            .append(")");
                }
                return builder.toString();
            }

            // Elements that are not stereotypes fall back to their toString.
            return obj.toString();
        }

        @Override
        public Image getImage(Object obj) {
            return null;
        }

        @Override
        public void update(ViewerCell cell) {
            final Object obj = cell.getElement();
            final StyledString s = new StyledString();

            if (obj instanceof Stereotype) {
                final Stereotype stereo = (Stereotype) obj;
                final Integer priority = priorities.get(stereo);

                s.append(StereotypeCache.getDisplayName(stereo).toString(), null);

                // disabled ?
                if ((priority == null) || (priority <= 0)) {
                    s.append(" (disabled)", StyledString.QUALIFIER_STYLER);
                } else {
                    s.append(" (priority: ", StyledString.COUNTER_STYLER);
                    s.append(priority.toString(), StyledString.COUNTER_STYLER);
                    s.append(")", StyledString.COUNTER_STYLER);
                }
            }

            // Elements that are not stereotypes get an empty cell, because nothing is appended to
            // s.
            cell.setText(s.toString());
            cell.setStyleRanges(s.getStyleRanges());
            cell.setImage(getImage(obj));
        }

    }

    /**
     * A row is checked exactly when its priority is above 0. Rows missing from the map show
     * unchecked, and no row is ever grayed.
     */
    private final class StyleCheckStateProvider implements ICheckStateProvider {

        @Override
        public boolean isChecked(Object element) {
            final Integer value = priorities.get(element);

            if (value != null) {
                if (value > 0) {
                    return true;
                }
                return false;
            } else {
                return false;
            }
        }

        @Override
        public boolean isGrayed(Object element) {
            return false;
        }

    }

    @Override
    protected String getPreferencePageId() {
        return "com.velmetia.codegen.reverse.ui.preferences.CodestylePriorityPage";
    }

    @Override
    protected String getPreferenceQualifier() {
        return "com.velmetia.codegen.reverse";
    }

    /**
     * Returns the same ReversePlugin scoped store that readStoredPriorities falls back to.
     */
    @Override
    protected IPreferenceStore getDefaultPreferenceStore() {
        return ReversePlugin.getDefault()
                .getScopedPreferenceStore();
    }

    /**
     * Handles Up (up true) and Down (up false) for every selected row, then refreshes so the rows
     * re-sort.
     */
    private final class MoveListener extends SelectionAdapter {

        private final boolean up;

        public MoveListener(boolean up) {
            this.up = up;
        }

        @Override
        public void widgetSelected(SelectionEvent ev) {
            for (Object selected : ((IStructuredSelection) checkboxViewer.getSelection()).toArray()) {
                if (selected instanceof Stereotype) {
                    if ((((Stereotype) selected)).getQualifiedName()
                            .equals(LEGACY_STYLE_NAME)) {
                        // A selection with the legacy name stops the whole loop, and the refresh
                        // is skipped.
                        return;
                    }

                    final Stereotype selectedStereo = (Stereotype) selected;
                    final Integer currentValue = priorities.get(selectedStereo);

                    // disabled styles are not moved; moving down stops at the lowest enabled priority
                    if ((currentValue <= 0) || (!up && (currentValue <= 1) && (currentValue > DISABLED_OFFSET))) {
                        continue;
                    }

                    // Example: moving up turns 3 into 4 and moving down turns 3 into 2. A value of
                    // 1 moving down was skipped above, and Math.max keeps any result at 1 or more.
                    priorities.put(selectedStereo, Math.max(1, currentValue + (up
                            ? 1
                            : -1)));
                }
            }

            checkboxViewer.refresh();
            updateButtons();
        }
    }

    /**
     * Finds the highest priority and whether it is shared. fixedWinner becomes true when the
     * running maximum is met again and false whenever a larger value appears. Up is enabled if any
     * selected enabled row is below the maximum or the maximum is tied. With A=3 and B=3, either
     * can move up to 4, after which 4 is unique and that row's Up turns off. Down is enabled if
     * any selected row is above 1.
     */
    private void updateButtons() {
        // evaluate highest priority
        int maxPrio = 0;
        boolean fixedWinner = false;

        for (Integer value : priorities.values()) {
            if (value > maxPrio) {
                maxPrio = value;
                fixedWinner = false;
            } else if (value == maxPrio) {
                fixedWinner = true;
            }
        }

        boolean allowUp = false;
        boolean allowDown = false;

        for (Object selection : ((IStructuredSelection) checkboxViewer.getSelection()).toArray()) {
            final Integer value = priorities.get(selection);

            // enable up/down button if *some* of the selected items allow moving up or down, respectively.
            if (value != null) {
                allowUp |= (value > 0) && ((value < maxPrio) || fixedWinner);
                allowDown |= value > 1;
            }
        }

        upButton.setEnabled(allowUp);
        downButton.setEnabled(allowDown);
    }

}
