/*
 * Stand-in for org.eclipse.uml2.uml.ecore.importer.ui.UMLImporterDetailPage of the unserved
 * org.eclipse.uml2.uml.ecore.importer.ui plug-in: the importer's detail page with one combo per
 * converter option, which writes the chosen value into the importer's options, and buttons that
 * set all the combos to one choice.
 */
package org.eclipse.uml2.uml.ecore.importer.ui;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.emf.importer.ModelImporter;
import org.eclipse.emf.importer.ui.contribution.base.ModelImporterDetailPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.uml2.uml.ecore.importer.UMLImporter;

public class UMLImporterDetailPage extends ModelImporterDetailPage {

	protected final String ignoreChoiceLabel = "Ignore"; //$NON-NLS-1$
	protected final String reportChoiceLabel = "Report"; //$NON-NLS-1$
	protected final String discardChoiceLabel = "Discard"; //$NON-NLS-1$
	protected final String processChoiceLabel = "Process"; //$NON-NLS-1$

	/** Option value by choice label. */
	protected final Map<String, String> choiceLabels = new LinkedHashMap<String, String>();

	public UMLImporterDetailPage(ModelImporter modelImporter, String pageName) {
		super(modelImporter, pageName);
		choiceLabels.put(ignoreChoiceLabel, "IGNORE"); //$NON-NLS-1$
		choiceLabels.put(reportChoiceLabel, "REPORT"); //$NON-NLS-1$
		choiceLabels.put(discardChoiceLabel, "DISCARD"); //$NON-NLS-1$
		choiceLabels.put(processChoiceLabel, "PROCESS"); //$NON-NLS-1$
	}

	public UMLImporter getUMLImporter() {
		return (UMLImporter) getModelImporter();
	}

	/** The converter options (UMLUtil.UML2EcoreConverter's, without OPTION__) that the page offers. */
	private static final String[] OPTIONS = { "ECORE_TAGGED_VALUES", "DERIVED_FEATURES", "DUPLICATE_FEATURE_INHERITANCE", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			"DUPLICATE_FEATURES", "DUPLICATE_OPERATION_INHERITANCE", "DUPLICATE_OPERATIONS", "REDEFINING_OPERATIONS", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"REDEFINING_PROPERTIES", "SUBSETTING_PROPERTIES", "UNION_PROPERTIES", "SUPER_CLASS_ORDER", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"ANNOTATION_DETAILS", "INVARIANT_CONSTRAINTS", "OPERATION_BODIES", "COMMENTS", "CAMEL_CASE_NAMES" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

	/** The option combos, then a row of buttons that set them all to one choice. */
	@Override
	protected void addDetailControl(Composite parent) {
		Composite options = new Composite(parent, SWT.NONE);
		options.setLayout(new GridLayout(2, false));
		options.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		String[] choices = choiceLabels.keySet().toArray(new String[0]);
		for (String option : OPTIONS) {
			addOptionControl(options, option.charAt(0) + option.substring(1).toLowerCase().replace('_', ' '), option, choices,
					processChoiceLabel);
		}
		Composite buttons = new Composite(parent, SWT.NONE);
		buttons.setLayout(new RowLayout());
		for (String choice : choices) {
			addOptionButton(options, buttons, choice + " All", choice); //$NON-NLS-1$
		}
	}

	/** A button that sets each option combo of the composite to the choice. */
	protected void addOptionButton(final Composite optionsComposite, Composite buttonsComposite, String buttonName,
			final String value) {
		Button button = new Button(buttonsComposite, SWT.PUSH);
		button.setText(buttonName);
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				for (Control child : optionsComposite.getChildren()) {
					if (child instanceof CCombo) {
						((CCombo) child).setText(value);
					}
				}
			}
		});
	}

	/**
	 * Adds a label and a combo of the choices. The combo shows the option's current value (the
	 * default choice when it has none) and stores the chosen one under the key.
	 */
	protected void addOptionControl(Composite composite, String optionName, final String key, String[] choices,
			String defaultChoice) {
		Label label = new Label(composite, SWT.LEFT);
		label.setText(optionName);
		final CCombo combo = new CCombo(composite, SWT.READ_ONLY | SWT.BORDER);
		combo.setItems(choices);
		combo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		String current = defaultChoice;
		String value = getUMLImporter().getOptions().get(key);
		for (Map.Entry<String, String> entry : choiceLabels.entrySet()) {
			if (entry.getValue().equals(value)) {
				current = entry.getKey();
			}
		}
		combo.setText(current);
		getUMLImporter().getOptions().put(key, choiceLabels.get(current));
		combo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				getUMLImporter().getOptions().put(key, choiceLabels.get(combo.getText()));
			}
		});
	}
}
