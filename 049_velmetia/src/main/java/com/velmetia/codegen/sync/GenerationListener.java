package com.velmetia.codegen.sync;

import java.util.Set;

import org.eclipse.core.resources.IFile;

/**
 * Told before and after code is generated for a package. Both hooks do nothing unless a
 * subclass says otherwise.
 */
public abstract class GenerationListener {

	/**
	 * @param ignoreSync whether files that are out of sync are generated anyway
	 */
	public void preGenerateCode(org.eclipse.uml2.uml.Package model, boolean ignoreSync) {
		// nothing to do
	}

	/**
	 * @param files the files written by the generation
	 */
	public void postGenerateCode(org.eclipse.uml2.uml.Package model, boolean success, Set<IFile> files) {
		// nothing to do
	}
}
