package com.velmetia.properties;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.uml2.uml.Classifier;

import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.logging.UmlLabLogger;

/**
 * Wrapper class for a profile section extension.
 */
public class ProviderExtension {
	private final IConfigurationElement configurationElement;
	private final String profileName;
	private ProfileSectionProvider provider;
	
	public ProviderExtension(String profileName, IConfigurationElement configurationElement) {
		this.profileName = profileName;
		this.configurationElement = configurationElement;
	}
	
	/**
	 * The class is created on the first call and kept. On failure the error is logged and null is
	 * returned, and the next call tries again.
	 */
	public ProfileSectionProvider getProvider() {
		if (provider == null) {
			try {
				provider = (ProfileSectionProvider) configurationElement.createExecutableExtension("class"); //$NON-NLS-1$
			} catch (CoreException e) {
				UmlLabLogger.getInstance().log(EditorMessages.StereotypePropertySection_6, e, new Object[] {profileName});
			}
		}
		return provider;
	}
	
	/**
	 * Determines if this extension applies to the given classifier.
	 * 
	 * @param classifier the classifier 
	 * @return <code>true</code> if this applies to the classifier, <code>false</code>
	 * otherwise
	 */
	public boolean appliesTo(Classifier classifier) {
		// An extension without a profile name applies to every classifier.
		if (profileName != null && !hasGeneralNamed(profileName, classifier)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Recursively check to see if the classifier or any of its supertypes
	 * are named with a given qualified name.
	 * 
	 * @param name the qualified name
	 * @param classifier the classifier
	 * 
	 * @return <code>true</code> if this classifier is named with the given qualified name,
	 * <code>false</code> otherwise
	 */
	private boolean hasGeneralNamed(String name, Classifier classifier) {
		// Depth-first over the generalizations, returning on the first match of the qualified
		// name.
		if (name.equals(classifier.getQualifiedName()))
			return true;
		boolean result = false;
		for (Classifier c : classifier.getGenerals()) {
			result = hasGeneralNamed(name, c);
			if (result)
				return result;
		}
		return result;
	}
}
