/*
 * Records code differences as patches on the model instead of changing code. For each difference
 * it finds the model element the file maps to and runs any patch stored there backwards over the
 * new code text. It then stores a patch from that text to the old text, or removes the patch
 * stereotype when none is needed. Files without such an element are reported in an ERROR status.
 */
package com.velmetia.patches;

import com.velmetia.codegen.util.PatchStereotypeHelper;
import com.velmetia.codegen.util.PatchWrapper;
import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.obf.source.ContentSource;
import com.velmetia.obf.diff.Difference;
import com.velmetia.obf.util.AdapterUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import name.fraser.neil.plaintext.StandardBreakScorer;
import name.fraser.neil.plaintext.diff_match_patch;
import name.fraser.neil.plaintext.diff_match_patch.Patch;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.uml2.uml.Element;

public class ApplyPatchesCommand extends BasePatchCommand<ApplyPatchesCommand.ApplyPatchesInput> {

	public static class ApplyPatchesCommandFactory extends UmlCommandFactory<ApplyPatchesCommand, ApplyPatchesCommand.ApplyPatchesInput> {
		@Override
		public ApplyPatchesCommand create(ApplyPatchesInput input) {
			return new ApplyPatchesCommand(input);
		}
	}
	public static class ApplyPatchesInput extends PatchContext {

		final Collection<Difference> differences;

		public ApplyPatchesInput(org.eclipse.uml2.uml.Package modelPackage, Collection<Difference> differences) {
			super(modelPackage);
			this.differences = differences;
		}
	}

	protected ApplyPatchesCommand(ApplyPatchesInput input) {
		super("Apply Patches", input);
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException, CoreException {
		// All patch writing happens inside findUnresolvedFiles, so resolved files are patched even
		// when the returned status is ERROR.
		List<IFile> unresolvedFiles = findUnresolvedFiles();
		IStatus status;
		if (!unresolvedFiles.isEmpty()) {
			status = new Status(IStatus.ERROR, "com.velmetia.codegen", "No elements found for files '" + unresolvedFiles + "'. Can't apply patches.");
		} else {
			status = new Status(IStatus.OK, "com.velmetia.codegen", "Finished creating patches.");
		}
		return status;
	}

	private List<IFile> findUnresolvedFiles() {
		List<IFile> unresolvedFiles = new ArrayList<IFile>();
		Resource r = getData().modelPackage.eResource();
		PatchStereotypeHelper patchHelper = CodegenPlugin.getDefault().getResourceHelper();
		diff_match_patch dmp = new diff_match_patch(new StandardBreakScorer());
		for (Difference diffElement : getData().differences) {
			IFile file = diffElement.getFile();
			ContentSource cs = AdapterUtil.getAdapter(file, ContentSource.class);
			Element root = findRootElement(r, cs);
			// A file without a root element is only listed and skipped; the loop goes on with the
			// rest.
			if (root == null) {
				unresolvedFiles.add(file);
				continue;
			}

			String codeString = diffElement.getNewTextOrEmpty();
			PatchWrapper patch = patchHelper.getAppliedPatch(root);

			if (null != patch) {
				// The stored patch is run backwards over the new code text before the new patch is
				// computed.
				codeString = applyPatchText(patch.getPatchValue(), codeString, dmp);
			}

			String desiredUmlString = diffElement.getOldText();
			// An empty patch means both texts are equal, so the stereotype is removed rather than
			// storing an empty patch.
			LinkedList<Patch> newPatch = dmp.patch_make(codeString, desiredUmlString);
			if (newPatch.isEmpty()) {
				patchHelper.removePatchStereotype(root);
			} else {
				String patchValue = dmp.patch_toText(newPatch);
				patchHelper.applyPatch(root, patchValue, false);
			}
		}
		return unresolvedFiles;
	}

	/**
	 * WRITE, since stereotypes and their values are changed on model elements.
	 */
	@Override
	protected AccessMode defaultAccessMode() {
		return AccessMode.WRITE;
	}
}
