/*
 * Contract for updating templates and reporting the outcome as a status; UPDATE_WORK is the
 * progress work that callers allot to one update.
 */
package com.velmetia.obf.codegen.core;

import com.velmetia.obf.reporting.ErrorReporter;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public interface TemplateUpdateProvider {

	public static final int UPDATE_WORK = 10;

	public IStatus updateTemplates(boolean skipValidation, List<IFile> files, ErrorReporter reporter, IProgressMonitor monitor);

}
