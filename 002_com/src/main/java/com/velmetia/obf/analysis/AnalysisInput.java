package com.velmetia.obf.analysis;

import com.velmetia.obf.commands.AbstractCommand;

import java.util.Collection;

import org.eclipse.core.resources.IFile;
import org.eclipse.uml2.uml.Package;

/**
 * What the usage analysis works on: the source files, the id of their target language and the
 * package whose elements the usages are looked up in.
 */
public class AnalysisInput extends AbstractCommand.CommandParams {

	private final String languageId;

	private final Collection<IFile> files;

	private final Package rootPackage;

	public AnalysisInput(String languageId, Collection<IFile> files, Package rootPackage) {
		this.languageId = languageId;
		this.files = files;
		this.rootPackage = rootPackage;
	}

	public String getLanguageId() {
		return languageId;
	}

	public Collection<IFile> getFiles() {
		return files;
	}

	public Package getRootPackage() {
		return rootPackage;
	}
}
