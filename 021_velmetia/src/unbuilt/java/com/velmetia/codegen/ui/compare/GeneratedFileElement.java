/*
 * Presents a generated resource as a named, typed element whose content is the resource's
 * generated text, so it can be attached to a defect report next to workspace files.
 */
package com.velmetia.codegen.ui.compare;

import com.velmetia.obf.generated.GeneratedResource;
import com.velmetia.obf.support.NamedElement;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GeneratedFileElement extends NamedElement {

	
	private final GeneratedResource r;

	public GeneratedFileElement(GeneratedResource r) {
		super(r.getFullPath().lastSegment(), r.getType());
		this.r = r;
	}
	
	@Override
	protected InputStream openContent() throws IOException {
		try {
			return new ByteArrayInputStream(r.getContent().getBytes());
		} catch (GeneratedResource.ContentException e) {
			// Content errors are rethrown unchecked, so they pass through callers that only handle
			// IOException.
			throw new RuntimeException(e);
		}
	}
	
	public String getLocation() {
		// Workspace-relative form of the full path, e.g. "/proj/src/A.java" becomes
		// "proj/src/A.java".
		return r.getFullPath().makeRelative().toString();
	}

}
