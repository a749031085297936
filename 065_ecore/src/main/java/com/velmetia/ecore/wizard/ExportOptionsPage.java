/*
 * Provides the wizard page that tunes how a UML model is converted to Ecore, built on the
 * inherited UML importer detail page. createControl wraps the inherited controls under a "Use
 * default settings" check box, while other overrides move the URI and GenModel name controls into
 * a collapsible resources section and the option combos into a collapsible options section. Each
 * combo is stored under its option key, and refreshModel(Monitor) saves a copy of the importer
 * options as savedOptions. Combo edits, option buttons, Reset and the check box change the
 * importer options and then refresh the model only when the options differ from that copy. The
 * updatingControls flag keeps programmatic combo changes from each starting a refresh of their
 * own.
 */
package com.velmetia.ecore.wizard;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.velmetia.ecore.export.UmlGenModelExporter;

import org.eclipse.emf.common.util.Monitor;
import org.eclipse.emf.importer.ModelImporter;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.uml2.uml.ecore.importer.ui.UMLImporterDetailPage;

public final class ExportOptionsPage extends UMLImporterDetailPage implements FinishablePage {

	private final GenModelImportWizard parentWizard;
	private Composite controlContainer;
	private ExpandableComposite resourcesSection;
	private ExpandableComposite optionsSection;
	private Button useDefaultsButton; 
	private Composite resetButtonsComposite; 
	/**
	 * True until the first inherited option is added, so the three standard options are inserted
	 * exactly once, ahead of the inherited ones.
	 */
	private boolean firstOptionPending = true;
	/**
	 * Set while code changes combos itself, so the modify listeners skip their own refresh and one
	 * check runs at the end instead.
	 */
	private boolean updatingControls = false;
	/**
	 * Filled in the constructor by inverting choiceLabels, taking each entry's value as key and
	 * its key as value.
	 */
	private Map<String, String> labelToValue = new HashMap<String, String>();
	/**
	 * A LinkedHashMap keeps the combos in the order they were added, keyed by option key.
	 */
	private Map<String, CCombo> optionCombos = new LinkedHashMap<String, CCombo>();
	/**
	 * Copy of the importer options taken at the last model refresh; null means no refresh has
	 * happened yet.
	 */
	private Map<String, String> savedOptions = null;

	public ExportOptionsPage(GenModelImportWizard parentWizard, ModelImporter modelImporter, String modelLocation) {
		super(modelImporter, modelLocation);
		this.parentWizard = parentWizard;
		setTitle("EMF Ecore Export");
		setDescription("Customize options for the conversion of your UML model to Ecore");
		for(String option : choiceLabels.keySet()) {
			labelToValue.put(choiceLabels.get(option), option);
		}
	}
	
