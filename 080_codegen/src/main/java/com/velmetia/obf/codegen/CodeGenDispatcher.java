/*
 * Routes each code-generation request to the generator that CodeGenSettings selects for the given
 * UML package, giving callers one shared entry point. The selection is repeated on every call, so
 * changed preferences or package annotations take effect on the next request. When no descriptor
 * matches, CodeGenSettings supplies a generator that does nothing and reports that it cannot
 * generate.
 */
package com.velmetia.obf.codegen;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.uml2.uml.Package;

public final class CodeGenDispatcher implements CodeGenerator {

	private static CodeGenDispatcher INSTANCE;
	
	/**
	 * hide constructor
	 */
	private CodeGenDispatcher() {}
	
	public static CodeGenDispatcher getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new CodeGenDispatcher();
		}
		return INSTANCE;
	}
	
	public IStatus generate(Package umlPackage, boolean confirm,
			IProgressMonitor monitor, IAdaptable uiInfo) {
		// Convenience overload that passes a null target, leaving the output location to the
		// selected generator.
		return generate(umlPackage, null, confirm, monitor, uiInfo);
	}
	
	@Override
	public IStatus generate(Package umlPackage, IPath target, boolean confirm,
			IProgressMonitor monitor, IAdaptable uiInfo) {
		final CodeGenerator generator = CodeGenSettings.getGenerator(umlPackage);
		return generator.generate(umlPackage, target, confirm, monitor, uiInfo);
	}

	@Override
	public boolean canGenerate(IProgressMonitor monitor, IAdaptable uiInfo, Package umlPackage) {
		final CodeGenerator generator = CodeGenSettings.getGenerator(umlPackage);
		return generator.canGenerate(monitor, uiInfo, umlPackage);
	}

	@Override
	public ISchedulingRule getSchedulingRule(Package umlPackage) {
		// A null package skips the generator lookup entirely and yields no scheduling rule.
		if (umlPackage != null) {
			final CodeGenerator generator = CodeGenSettings.getGenerator(umlPackage);
			return generator.getSchedulingRule(umlPackage);
		}
		return null;
	}
}
