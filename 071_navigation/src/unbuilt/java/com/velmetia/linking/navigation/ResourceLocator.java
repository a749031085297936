/*
 * Describes a selected Java element as a SOURCE range link. describeResource first tries to adapt
 * the element to a workspace file, which sets the path and a range from 0 to 1. It then tries a
 * class file, adapted from that file if one was found and from the element otherwise, whose path
 * and source range replace the earlier values. A LinkRange is returned in every case, even when no
 * path was set.
 */
package com.velmetia.linking.navigation;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.IClassFile;
import org.eclipse.jdt.core.ISourceRange;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.IJavaElement;

import com.velmetia.linking.ElementType;
import com.velmetia.linking.LinkEnd;
import com.velmetia.linking.LinkProvider;
import com.velmetia.linking.LinkRange;
import com.velmetia.logging.LogMessage.Severity;
import com.velmetia.logging.StatusLog;
import com.velmetia.obf.linking.ResourceUtil;
import com.velmetia.obf.util.AdapterUtil;

public class ResourceLocator extends LinkProvider<IJavaElement> {

	@Override
	protected Class<IJavaElement> getElementClass() {
		return IJavaElement.class;
	}

	/**
	 * Returns the location descriptor for the given selected Java element.
	 * 
	 * @param selectedElement the selected Java element
	 * @return the location descriptor
	 */
	protected LinkEnd describeResource(IJavaElement selectedElement) {
		final LinkRange result = new LinkRange();
		result.setType(ElementType.SOURCE);
		IFile file = (IFile) AdapterUtil.getAdapter(selectedElement, IFile.class);
		if (file != null) {
			result.setPath(ResourceUtil.getFullPathString(file));
			// Opened by a range-based navigator, the range 0 to 1 selects only the first character
			// of the file.
			result.setStart(0);
			result.setEnd(1);
		}
		IClassFile classFile = (IClassFile) AdapterUtil.getAdapter(file != null ? file : selectedElement, IClassFile.class);
		if (classFile != null) {
			IFile cfFile = ResourcesPlugin.getWorkspace().getRoot().getFile(classFile.getPath());
			result.setPath(ResourceUtil.getFullPathString(cfFile));

			try {
				ISourceRange sourceRange = classFile.getSourceRange();
				if (sourceRange != null) {
					result.setStart(sourceRange.getOffset());
					result.setEnd(sourceRange.getOffset() + sourceRange.getLength());
				}
			}
			catch (JavaModelException e) {
				// On failure the earlier range, or none, stays in place and the error is only
				// logged.
				StatusLog.getInstance().logFormattedWithException(Severity.ERROR, "Unable to find ISourceRange", e);
			}
		}

		return result;
	}

	@Override
	protected LinkEnd createLinkFromObject(Object element) {
		return describeResource((IJavaElement) element);
	}


}
