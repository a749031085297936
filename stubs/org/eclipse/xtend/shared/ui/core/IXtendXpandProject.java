/*
 * Stand-in for org.eclipse.xtend.shared.ui.core.IXtendXpandProject (org.eclipse.xtend.shared.ui,
 * not served): a Java project with Xtend/Xpand resources.
 */
package org.eclipse.xtend.shared.ui.core;

import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.xtend.expression.Resource;

public interface IXtendXpandProject {

	IJavaProject getProject();

	/**
	 * The parsed Xtend or Xpand resource of the qualified name and file extension, or null.
	 */
	Resource findExtXptResource(String name, String extension);
}
