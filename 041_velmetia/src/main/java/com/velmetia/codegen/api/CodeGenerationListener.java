package com.velmetia.codegen.api;

import java.util.Set;

import org.eclipse.core.resources.IFile;

/** Receives notification during code generation */
public class CodeGenerationListener
{

	/** Invoked immediately before code generation starts
	 * @param packageOrModel The model or package that is being generated on
	 * @param forJava         Flag passed on by the code generator
	 */
	public void preGenerateCode(org.eclipse.uml2.uml.Package packageOrModel, boolean forJava)
	{
	}

	/** Invoked after code generation has finished */
	public void postGenerateCode(org.eclipse.uml2.uml.Package packageOrModel, boolean forJava, Set<IFile> files)
	{
	}
}
