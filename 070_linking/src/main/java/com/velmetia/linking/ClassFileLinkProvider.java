package com.velmetia.linking;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.IClassFile;
import org.eclipse.jdt.core.ISourceRange;
import org.eclipse.jdt.core.JavaModelException;

import com.velmetia.obf.link.DiagramLink;
import com.velmetia.obf.link.LinkType;
import com.velmetia.obf.link.TextLink;
import com.velmetia.obf.resource.ResourceHolder;

/**
 * Builds text links for resource holders, pointing at the class file's source range when one is
 * available.
 */
public class ClassFileLinkProvider extends LinkProvider<ResourceHolder> {

	@Override
	protected Class<ResourceHolder> getElementClass() {
		return ResourceHolder.class;
	}

	protected DiagramLink createLink(ResourceHolder resourceHolder) {
		TextLink link = new TextLink();
		link.setLinkType(LinkType.TEXT);
		
		IFile file = (IFile) com.velmetia.obf.adapter.AdapterUtil
				.getAdapter(resourceHolder, IFile.class);
		if (file != null) {
			link.setPath(com.velmetia.obf.linkutil.LinkUtil.getFilePath(file));
			// Without a known source range, offsets 0 to 1 mark the first character of the file.
			link.setStartOffset(0);
			link.setEndOffset(1);
		}

		// The class file is adapted from the file when there is one, and otherwise from the holder
		// itself.
		IClassFile classFile = (IClassFile) com.velmetia.obf.adapter.AdapterUtil
				.getAdapter(file != null ? file : resourceHolder,
						IClassFile.class);

		if (classFile != null) {
			// A class file replaces the file path. Its source range, when present, replaces the
			// offsets; for example, offset 120 with length 40 gives 120 to 160.
			link.setPath(com.velmetia.obf.linkutil.LinkUtil.getFilePath(ResourcesPlugin
					.getWorkspace().getRoot().getFile(classFile.getPath())));
			
			try {
				ISourceRange sourceRange = classFile.getSourceRange();
				if (sourceRange != null) {
					link.setStartOffset(sourceRange.getOffset());
					link.setEndOffset(sourceRange.getOffset() + sourceRange.getLength());
				}
			} catch (JavaModelException e) {
				com.velmetia.obf.logging.Logger.getDefault().logError(
						"Unable to find ISourceRange", e, new Object[0]);
			}
		}

		// When neither adapter matches, the link has type TEXT but no path was set.
		return link;
	}
	
	@Override
	protected DiagramLink createLinkFromObject(Object element) {
		return createLink((ResourceHolder)element);
	}
}
