/*
 * Stand-in for org.eclipse.uml2.uml.ecore.importer.ui.UMLImporterDetailPage of the unserved
 * org.eclipse.uml2.uml.ecore.importer.ui plug-in: the importer's detail page with one combo per
 * converter option, which writes the chosen value into the importer's options.
 */
package org.eclipse.uml2.uml.ecore.importer.ui;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.emf.importer.ModelImporter;
import org.eclipse.emf.importer.ui.contribution.base.ModelImporterDetailPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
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

	/**
	 * Adds a label and a combo of the choices. The combo shows the option's current value (the
	 * default choice when it has none) and stores the chosen one under the key.
	 */
	protected void addOptionControl(Composite composite, String optionName, final String key, String[] choices,
			String defaultChoice) {
		Label label = new Label(composite, SWT.LEFT);
		label.setText(optionName);
		final Combo combo = new Combo(composite, SWT.READ_ONLY);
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
