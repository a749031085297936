/*
 * Offers the stereotypes of registered profiles for the selected UML elements and applies or
 * removes them through commands. The table lists stereotypes of profiles applied to each element's
 * root package, then those of other registered profiles, and sorts below and marks those whose
 * profile some root lacks. Picking a row removes removable stereotypes, applies any missing
 * profile and applies the picked stereotype. Selecting the first radio button only removes. Each
 * change runs as one command followed by a refresh. The refresh detaches listeners while resetting
 * the buttons, selection and status label from the model.
 */
package com.velmetia.obf.codegen;

import com.velmetia.obf.plugin.CodegenLabels;
import com.velmetia.codegen.ui.messages.CodegenMessages;
import com.velmetia.obf.plugin.CodegenPlugin;
import com.velmetia.obf.properties.AbstractPropertySection;
import com.velmetia.obf.core.ApplicationContext;
import com.velmetia.obf.logging.ErrorLogger;
import com.velmetia.obf.commands.CommandSet;
import com.velmetia.obf.commands.ProfileCommands;
import com.velmetia.obf.commands.RemoveStereotypeCommands;
import com.velmetia.obf.commands.StereotypeCommands;
import com.velmetia.obf.transactions.BackgroundTasks;
import com.velmetia.obf.uml.ModelUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.transaction.ui.provider.TransactionalAdapterFactoryLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Stereotype;

/**
 * Section for the Codestyle property sheet tab.
 * 
 * 
 */
