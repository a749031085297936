/*
 * Property-sheet section that shows one check box per available code generator language and edits
 * the target languages of the packages owning the selected UML elements. refresh rebuilds the
 * boxes from the current generator list, sets their checked state from the packages' languages
 * with listeners detached, then reattaches the listeners. Any later click collects every checked
 * language and issues one "Set target languages" batch with one parameter set per selected
 * element. setInput loads the selected elements before refreshing, since both updateSelection and
 * applySelectedLanguages read elements.
 */
package com.velmetia.obf.roundtrip;

import com.velmetia.codegen.ui.editors.Messages;
import com.velmetia.codegen.ui.editors.StereotypeCache;
import com.velmetia.codegen.operations.SetTargetLanguagesOperation;
import com.velmetia.emf.util.UmlLabUtil;
import com.velmetia.properties.ElementPropertySection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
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

public class LanguageSection extends ElementPropertySection<Element> {

    /**
     * Maps each language name to its check box. Insertion order follows the sorted button order,
     * and the map is cleared and refilled on every refresh.
     */
    private Map<String,Button> languageButtons = new LinkedHashMap<String,Button>();
    
    private Composite buttonComposite;
    
    /**
     * One listener instance, created lazily by getListener, so every add and remove call refers to
     * the same object and removeSelectionListener really detaches it.
     */
    private SelectionListener selectionListener;
    
    @Override
    public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
        super.createControls(parent, aTabbedPropertySheetPage);

        Composite rowContainer = getWidgetFactory().createComposite(parent);
        
        RowLayout rowLayout  = new RowLayout();
        rowLayout.marginLeft = 10;
        rowLayout.marginTop  = 10;
		rowContainer.setLayout(rowLayout);
		
		Label targetLanguageLabel = getWidgetFactory().createLabel(rowContainer, Messages.LanguagePropertySection_0);
		targetLanguageLabel.setToolTipText(Messages.LanguagePropertySection_1);
		targetLanguageLabel.setAlignment(SWT.RIGHT);
		targetLanguageLabel.setLayoutData(new RowData(SWT.DEFAULT, SWT.DEFAULT));

        // container for the language buttons
		buttonComposite = getWidgetFactory().createComposite(rowContainer);
		buttonComposite.setLayout(new GridLayout(2, false));
	}

    @Override
    public void refresh() {
        super.refresh();
        rebuildButtons();
        // rebuildButtons already attached the listener to each new button. It is removed around
        // updateSelection and added back once, so each button ends with exactly one registration.
        removeListeners();
        updateSelection();
        addListeners();
    }    

    private void updateSelection() {
        // With no elements the freshly built boxes stay unchecked.
        if (elements == null || elements.isEmpty())
            return;

        // check if all input elements have the same language settings
        boolean isSingleValue = true;
        // The first element's package languages are the reference. For example, packages with
        // {Java} and {Java, C++} differ, so isSingleValue becomes false and the loop stops early.
        Element element1 = elements.get(0);
        Set<String> languages = UmlLabUtil.getInstance().getTargetLanguages(UmlLabUtil
            .getPackageOf(element1));
        for (int i = 1; i < elements.size(); i++) {
            Element element2 = elements.get(i);
            Set<String> languages2 = UmlLabUtil.getInstance().getTargetLanguages(UmlLabUtil
                .getPackageOf(element2));
            if (!languages.equals(languages2)) {
                isSingleValue = false;
                break;
            }
        }

        // update buttons
        for (Map.Entry<String,Button> entry : languageButtons.entrySet()) {
            // Mixed settings show every box unchecked. A click then writes the checked set to all
            // the packages.
            if (isSingleValue) {
                entry.getValue().setSelection(languages.contains(entry.getKey()));
            } else {
                entry.getValue().setSelection(false);
            }
        }        
    }

    /**
     * Adds listeners.
     */
    protected void addListeners() {
        for (Button button : languageButtons.values()) {
            button.addSelectionListener(getListener());
        }
    }

    /**
     * Removes (all) registered listeners.
     */
    protected void removeListeners() {
        for (Button button : languageButtons.values()) {
            button.removeSelectionListener(getListener());
        }
    }

    /**
     * Disposes every child of buttonComposite, including the name labels beside the boxes, and
     * empties the map. It then creates fresh check boxes for the generator names in alphabetical
     * order. The composite is a two-column grid, so each language takes one row: box, then label.
     */
    private void rebuildButtons() {
        // remove old buttons
    	for (Control control : buttonComposite.getChildren()) {
        	if (control instanceof Button) {
        		((Button) control).removeSelectionListener(getListener());
        	}
        	control.dispose();
        }
        languageButtons.clear();

        // create a button for each available language
        String[] languageNames = StereotypeCache.getGeneratorNames(true);
        Arrays.sort(languageNames, new Comparator() {
			public int compareStrings(String o1, String o2) {
				return o1.compareTo(o2);
			}

			public int compare(Object o1, Object o2) {
				return compareStrings((String) o1, (String) o2);
			}
		});
		for (String language : languageNames) {
        	Button button = createLanguageButton(buttonComposite, language);
        	button.addSelectionListener(getListener());
        	languageButtons.put(language, button);
        }
        // Lays the composite out again because its children were disposed and recreated after it
        // was first laid out.
        buttonComposite.layout();
    }

    private Button createLanguageButton(Composite parent, String language) {
        // The box has no text; the language name is a separate label in the second grid column.
        Button button = getWidgetFactory().createButton(parent, "", SWT.CHECK);
        button.setLayoutData(new GridData());

        // create label with name of language
        getWidgetFactory().createLabel(parent, language).setLayoutData(new GridData());

        return button;
    }

    private SelectionListener getListener() {
        if (selectionListener == null) {
            selectionListener = new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    applySelectedLanguages();
                }
            };
        }
        return selectionListener;
    }

    /**
     * Builds the checked-language set in button order and pairs the same set with each selected
     * element's package. For example, Java checked with three elements selected gives three
     * parameter objects, run as one command labelled "Set target languages".
     */
    private void applySelectedLanguages() {
        if (elements == null || elements.isEmpty())
            return;

        Set<String> selectedLanguages = new LinkedHashSet<String>();
        for (Map.Entry<String,Button> entry : languageButtons.entrySet()) {
            if (entry.getValue().getSelection()) {
                selectedLanguages.add(entry.getKey());
            }
        }
        
        List operations = new ArrayList(elements.size());
        for (Element owner : elements) {
        	SetTargetLanguagesOperation.SetTargetLanguagesParameters operationParameters = new SetTargetLanguagesOperation.SetTargetLanguagesParameters(UmlLabUtil.getPackageOf(owner), selectedLanguages);
			operations.add(operationParameters);
        }
        executeCommands("Set target languages", operations);
    }

	@Override
	public void setInput(IWorkbenchPart part, ISelection selection) {
		super.setInput(part, selection);
		// Fills elements with the selected Element objects before refresh reads them.
		loadElements(selection, Element.class, Element.class);
		refresh();
	}
    
}
