/*
 * Command arguments carrying a generation result's files and name together with its UML package.
 * The constructor reads both from the result right away, so the result must be non-null.
 */
package com.velmetia.obf.generation.request;

import com.velmetia.obf.codegen.core.GenerationResult;
import com.velmetia.umllab.operation.UmlCommand;

import java.util.Collection;

import org.eclipse.core.resources.IFile;

public class GenerationRequest extends UmlCommand.UmlCommandArguments {

	private final org.eclipse.uml2.uml.Package umlPackage;
	private Collection<IFile> files;
	private String name;

	public GenerationRequest(GenerationResult result, org.eclipse.uml2.uml.Package umlPackage) {
		this.files = result.getFiles();
		this.name = result.getName();
		this.umlPackage = umlPackage;
	}

	public Collection<IFile> getFiles() {
		return this.files;
	}

	public String getName() {
		return this.name;
	}

	public org.eclipse.uml2.uml.Package getUmlPackage() {
		return umlPackage;
	}

}
