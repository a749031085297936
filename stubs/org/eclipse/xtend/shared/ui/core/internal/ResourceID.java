/*
 * Stand-in for org.eclipse.xtend.shared.ui.core.internal.ResourceID (org.eclipse.xtend.shared.ui,
 * not served): an Xtend/Xpand resource named by its qualified name ("a::b::c") and file extension.
 */
package org.eclipse.xtend.shared.ui.core.internal;

public class ResourceID {

	public final String name;

	public final String extension;

	public ResourceID(String name, String extension) {
		this.name = name;
		this.extension = extension;
	}

	/**
	 * The path of the resource's file relative to a source folder, e.g. "a/b/c.xpt".
	 */
	public String toFileName() {
		return name.replace("::", "/") + "." + extension; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