@SuppressWarnings("restriction")
public class StereotypePropertySection
        extends
        AbstractPropertySection<Element> {

    /**
     * Expects the section's element collection as input; any other input yields null from
     * getElements.
     */
    private class ElementContentProvider
            implements IStructuredContentProvider {

        /**
         * The LinkedHashSet drops a stereotype met again for a later element or profile and keeps
         * first-seen order, though the viewer's sorter decides the final order.
         */
        public Object[] getElements(Object inputElement) {
            Set<Stereotype> result = null;
            if (inputElement instanceof Collection) {
                result = new LinkedHashSet<Stereotype>();
                Collection<?> elements = (Collection<?>)inputElement;
                CodegenLabels labels = CodegenPlugin.getDefault().getLabels();
                for (Iterator<?> it = elements.iterator(); it.hasNext();) {
                    Object element = it.next();
                    if (element instanceof Element) {
                        Package top = getPackage((Element)element);
                        if (top != null) {
                            // add currently applied first
                            @SuppressWarnings("unchecked")
                            EList<Profile> applied = top.getAllAppliedProfiles();
                            for (Iterator<Profile> fit = applied.iterator(); fit.hasNext();) {
                                Profile profile = fit.next();
                                result.addAll(labels.stereotypesOf(profile));
                            }
                            // then add not yet applied
                            @SuppressWarnings("unchecked")
                            EList<Profile> profiles = ApplicationContext.getInstance().getProfileRegistry().getProfiles();
                            // Profiles already applied to the root are taken out here so the
                            // second loop adds only stereotypes of profiles not yet applied.
                            profiles.removeAll(top.getAllAppliedProfiles());
                            for (Iterator<Profile> fit = profiles.iterator(); fit.hasNext();) {
                                Profile profile = fit.next();
                                result.addAll(labels.stereotypesOf(profile));
                            }
                        } else {
                            // Elements without a root package are logged and add no stereotypes.
                            ErrorLogger.getLogger().log(new Status(IStatus.ERROR, "com.velmetia.codegen.ui", "Element <" + element + "> has no model!")); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                    }
                }
            }
            return result != null ? result.toArray() : null;
        }

        public void dispose() {
        }

        public void inputChanged(Viewer viewer,
                Object oldInput,
                Object newInput) {
        }

    }

    /**
     * Label provider for stereotypes.
     * 
     */
    private class StereotypeLabelProvider
            extends StyledCellLabelProvider
            implements ILabelProvider {

        /**
         * Built on the global EMF adapter factory registry and wrapped in a transactional label
         * provider for the editing domain from BackgroundTasks; dispose releases the inner
         * provider before the factory.
         */
        private ComposedAdapterFactory adapterFactory = new ComposedAdapterFactory(ComposedAdapterFactory.Descriptor.Registry.INSTANCE);

        private ILabelProvider labelProvider = new TransactionalAdapterFactoryLabelProvider(BackgroundTasks.getEditingDomain(), adapterFactory);

        @Override
        public void dispose() {
            labelProvider.dispose();
            adapterFactory.dispose();
            super.dispose();
        }

        /**
         * Clears and refills the cell on every update. The label is the stereotype's label,
         * plus a qualifier-styled marker if any selected element's root package lacks the
         * stereotype's profile.
         */
        @Override
        public void update(ViewerCell cell) {
            cell.setText(""); //$NON-NLS-1$
            if ("".equals(cell.getText())) { //$NON-NLS-1$
                Element element = (Element)cell.getElement();
                StyledString styledString = new StyledString();
                if (element instanceof Stereotype) {
                    Stereotype stereo = (Stereotype)element;
                    Profile profile = stereo.getProfile();
                    styledString.append(CodegenLabels.labelOf(stereo).toString());

                    // The marker is appended at most once: the loop stops at the first selected
                    // element whose root package lacks the profile, and elements without a root
                    // never trigger it.
                    for (Iterator<Element> it = elements.iterator(); it.hasNext();) {
                        Element next = it.next();
                        Package top = getPackage(next);
                        // add the not applied marker
                        if (top != null && !top.isProfileApplied(profile)) {
                            styledString.append(" - " + CodegenMessages.CodestylePropertySection_2, StyledString.QUALIFIER_STYLER); //$NON-NLS-1$
                            break;
                        }
                    }
                } else {
                    styledString.append(element.toString());
                }
                cell.setText(styledString.toString());
                // The style ranges come from the StyledString, so only the appended marker carries
                // the qualifier style.
                cell.setStyleRanges(styledString.getStyleRanges());
                cell.setImage(getImage(element));
            }
        }

        public Image getImage(Object element) {
            return labelProvider.getImage(element);
        }

        /**
         * Gives the plain label without the not-applied marker, for callers that use this as an
         * ordinary ILabelProvider.
         */
        public String getText(Object element) {
            if (element instanceof Stereotype) {
                return CodegenLabels.labelOf((Stereotype)element).toString();
            }
            return element.toString();
        }

    }

    /**
     * Viewer sorter that groups applied stereotypes on top of the list.
     * 
     */
    private class CategorySorter
            extends ViewerSorter {

        private static final int CATEGORY_FIRST = 0;

        private static final int CATEGORY_SECOND = 1;

        @Override
        public int category(Object element) {
            // ViewerSorter orders by category before label. Example: with two selected elements
            // whose second root lacks the profile, the loop finds it and returns 1, so that
            // stereotype sorts below those in category 0. An empty selection or roots that are all
            // missing also give 0.
            if (element instanceof Stereotype) {
                Profile profile = ((Stereotype)element).getProfile();
                boolean noModel = true;
                for (Iterator<Element> it = elements.iterator(); it.hasNext();) {
                    Element next = it.next();
                    Package top = getPackage(next);
                    if (top != null && !top.isProfileApplied(profile)) {
                        noModel = false;
                        break;
                    }
                }
                return noModel ? CATEGORY_FIRST : CATEGORY_SECOND;
            }
            return super.category(element);
        }

    }

    /**
     * Radio button whose listener removes stereotypes when it becomes selected. refreshUI checks
     * it when findStereotypeOrNull gives null for every element and the findStereotype results
     * also agree.
     */
    private Button applyButton;

    /**
     * Holds the label of the stereotype findStereotype returns for every selected element. It
     * shows a fixed message when that is null for all, and stays empty when the results differ.
     */
    private Label statusLabel;

    /**
     * Radio button checked when a table row is picked or when all elements share a non-null
     * stereotype; it has no listener of its own.
     */
    private Button removeButton;

    private TableViewer stereotypeViewer;

    /**
     * Both listeners are stored so unhookListeners can remove the same instances that
     * hookListeners adds.
     */
    private ISelectionChangedListener selectionListener;

    private SelectionAdapter buttonListener;

    /**
     * Gets the top-most package from the given element.
     * 
     * @param element the given element
     * @return the top-most package or <code>null</code> if none could be found
     */
    static Package getPackage(Element element) {
        // Falls back to the root of the element's nearest package when the element itself yields
        // no root; null means neither path found one.
        Package top = element == null ? null : ModelUtil.getRootPackage(element);
        if (top == null) {
            top = element.getNearestPackage();
            if (top != null) {
                top = ModelUtil.getRootPackage(top);
            }
        }
        return top;
    }

    @Override
    public void createControls(Composite parent,
            TabbedPropertySheetPage aTabbedPropertySheetPage) {
        super.createControls(parent, aTabbedPropertySheetPage);

        // Two-column grid: first row a radio plus the status label, second row the other radio
        // spanning both columns, then the table spanning both with a 100-pixel height hint.
        Group group = getWidgetFactory().createGroup(parent, CodegenMessages.CodestylePropertySection_4);
        GridLayout layout = new GridLayout(2, false);
        group.setLayout(layout);

        // first row
        applyButton = getWidgetFactory().createButton(group, CodegenMessages.CodestylePropertySection_6, SWT.RADIO);
        statusLabel = getWidgetFactory().createLabel(group, ""); //$NON-NLS-1$

        // second row
        removeButton = getWidgetFactory().createButton(group, CodegenMessages.CodestylePropertySection_8, SWT.RADIO);
        GridData data = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1);
        removeButton.setLayoutData(data);

        // SWT.SINGLE allows one row at a time, matching the listener, which uses only the first
        // selected element.
        Table table = getWidgetFactory().createTable(group, SWT.SINGLE | SWT.FULL_SELECTION);
        data = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
        data.heightHint = 100;
        table.setLayoutData(data);

        stereotypeViewer = new TableViewer(table);
        stereotypeViewer.setContentProvider(new ElementContentProvider());
        stereotypeViewer.setLabelProvider(new StereotypeLabelProvider());
        stereotypeViewer.setSorter(new CategorySorter());

        selectionListener = new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                // Marks apply mode in the radio pair before the command runs; executeCommands then
                // refreshes, which resets both radios from the model.
                removeButton.setSelection(true);
                ISelection selection = stereotypeViewer.getSelection();
                Object firstElement = ((IStructuredSelection)selection).getFirstElement();
                if (firstElement instanceof Stereotype) {
                    applyStereotype((Stereotype)firstElement);
                }
            }
        };
        // Added here and again by hookListeners on each refresh, after unhookListeners has removed
        // it, so it stays registered once.
        stereotypeViewer.addPostSelectionChangedListener(selectionListener);

        buttonListener = new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // SWT also sends a selection event to a radio button being deselected, so this
                // check limits removal to the moment this button becomes selected.
                if (applyButton.getSelection()) {
                    removeStereotypes();
                }
            }
        };
        applyButton.addSelectionListener(buttonListener);
    }

    @Override
    public boolean shouldUseExtraSpace() {
        return true;
    }

    @Override
    public void refresh() {
        // Listeners are detached because refreshUI calls stereotypeViewer.setSelection, which
        // fires selection events. Left attached, the selection listener would apply the restored
        // stereotype again.
        super.refresh();
        unhookListeners();
        refreshUI();
        hookListeners();
    }

    /**
     * Refreshes the UI.
     */
    private void refreshUI() {
        stereotypeViewer.refresh();
        applyButton.setSelection(false);
        removeButton.setSelection(false);
        stereotypeViewer.setSelection(null);
        statusLabel.setText(""); //$NON-NLS-1$

        // The size check keeps assignCommon's get(0) in range; with no elements everything stays
        // cleared.
        if (elements.size() > 0) {
            List<Stereotype> remove = collectStereotypes(false);
            Stereotype[] removeCommon = new Stereotype[1];
            boolean removeChanged = assignCommon(remove, removeCommon);

            List<Stereotype> apply = collectStereotypes(true);
            Stereotype[] applyCommon = new Stereotype[1];
            boolean applyChanged = assignCommon(apply, applyCommon);

            // Example: three elements each with stereotype S give lists holding only S, so the
            // second radio is checked, S's row is selected and the status shows S's label. With S
            // on one element and T on another, both comparisons fail, so no radio is checked and
            // the status stays empty.
            if (removeChanged) {
                if (removeCommon[0] != null) {
                    removeButton.setSelection(true);
                    stereotypeViewer.setSelection(new StructuredSelection(removeCommon[0]), true);
                } else if (applyChanged) {
                    applyButton.setSelection(true);
                }
            }

            if (applyChanged) {
                if (applyCommon[0] != null) {
                    String text = CodegenLabels.labelOf(applyCommon[0]).toString();
                    statusLabel.setText(text);
                } else {
                    statusLabel.setText(CodegenMessages.CodestylePropertySection_9);
                }
            }
        }
        // Lays out the group again so the label resizes to its new text.
        statusLabel.getParent().layout();
    }

    /**
     * Checks whether all stereotypes in the list are equal. If they are, the common stereotype (which may be <code>null</code>) is
     * assigned to the given output array; otherwise the output array is left unchanged.
     * 
     * @param stereotypes the list of stereotypes
     * @param output the output array
     * @return <code>true</code> if all stereotypes are common, <code>false</code> otherwise
     */
    private boolean assignCommon(List<Stereotype> stereotypes,
            Stereotype[] output) {
        // Compares by reference, and null counts as a value: [null, null] returns true with output
        // null; [S, null] returns false and leaves output untouched. The list must not be empty.
        Stereotype current = stereotypes.get(0);
        for (int i = 1; i < stereotypes.size(); i++) {
            Stereotype compareTo = stereotypes.get(i);
            if (current != compareTo) {
                return false;
            }
        }
        output[0] = current;
        return true;
    }

    /**
     * Goes through the list of selected elements and collects all applied or common stereotypes.
     * 
     * @param applied <code>true</code> if the stereotypes have to be applied to the element
     * @return the list of {@link Stereotype}s (may contain <code>null</code>)
     */
    private List<Stereotype> collectStereotypes(boolean applied) {
        // One entry per selected element in the same order, so the two lists built in refreshUI
        // line up for assignCommon.
        List<Stereotype> result = new ArrayList<Stereotype>();
        for (Iterator<Element> it = elements.iterator(); it.hasNext();) {
            Element next = it.next();
            Stereotype appliedStereotype;
            if (applied) {
                appliedStereotype = ModelUtil.getStereotypeHelper().findStereotype(next);
            } else {
                appliedStereotype = ModelUtil.getStereotypeHelper().findStereotypeOrNull(next);
            }
            result.add(appliedStereotype);
        }
        return result;
    }

    protected void unhookListeners() {
        stereotypeViewer.removePostSelectionChangedListener(selectionListener);
        applyButton.removeSelectionListener(buttonListener);
    }

    protected void hookListeners() {
        stereotypeViewer.addPostSelectionChangedListener(selectionListener);
        applyButton.addSelectionListener(buttonListener);
    }

    /**
     * Applies the given stereotype to the selected elements that have a root package.
     * 
     * @param stereo the stereotype to apply
     */
    private void applyStereotype(Stereotype stereo) {
        // Removal commands come first. Then, for each element with a root, the profile is applied
        // (checked against directly applied profiles only) before the stereotype. All go into one
        // executeCommands call, and elements without a root still lose their removable
        // stereotypes.
        Profile profile = stereo.getProfile();
        List<CommandSet.Command> commands = collectAppliedStereotypes();

        for (Iterator<Element> it = elements.iterator(); it.hasNext();) {
            Element element = it.next();
            Package top = getPackage(element);
            // An element without a root package can take no profile, so it is skipped.
            if (top == null) {
                continue;
            }
            if (!top.getAppliedProfiles().contains(profile)) {
                commands.add(new ProfileCommands.ApplyProfile(top, profile));
            }
            commands.add(new StereotypeCommands.ApplyStereotype(element, stereo));
        }
        executeCommands(commands);
    }

    /**
     * Collects all potentially applied stereotypes and removes them from the UML model.
     */
    private void removeStereotypes() {
        // Same removal commands as applyStereotype starts with, without applying anything.
        List<CommandSet.Command> commands = collectAppliedStereotypes();
        executeCommands(commands);
    }

    /**
     * Goes through the list of selected elements and collects all potentially applied stereotypes
     * for removal.
     * 
     * @return the commands for the potential stereotypes
     */
    private List<CommandSet.Command> collectAppliedStereotypes() {
        // Only stereotypes the helper reports as removable get a command; others stay on the
        // element.
        List<CommandSet.Command> commands = new ArrayList<CommandSet.Command>();
        for (Iterator<Element> it = elements.iterator(); it.hasNext();) {
            Element element = it.next();
            @SuppressWarnings("unchecked")
            EList<Stereotype> applied = element.getAppliedStereotypes();
            for (Iterator<Stereotype> it2 = applied.iterator(); it2.hasNext();) {
                Stereotype stereo = it2.next();
                if (ModelUtil.getStereotypeHelper().isRemovable(stereo)) {
                    commands.add(new RemoveStereotypeCommands.RemoveStereotype(element, stereo));
                }
            }
        }
        return commands;
    }

    /**
     * Executes the commands.
     * 
     * @param commands the commands to execute
     */
    private void executeCommands(List<CommandSet.Command> commands) {
        // With no commands nothing runs, but the refresh still resets the radios, table selection
        // and status label.
        if (commands.size() > 0) {
            runCommand(CodegenMessages.CodestylePropertySection_5, commands);
        }
        // clean up
        refresh();
    }

    @Override
    public void setInput(IWorkbenchPart part,
            ISelection selection) {
        super.setInput(part, selection);
        collectElements(selection, Element.class, Element.class);
        // The viewer input is the elements collection itself, which is the Collection input
        // ElementContentProvider expects.
        stereotypeViewer.setInput(elements);
        refresh();
    }
}