	@Override
	public void createControl(final Composite parent) {
		final Composite composite = new Composite(parent, SWT.NONE);
		setFillLayout(composite);
		
		// Add a check box to switch between using options or not
		useDefaultsButton = new Button(composite, SWT.CHECK);
		useDefaultsButton.setText("Use default settings");
		GridDataFactory.swtDefaults().grab(true, false).applyTo(useDefaultsButton);
		useDefaultsButton.setSelection(true);
		useDefaultsButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				setOptionsEnabled(!((Button)e.getSource()).getSelection());
				resetToDefaults();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				setOptionsEnabled(!((Button)e.getSource()).getSelection());
				resetToDefaults();
			}
		});
		
		// The inherited page builds its control inside the new composite; that control becomes
		// controlContainer, and the outer composite becomes the page control, so the check box
		// stays outside the area that is enabled or disabled.
		super.createControl(composite);
		controlContainer = (Composite)getControl();
		setControl(composite);
		if (resourcesSection != null) {
			Control[] children = controlContainer.getChildren();
			// The resources section is placed below the last child of the inherited container, so
			// it appears after the option controls.
			Control lastControl = children[children.length - 1];
			if(resourcesSection != lastControl) {
				resourcesSection.moveBelow(lastControl);
			}
		}
		// Starts with the options disabled, because the check box was checked just above.
		setOptionsEnabled(!useDefaultsButton.getSelection());
	}
	
	private void setFillLayout(final Composite child) {
		child.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout layout = new GridLayout();
		layout.verticalSpacing = 8;
		child.setLayout(layout);
	}

	/**
	 * This implementation places the detail controls into an expandable
	 * section, adds a Reset button next to the option buttons and moves the
	 * controls of a single wrapper composite directly into the section.
	 */
	protected void addDetailControl(Composite parent) {
		optionsSection = createExpandableSection(parent, "Customize Export Options");
		Composite composite = new Composite(optionsSection, SWT.NONE);
		composite.setLayout(new GridLayout());
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		optionsSection.setClient(composite);
		// resetButtonsComposite is the first buttons composite passed to addOptionButton; the
		// Reset button is added next to those buttons.
		super.addDetailControl(composite);
		Button reset = new Button(resetButtonsComposite, SWT.PUSH);
		reset.setText("Reset");
		reset.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				resetToDefaults();
			}
		});
		Control[] superChildren = composite.getChildren();
		// When the inherited code produced a single wrapper composite, its children are moved up
		// one level to drop a layer of layout gaps.
		if (superChildren.length == 1) {
			try {
				Composite gapController = (Composite)superChildren[0];
				Control[] gapChildren = gapController.getChildren();
				boolean success = true;
				for(Control child : gapChildren) {
					// setParent returns false when a control cannot be reparented; the loop then
					// stops and the wrapper is kept.
					if (!child.setParent(composite)) {
						success = false;
						break;
					}
				}
				if (success) {
					gapController.setVisible(false);
					gapController.dispose();
					// The wrapper is hidden and disposed only after all its children have moved,
					// then the new composite is laid out again.
					parent.getShell().layout(new Control[] { composite });
				}
			} catch (SWTException software) {
				// keep the layout created by the super class
			}
		}
	}

	@Override
	protected void addOptionControl(Composite genModelContainer, final String optionName, final String key, String[] choices, String defaultChoice) {
		// The standard options are added before the first option of the super class
		if(firstOptionPending) {
			firstOptionPending = false;
			addStandardOptions(genModelContainer);
		}
		super.addOptionControl(genModelContainer, optionName, key, choices, defaultChoice);
		Control[] children = genModelContainer.getChildren();
		// The control just added by the inherited code is expected to be the last child; it is
		// tracked only when it is a CCombo.
		Control lastControl = children[children.length-1];
		if(lastControl instanceof CCombo) {
			final CCombo combo = (CCombo)lastControl;
			this.optionCombos.put(key, combo);
			combo.addModifyListener(new ModifyListener() {
				
				@Override
				public void modifyText(ModifyEvent e) {
					if(!updatingControls) {
						String previous = (savedOptions == null ? null : savedOptions.get(key));
						String now = choiceLabels.get(combo.getText());
						// A change by the user refreshes the model only when the combo's mapped
						// value differs from the value saved at the last refresh.
						if(previous != now && (previous == null || !previous.equals(now))) {
							refreshModel();
						}
					}
				}
			});
		}
	}
	
	@Override
	protected void refreshModel(Monitor monitor) throws Exception {
		// The copy is taken before the inherited refresh, so later comparisons use the options
		// that this refresh used.
		savedOptions = new HashMap<String, String>(getUMLImporter().getOptions());
		super.refreshModel(monitor);
	}

	private void syncOptionsToControls() {
		Map<String, String> options = getUMLImporter().getOptions();
		updatingControls = true;
		try {
			for(String option : options.keySet()) {
				CCombo combo = optionCombos.get(option);
				String value = labelToValue.get(options.get(option));
				if(combo != null && value != null) {
					// The flag keeps each select call from starting a refresh; the finally block
					// clears it even if a select fails.
					combo.select(combo.indexOf(value));
				}
			}
		} finally {
			updatingControls = false;
		}
		refreshIfOptionsChanged();
	}
	
	private void refreshIfOptionsChanged() {
		// A missing copy counts as a change, so the first call always refreshes.
		if(savedOptions == null || !savedOptions.equals(getUMLImporter().getOptions())) {
			refreshModel();
		}
	}

	protected void addStandardOptions(Composite composite) {
		// Defaults are process for primitive types, ignore for data types and discard for empty
		// root packages.
		addOptionControl(composite, "Use Ecore primitive types", "ECORE_BASE_TYPES", new String[] { ignoreChoiceLabel, processChoiceLabel }, processChoiceLabel);
		addOptionControl(composite, "Convert UML data types", "ECORE_DATA_TYPES", new String[] { ignoreChoiceLabel, processChoiceLabel, reportChoiceLabel }, ignoreChoiceLabel);
		addOptionControl(composite, "Empty root packages", "EMPTY_ROOT_PACKAGES", new String[] { discardChoiceLabel, processChoiceLabel }, discardChoiceLabel);
	}

	protected void setOptionsEnabled(boolean enabled) {
		if (controlContainer == null) {
			return;
		}
		// Keeps the check box checked exactly when the options are disabled, so enabling from code
		// also clears the check box.
		if(useDefaultsButton.getSelection() != !enabled) {
			useDefaultsButton.setSelection(!enabled);
		}
		setEnabledRecursive(controlContainer, enabled);
	}
	
	protected void addOptionButton(final Composite optionsComposite, Composite buttonsComposite, final String buttonName, final String value) {
		// Only the first buttons composite is kept, as the place where addDetailControl later puts
		// the Reset button.
		if (this.resetButtonsComposite == null) {
			this.resetButtonsComposite = buttonsComposite; 
		}
		Button button = new Button(buttonsComposite, SWT.PUSH);
		button.setText(buttonName);
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updatingControls = true;
				try {
					Control[] children = optionsComposite.getChildren();
					for(int index = 0; index < children.length; index++) {
						if(children[index] instanceof CCombo) {
							CCombo combo = (CCombo) children[index];
							// Every combo in the options composite gets the button's value; with
							// the flag set, no per-combo refresh runs, and one comparison follows
							// the loop.
							combo.setText(value);
						}
					}
			        refreshIfOptionsChanged();
				} finally {
					updatingControls = false;
				}
			}
		});
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void resetToDefaults() {
		// A fresh map receives the exporter defaults and is merged into the importer options, so
		// keys that have no default keep their current values.
		Map options = new HashMap();
		UmlGenModelExporter.setDefaultOptions(options);
		getUMLImporter().getOptions().putAll(options);
		syncOptionsToControls();
	}

	private void setEnabledRecursive(Control control, boolean enabled) {
		control.setEnabled(enabled);
		if (control instanceof Composite) {
			// Enables or disables the whole tree depth first, so nested combos follow their
			// container.
			for(Control child : ((Composite) control).getChildren()) {
				setEnabledRecursive(child, enabled);
			}
		}
	}
	
	/**
	 * This implementation places the URI control into the model resources
	 * section.
	 */
	protected void createURIControl(Composite parent) {
		super.createURIControl(getResourcesClient(parent));
	}
	
	/**
	 * Suppress adding the control in the super class. The URI control is
	 * created in the overridden createURIControl method.
	 */
	protected void addURIControl(Composite parent) {
	}
	
	@Override
	public boolean performFinish() {
	    // An unchanged URI finishes at once; otherwise the model is refreshed first and
	    // completeness is checked again.
	    if (uriText.getText().equals(getModelImporter().getModelLocation())) {
	    	 return true;
	    }
	    else {
	    	refreshModel();
	    	return isPageComplete();
	    }
	}
	
	protected ExpandableComposite getResourcesSection(Composite parent) {
		// Created on first use, so the URI control and the GenModel name control share one section
		// and one client composite.
		if (resourcesSection == null) {
			resourcesSection = createExpandableSection(parent, "Customize model resources");
			GridDataFactory.swtDefaults().grab(true, false).align(SWT.FILL, SWT.TOP).applyTo(resourcesSection);
		}
		return resourcesSection;
	}

	protected ExpandableComposite createExpandableSection(Composite parent, String name) {
		final ExpandableComposite section = new ExpandableComposite(parent, SWT.NONE);
		section.setText(name);
		// Sections start collapsed, and each expand or collapse resizes the shell to fit the new
		// content.
		section.setExpanded(false);
		setFillLayout(section);
		GridDataFactory.swtDefaults().grab(true, false).align(SWT.FILL, SWT.TOP).applyTo(section);
		section.addExpansionListener(new IExpansionListener() {

			@Override
			public void expansionStateChanging(ExpansionEvent e) {
			}

			@Override
			public void expansionStateChanged(ExpansionEvent e) {
				resizeShell();
			}
		});
		return section;
	}

	protected Composite getResourcesClient(Composite parent) {
		ExpandableComposite resourcesSection = getResourcesSection(parent);
		Composite client = (Composite) resourcesSection.getClient();
		if(client == null) {
			client = new Composite(resourcesSection, SWT.NONE);
			setFillLayout(client);
			resourcesSection.setClient(client);
		}
		return client;
	}
	
	/**
	 * This implementation does not show the GenModel.
	 */
	public boolean showGenModel() {
		return false;
	}

	/**
	 * This implementation moves the GenModel name control into the model
	 * resources section.
	 */
	protected void createGenModelNameControl(Composite genModelContainer) {
		super.createGenModelNameControl(getResourcesClient(genModelContainer));
	}
	
	public void setVisible(boolean visible) {
		super.setVisible(visible);
	}
	
	@Override
	protected void pageActivated(boolean toVisible, int lastPageIndex) {
		// The location and model are refreshed on every page change, not only when the page
		// becomes visible.
		initialize();
		if (toVisible) {
			boolean defaultOptions = UmlGenModelExporter.hasDefaultOptions(getUMLImporter());
			boolean modelLoaded = isModelLoaded();
			// The options stay editable unless the importer holds default options and a GenModel
			// file is already loaded.
			setOptionsEnabled(!defaultOptions || !modelLoaded);
			resourcesSection.setExpanded(!modelLoaded);
			optionsSection.setExpanded(!defaultOptions);
		}
		super.pageActivated(toVisible, lastPageIndex);
		
		// updateButtons is skipped while the wizard is still opening and has no current page.
		if(getContainer().getCurrentPage() != null) { // wizard has been opened
			getContainer().updateButtons();
		}
	}

	private void resizeShell() {
		Rectangle prior = getShell().getBounds();
		getShell().layout(true, true);
		Rectangle post = getShell().getBounds();
		// The shell never becomes narrower during the layout step, e.g. a width of 600 that drops
		// to 520 is set back to 600 before pack.
		if (post.width < prior.width) {
			post.width = prior.width;
			getShell().setBounds(post);
		}
		getShell().pack();
	}
	
	@Override
	public void initialize() {
	    boolean old = isHandlingEvent();
	    // Event handling is switched off while fields are updated here and restored in finally,
	    // even if refreshModel throws.
	    setHandlingEvent(false);
	    try {
	        String uriText = this.uriText.getText();
	        String importerURI = getModelImporter().getModelLocation();
	        // Without an importer location the importer takes the text field's URI; otherwise the
	        // text field is set from the importer.
	        if (importerURI == null) {
	        	getModelImporter().setModelLocation(uriText);
	        } else {
	        	setModelLocation2(importerURI);
	        }
	        refreshModel();
			if(getContainer().getCurrentPage() != null) { // wizard has been opened
				getContainer().updateButtons();
			}
	    }
	    finally {
	        setHandlingEvent(old);
	    }
	}
	
	public void setModelLocation2(String modelLocation) {
		// The text is set only when it differs, which avoids a modify event that changes nothing.
		if (!modelLocation.equals(this.uriText.getText())) {
			this.uriText.setText(modelLocation);
		}
	}
	
	private boolean isModelLoaded()  {
		// A model counts as loaded when the exporter recognizes the wizard's model file as a
		// GenModel file for this importer.
		return UmlGenModelExporter.isGenModelFile(getModelImporter(), parentWizard.getModelFile());
	}
}
