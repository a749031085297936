package com.velmetia.linking.navigation;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.IClassFile;
import org.eclipse.jdt.core.ISourceRange;
import org.eclipse.jdt.core.JavaModelException;

import com.velmetia.obf.jdt.JavaElementRef;
import com.velmetia.obf.location.LocationDescriptor;
import com.velmetia.obf.location.LocationKind;
import com.velmetia.obf.location.TextLocationDescriptor;
import com.velmetia.obf.util.ResourceUtils;
import com.velmetia.obf.logging.PluginLogger;
import com.velmetia.obf.adapters.AdapterHelper;

public class ResourceLocator extends AbstractLocator<JavaElementRef> {

	@Override
	protected Class<JavaElementRef> getElementType() {
		return JavaElementRef.class;
	}

	/**
	 * Returns the location descriptor for the given selected Java element.
	 * 
	 * @param selectedElement the selected Java element
	 * @return the location descriptor
	 */
	protected LocationDescriptor describeResource(JavaElementRef selectedElement) {
		final TextLocationDescriptor result = new TextLocationDescriptor();
		result.setKind(LocationKind.TEXT);
		IFile file = (IFile) AdapterHelper.getAdapter(selectedElement, IFile.class);
		if (file != null) {
			result.setPath(ResourceUtils.getFilePath(file));
			// The default range covers only the first character, start 0 to end 1. A class-file
			// source range replaces it.
			result.setStart(0);
			result.setEnd(1);
		}
		// Adapts the file if one was found, otherwise the element itself. A class file found here
		// overrides the path set above.
		IClassFile classFile = (IClassFile) AdapterHelper.getAdapter(file != null ? file : selectedElement, IClassFile.class);
		if (classFile != null) {
			IFile cfFile = ResourcesPlugin.getWorkspace().getRoot().getFile(classFile.getPath());
			result.setPath(ResourceUtils.getFilePath(cfFile));

			try {
				ISourceRange sourceRange = classFile.getSourceRange();
				if (sourceRange != null) {
					result.setStart(sourceRange.getOffset());
					// End is offset plus length: offset 120 and length 40 give end 160.
					result.setEnd(sourceRange.getOffset() + sourceRange.getLength());
				}
			}
			catch (JavaModelException e) {
				// Logged only. The descriptor is still returned with its path and default range.
				PluginLogger.getLogger().log("Unable to find ISourceRange", e);
			}
		}

		return result;
	}

	@Override
	protected LocationDescriptor toDescriptor(Object element) {
		return describeResource((JavaElementRef) element);
	}


}
