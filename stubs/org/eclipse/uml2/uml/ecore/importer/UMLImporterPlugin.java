/*
 * Stand-in for org.eclipse.uml2.uml.ecore.importer.UMLImporterPlugin of the unserved
 * org.eclipse.uml2.uml.ecore.importer plug-in: only the message lookup that the callers use.
 */
package org.eclipse.uml2.uml.ecore.importer;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public final class UMLImporterPlugin {

	public static final UMLImporterPlugin INSTANCE = new UMLImporterPlugin();

	private final Map<String, String> messages = new HashMap<String, String>();

	private UMLImporterPlugin() {
		messages.put("_UI_Loading_message", "Loading {0}"); //$NON-NLS-1$ //$NON-NLS-2$
		messages.put("_UI_ProblemsEncounteredProcessing_message", "Problems encountered processing the UML model"); //$NON-NLS-1$ //$NON-NLS-2$
		messages.put("_UI_SpecifyAValidUMLModel_message", "Specify a valid UML model and try loading again"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Returns the message for the key, or the key itself when it is unknown.
	 */
	public String getString(String key) {
		String message = messages.get(key);
		return (message == null) ? key : message;
	}

	public String getString(String key, Object[] substitutions) {
		return MessageFormat.format(getString(key), substitutions);
	}
}
