/*
 * Labels workspace files as the file name followed, in qualifier style, by " -
 * project/folder-path". Elements that are neither an IFile nor adaptable to one yield null, so the
 * base class shows their toString instead.
 */
package com.velmetia.obf.labelprovider;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.StyledString;

/**
 * A Styled Label provider for <code>IFile</code> elements.
 */
public class FileStyledLabelProvider extends AbstractStyledLabelProvider {

	public FileStyledLabelProvider() {
		// do nothing
	}

	@Override
	public StyledString getStyledText(Object element) {
		IFile file = null;
		if (element instanceof IFile) {
			file = (IFile) element;
		}
		else if (element instanceof IAdaptable) {
			// Any IAdaptable that returns no IFile adapter falls through to the null result below.
			file = ((IAdaptable) element).getAdapter(IFile.class);
		}
		if (file == null) {
			return null;
		}

		StyledString result = new StyledString();
		result.append(file.getName());
		final IProject project = file.getProject();
		// Example: /shop/src/model/Order.uml gives "Order.uml - shop/src/model"; for a file
		// directly under the project the parent's project-relative path is empty, giving
		// "Order.uml - shop/".
		final IPath relativePath = file.getParent().getProjectRelativePath();
		final String projectName = project.getName();
		final String fileName = relativePath.toString();
		result.append(" - " + projectName + "/" + fileName, StyledString.QUALIFIER_STYLER); //$NON-NLS-1$ //$NON-NLS-2$

		return result;
	}
}
