/*
 * Removes the patch stereotype from the model elements matched by a list of content sources. For
 * each source, findRootElement looks up its root element in the resource of the settings' model
 * package; sources with no match are skipped, and the others have the stereotype removed through
 * the plugin's resource helper. The command declares write access.
 */
package com.velmetia.patches;

import com.velmetia.codegen.util.PatchStereotypeHelper;
import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.obf.source.ContentSource;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.uml2.uml.Element;

public class UnapplyPatches extends BasePatchCommand<UnapplyPatches.UnapplyPatchesSettings> 
{
	public static class UnapplyPatchesSettings extends PatchContext 
	{
		/**
		 * Kept as given and iterated once in doExecute.
		 */
		final Collection<ContentSource> patches;

		public UnapplyPatchesSettings(org.eclipse.uml2.uml.Package modelPackage, List<ContentSource> patches) {
			super(modelPackage);
			this.patches = patches;
		}
	}
	
	public static class UnapplyPatchesFactory extends UmlCommandFactory<UnapplyPatches, UnapplyPatchesSettings> {

		@Override
		public UnapplyPatches create(UnapplyPatchesSettings entry) {
			return new UnapplyPatches(entry);
		}
		
	}
	
	protected UnapplyPatches(UnapplyPatchesSettings context) {
		super("Unapply Patches", context);
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException, CoreException {
		
		// Every lookup uses this one resource, the one containing the settings' model package.
		final Resource resource = getData().modelPackage.eResource();
		
		final PatchStereotypeHelper helper = CodegenPlugin.getDefault().getResourceHelper();
		
		for(ContentSource patch : getData().patches) {
			final Element element = findRootElement(resource, patch);
			if (element == null) continue;
			helper.removePatchStereotype(element);
		}

		// Returns OK even when no source matched an element.
		return new Status(IStatus.OK, "com.velmetia.codegen", "Finished creating patches.");
	}

	@Override
	protected AccessMode defaultAccessMode() {
		return AccessMode.WRITE;
	}
	
}
