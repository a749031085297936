package com.velmetia.codegen.api;

/**
 * INSTANCE is read once, when this interface is first initialized. The bundle activator must
 * already be started, since getActivator() returns null before start().
 */
public interface CodeGeneratorApi
{

	/** Singleton instance */
	CodeGeneratorApi INSTANCE = CodeGeneratorApiActivator.getActivator().getCodeGeneratorApi();

	/** Code generates the given package or model. */
	void generateCode(org.eclipse.uml2.uml.Package packageOrModel);

	/** Adds a code generation listener */
	void addCodegenerationListener(CodeGenerationListener listener);

	/** Removes a code generation listener */
	void removeCodegenerationListener(CodeGenerationListener listener);
}
