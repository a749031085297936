package com.velmetia.codegen.oaw;

import com.velmetia.obf.codegen.core.TemplateUpdateProvider;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.templates.TemplateRegistry;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Brings the generator's template registry up to the templates its providers offer now, before a
 * generation run: the changes the registry computes are applied, and its entry templates set up.
 * The reverse engine's template update job (the registered template update provider) runs it
 * first.
 */
public class TemplateRegistryUpdater implements TemplateUpdateProvider {

	public IStatus updateTemplates(boolean skipValidation, List<IFile> files, ErrorReporter reporter,
			IProgressMonitor monitor) {
		TemplateRegistry registry = OawPlugin.getInstance().getTemplateRepository();
		try {
			registry.applyChanges(registry.computeChanges());
			registry.initialize();
		} catch (RuntimeException e) {
			// a template that does not parse, for one
			return new Status(IStatus.ERROR, OawPlugin.PLUGIN_ID, "Error updating templates: " + e.getMessage(), e);
		}
		return Status.OK_STATUS;
	}
}
