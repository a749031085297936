/*
 * Shows one check box per known language name for the selected UML elements and writes changes
 * back to the model. Each refresh disposes and rebuilds the boxes, then sets them from the
 * languages of each element's root package. They show the shared set only when all roots agree;
 * otherwise every box is cleared. Any click collects the full set of checked names and sends one
 * language-selection command per selected element, targeting its root package. A single cached
 * listener is used so it can be detached and reattached by identity.
 */
package com.velmetia.obf.codegen;

import com.velmetia.obf.plugin.CodegenLabels;
import com.velmetia.codegen.ui.messages.CodegenMessages;
import com.velmetia.obf.languages.LanguageCommands;
import com.velmetia.obf.properties.AbstractPropertySection;
import com.velmetia.obf.uml.ModelUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.uml2.uml.Element;

/**
 * Lets the user select target programming languages for a given model.
 * 
 */
public class LanguagePropertySection
        extends
        AbstractPropertySection<Element> {

    /**
     * Maps each language name to its check box; names are inserted in the sorted order from
     * rebuildButtons, so iteration here and in applyLanguages is alphabetical.
     */
    private Map<String, Button> languageButtons = new LinkedHashMap<String, Button>();

    /**
     * Two-column grid created once in createControls; it holds a check box and its name label per
     * language and is emptied on every rebuild.
     */
    private Composite buttonComposite;

    private SelectionListener selectionListener;

    @Override
    public void createControls(Composite parent,
            TabbedPropertySheetPage aTabbedPropertySheetPage) {
        super.createControls(parent, aTabbedPropertySheetPage);

        Composite comp = getWidgetFactory().createComposite(parent);
        RowLayout layout = new RowLayout();
        layout.marginLeft = 10;
        layout.marginTop = 10;
        comp.setLayout(layout);

        // first column
        Label label = getWidgetFactory().createLabel(comp, CodegenMessages.LanguagePropertySection_0);
        label.setToolTipText(CodegenMessages.LanguagePropertySection_1);
        label.setAlignment(SWT.RIGHT);
        label.setLayoutData(new RowData(SWT.DEFAULT, SWT.DEFAULT));

        // second column
        buttonComposite = getWidgetFactory().createComposite(comp);
        GridLayout fillLayout = new GridLayout(2, false);
        buttonComposite.setLayout(fillLayout);
    }

    @Override
    public void refresh() {
        // rebuildButtons already attaches the listener to the new boxes. unhookListeners then
        // removes it while refreshUI sets check states, and hookListeners adds it back, so each
        // box ends with one registration.
        super.refresh();
        rebuildButtons();
        unhookListeners();
        refreshUI();
        hookListeners();
    }

    private void refreshUI() {
        // With one element the comparison loop does not run and its languages are shown. With
        // roots holding {Java} and {Java, C++} the sets differ, so every box is cleared.
        if (elements != null && !elements.isEmpty()) {
            boolean common = true;

            Element element = (Element)elements.get(0);
            Set<String> langauges = ModelUtil.getStereotypeHelper().getLanguages(ModelUtil.getRootPackage(element));
            for (int i = 1; i < elements.size(); i++) {
                Element compareElement = (Element)elements.get(i);
                Set<String> compareLanguages = ModelUtil.getStereotypeHelper().getLanguages(ModelUtil.getRootPackage(compareElement));
                if (!langauges.equals(compareLanguages)) {
                    common = false;
                    break;
                }
            }

            for (Iterator<Entry<String, Button>> it = languageButtons.entrySet().iterator(); it.hasNext();) {
                Entry<String, Button> entry = it.next();
                if (common) {
                    entry.getValue().setSelection(langauges.contains(entry.getKey()));
                } else {
                    entry.getValue().setSelection(false);
                }
            }
        }
    }

    protected void hookListeners() {
        // Relies on getSelectionListener returning the same object each time, so removal in
        // unhookListeners matches what is added here.
        for (Iterator<Button> it = languageButtons.values().iterator(); it.hasNext();) {
            Button button = it.next();
            button.addSelectionListener(getSelectionListener());
        }
    }

    protected void unhookListeners() {
        for (Iterator<Button> it = languageButtons.values().iterator(); it.hasNext();) {
            Button button = it.next();
            button.removeSelectionListener(getSelectionListener());
        }
    }

    /**
     * Rebuilds the language check boxes.
     */
    private void rebuildButtons() {
        // Check boxes and their name labels are both disposed; buttons lose the listener first.
        for (Control child : buttonComposite.getChildren()) {
            if (child instanceof Button) {
                ((Button)child).removeSelectionListener(getSelectionListener());
            }
            child.dispose();
        }
        languageButtons.clear();

        // rebuild children and languageButtons
        String[] languages = CodegenLabels.languageNames(true);
        // Natural String order, case-sensitive, so the rows appear alphabetically with uppercase
        // before lowercase.
        Arrays.sort(languages, new Comparator<String>() {
            public int compare(String language1,
                    String language2) {
                return language1.compareTo(language2);
            }
        });

        for (String language : languages) {
            Button button = createRadioButton(buttonComposite, language);
            button.addSelectionListener(getSelectionListener());
            languageButtons.put(language, button);
        }
        buttonComposite.layout();
    }

    private Button createRadioButton(Composite parent,
            String string) {
        // check box
        Button button = getWidgetFactory().createButton(parent, "", SWT.CHECK); //$NON-NLS-1$
        button.setLayoutData(new GridData());
        // label
        Label label = getWidgetFactory().createLabel(parent, string);
        label.setLayoutData(new GridData());
        // return the check box only
        return button;
    }

    /**
     * Created lazily on first use and then reused, so every add and remove passes the same
     * instance.
     */
    private SelectionListener getSelectionListener() {
        if (selectionListener == null) {
            selectionListener = new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    applyLanguages();
                }
            };
        }
        return selectionListener;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private void applyLanguages() {
        // Builds the set from every checked box, not just the one clicked, and applies that whole
        // set to each element's root package under one labelled runCommand call. Unchecking the
        // last box sends an empty set. After a mixed selection, where all boxes were cleared,
        // checking one sends just that language to every root.
        if (elements != null && !elements.isEmpty()) {
            Set<String> languages = new LinkedHashSet<String>();
            for (Iterator<Entry<String, Button>> it = languageButtons.entrySet().iterator(); it.hasNext();) {
                Entry<String, Button> entry = it.next();
                if (entry.getValue().getSelection()) {
                    languages.add(entry.getKey());
                }
            }

            List commands = new ArrayList(elements.size());
            for (Iterator<Element> it = elements.iterator(); it.hasNext();) {
                Element element = it.next();
                commands.add(new LanguageCommands.LanguageSelectionCommand(ModelUtil.getRootPackage(element), languages));
            }
            runCommand("Set target languages", commands);
        }
    }

    @Override
    public void setInput(IWorkbenchPart part,
            ISelection selection) {
        // collectElements fills the inherited elements list with the Element instances of the
        // selection before refresh rebuilds and rechecks the boxes.
        super.setInput(part, selection);
        collectElements(selection, Element.class, Element.class);
        refresh();
    }

}
