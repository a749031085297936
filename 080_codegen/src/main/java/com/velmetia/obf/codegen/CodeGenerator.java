/*
 * Contract that every contributed code generator fulfils: generate into an optional target path,
 * with target null meaning its own choice; a pre-check before generation; and the scheduling rule
 * to run under. NullCodeGenerator is the fallback that CodeGenSettings returns when no descriptor
 * is available.
 */
package com.velmetia.obf.codegen;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.uml2.uml.Package;

public interface CodeGenerator {
	IStatus generate(Package umlPackage, IPath target, boolean confirm, IProgressMonitor monitor, IAdaptable uiInfo);
	boolean canGenerate(IProgressMonitor monitor, IAdaptable uiInfo, Package umlPackage);
	ISchedulingRule getSchedulingRule(Package umlPackage);
	
	/**
	 * Inert fallback: generate reports OK without doing anything, canGenerate is always false so
	 * on-save generation skips it, and it supplies no scheduling rule.
	 */
	static final class NullCodeGenerator implements CodeGenerator {
		@Override
		public IStatus generate(Package umlPackage, IPath target, boolean confirm, IProgressMonitor monitor, IAdaptable uiInfo) {
			return Status.OK_STATUS;
		}

		@Override
		public boolean canGenerate(IProgressMonitor monitor, IAdaptable uiInfo, Package umlPackage) {
			return false;
		}

		@Override
		public ISchedulingRule getSchedulingRule(Package umlPackage) {
			return null;
		}
	}
}
