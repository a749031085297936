/*
 * Describes one contributed stereotype property section. matches accepts every classifier when no
 * qualified name was given, and otherwise only a classifier that has that name itself or through
 * its generalizations. createEditor builds the contribution's factory from the configuration
 * element and keeps it for later calls.
 */
package com.velmetia.obf.stereotypeui;

import com.velmetia.logging.UmlLabLogger;
import com.velmetia.diagrams.editor.EditorMessages;

import java.util.Iterator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.uml2.uml.Classifier;

/**
 * A descriptor of a stereotype property section contribution that provides an optional qualified
 * stereotype name and the configuration element that creates the factory for a field editor.
 * 
 */
public class StereotypeSectionDescriptor {

	private final String qualifiedName;

	private final IConfigurationElement configElement;

	private StereotypeEditorFactory editorFactory;

	public StereotypeSectionDescriptor(String qualifiedName, IConfigurationElement element) {
		super();

		this.qualifiedName = qualifiedName;
		this.configElement = element;
	}

	public StereotypeEditorFactory createEditor() {
		if (editorFactory == null) {
			try {
				// The factory is stored only on success; after a CoreException the failure is
				// logged with the qualified name, null is returned, and the next call tries again.
				editorFactory = (StereotypeEditorFactory) configElement.createExecutableExtension("class"); //$NON-NLS-1$
			} catch (CoreException e) {
				UmlLabLogger.getInstance().log(EditorMessages.StereotypePropertySection_6, e, qualifiedName);
			}
		}

		return editorFactory;
	}

	public boolean matches(Classifier stereotype) {
		boolean result = true;

		if ((qualifiedName != null) && !inheritsFrom(qualifiedName, stereotype)) {
			result = false;
		}

		return result;
	}

	private boolean inheritsFrom(String inherited, Classifier classifier) {
		boolean result = false;

		// Depth-first search up the generalizations: if A specializes B, B specializes C, and C is
		// the wanted name, then A fails, B fails, C matches, and true propagates back up.
		if (!classifier.getQualifiedName().equals(inherited)) {
			// check the inheritance tree
			for (Iterator<?> iter = classifier.getGenerals().iterator(); iter.hasNext();) {
				result = inheritsFrom(inherited, (Classifier) iter.next());
				if (result) {
					break;
				}
			}
		} else {
			result = true;
		}

		return result;
	}
}
