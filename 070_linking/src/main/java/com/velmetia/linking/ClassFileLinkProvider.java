/*
 * Builds SOURCE range links for Java elements. createLink starts with a placeholder range of 0 to
 * 1 over the adapted workspace file. When a class file can be adapted, it replaces the path with
 * the class file's workspace path and the range with its source range. createLinkFromObject casts
 * to IJavaElement and relies on callers passing objects of getElementClass.
 */
package com.velmetia.linking;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.IClassFile;
import org.eclipse.jdt.core.ISourceRange;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.IJavaElement;

import com.velmetia.logging.LogMessage.Severity;
import com.velmetia.logging.StatusLog;

public class ClassFileLinkProvider extends LinkProvider<IJavaElement> {

	@Override
	protected Class<IJavaElement> getElementClass() {
		return IJavaElement.class;
	}

	protected LinkEnd createLink(IJavaElement resourceHolder) {
		LinkRange link = new LinkRange();
		link.setType(ElementType.SOURCE);
		
		IFile file = com.velmetia.obf.util.AdapterUtil
				.getAdapter(resourceHolder, IFile.class);
		// Without an adaptable file, the path and range stay unset unless the class file step
		// below fills them.
		if (file != null) {
			link.setPath(com.velmetia.obf.linking.ResourceUtil.getFullPathString(file));
			link.setStart(0);
			link.setEnd(1);
		}

		// Adapts the file when there is one, and otherwise the element itself.
		IClassFile classFile = com.velmetia.obf.util.AdapterUtil
				.getAdapter(file != null ? file : resourceHolder,
						IClassFile.class);

		if (classFile != null) {
			link.setPath(com.velmetia.obf.linking.ResourceUtil.getFullPathString(ResourcesPlugin
					.getWorkspace().getRoot().getFile(classFile.getPath())));
			
			try {
				ISourceRange sourceRange = classFile.getSourceRange();
				// A null source range keeps the range set earlier, which is 0 to 1 when a file was
				// found.
				if (sourceRange != null) {
					link.setStart(sourceRange.getOffset());
					// The end is offset plus length, so offset 120 and length 40 give an end of
					// 160.
					link.setEnd(sourceRange.getOffset() + sourceRange.getLength());
				}
			} catch (JavaModelException e) {
				// A lookup failure is only logged, and the link is still returned with whatever
				// path and range it already has.
				StatusLog.getInstance().logFormattedWithException(Severity.ERROR, 
						"Unable to find ISourceRange", e, new Object[0]);
			}
		}

		return link;
	}
	
	@Override
	protected LinkEnd createLinkFromObject(Object element) {
		return createLink((IJavaElement)element);
	}
}
