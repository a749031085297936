/*
 * Stand-in for org.eclipse.xtend.typesystem.uml2.ui.UmlPluginListener (not served): told of each
 * UML profile that the UML2 adapter plug-in loads from a workspace file.
 */
package org.eclipse.xtend.typesystem.uml2.ui;

import org.eclipse.core.resources.IFile;
import org.eclipse.uml2.uml.Profile;

public interface UmlPluginListener {

	void profileLoaded(IFile file, Profile profile);
}
