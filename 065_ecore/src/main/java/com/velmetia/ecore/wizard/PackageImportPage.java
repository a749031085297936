package com.velmetia.ecore.wizard;

import java.util.Collection;
import java.util.List;

import com.velmetia.ecore.export.UmlGenModelExporter;
import com.velmetia.ecore.export.UmlGenModelImporter;
import org.eclipse.emf.codegen.ecore.genmodel.GenPackage;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.edit.provider.ItemProvider;
import org.eclipse.emf.importer.ModelImporter;
import org.eclipse.emf.importer.ui.contribution.base.ModelImporterPackagePage;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.uml2.uml.Package;

public final class PackageImportPage extends ModelImporterPackagePage implements FinishablePage {
	/**
	 * Set when the last validation of the export settings reported a problem.
	 */
	private boolean hasValidationError = false;

	/**
	 * Creates a new package selection page.
	 */
	public PackageImportPage(ModelImporter modelImporter, String pageId) {
		super(modelImporter, pageId);
	}

	@Override
	public boolean isPageComplete() {
		// A validation error blocks completion only while neverVisible is set; otherwise
		// completion rests on the superclass check alone.
		if (!hasValidationError || !neverVisible) {
			if (super.isPageComplete()) {
				return true;
			}
		}

		return false;
	}

	@Override
	public void initialize() {
		refresh(false);
	}


	public void refresh(boolean force) {

		// Don't update fields if we are completed
		if (!force && isPageComplete()) {
			return;
		}

		// Event handling is switched off during the refresh and restored in the finally block,
		// even if validation throws.
		boolean isHandlingEvent = isHandlingEvent();
		setHandlingEvent(false);


		try {

			filterEPackagesTable(true);

			validate();

			// The container may have no current page yet, so buttons are updated only once one
			// exists.
			if (getContainer().getCurrentPage() != null) {
				getContainer().updateButtons();
			}

		} finally {
			setHandlingEvent(isHandlingEvent);
		}
	}

	@Override
	protected void validate() {
		// Clear the previous message first so the superclass check and the export warning are not
		// appended to a stale one.
		this.setMessage(null); // remove possible error from validation
		super.validate();
		Diagnostic diagnostic = runValidation();

		if (diagnostic != null) {
			String message = getMessage();
			// With an existing message "A" and children "x" and "y", this yields "A\nPlease review
			// changed export settings: x y".
			message = (message != null ? message + "\n" : ""); //$NON-NLS-1$ //$NON-NLS-2$
			message += "Please review changed export settings:"; //$NON-NLS-1$
			List<Diagnostic> details = diagnostic.getChildren();
			// if no detailed description available, use main message
			if (details.isEmpty()) {
				message += " " + diagnostic.getMessage(); //$NON-NLS-1$
			}
			for (Diagnostic d : details) {
				message += " " + d.getMessage(); //$NON-NLS-1$
			}
			// Raises the level to at least a warning but keeps a higher level already set by the
			// superclass.
			setMessage(message, Math.max(IMessageProvider.WARNING, getMessageType()));
		}
	}

	private void clearValidationMessage() {
		if (hasValidationError) {
			hasValidationError = false;
			if (getMessage() != null) {
				// Only warnings are cleared; any other message type is left in place.
				if (getMessageType() == IMessageProvider.WARNING) {
					setMessage(null);
				}
			}
		}
	}

	private Diagnostic runValidation() {
		List<EPackage> noChangePackages = getCheckedEPackages();
		List<GenPackage> initialGenPkgs = getCheckedReferencedGenPackages();
		Diagnostic diag = ((UmlGenModelImporter) getModelImporter()).checkExportChanges(noChangePackages, initialGenPkgs);
		// A diagnostic with OK severity still produces a message in validate() but does not count
		// as an error here.
		hasValidationError = (diag != null && diag.getSeverity() != Diagnostic.OK);
		return diag;
	}

	@Override
	public boolean performFinish() {
		// Update all properties before finishing.
		initialize();

		Package umlPackage = ((GenModelImportWizard) getWizard()).getUmlPackage();

		// Now copy the gen model import page's properties to the stereotype properties.
		if (umlPackage != null) {
			UmlGenModelExporter.configureGenModel(umlPackage, getModelImporter());
		}

		return isPageComplete();
	}

	@Override
	protected void pageDeactivated(int pageIndex) {
		super.pageDeactivated(pageIndex);

		clearValidationMessage();
	}

	@Override
	protected void pageActivated(boolean visible, int pageIndex) {
		if (visible) {
			// This page may be visited before all properties are synced. 
			// Update all field on page activation. 
			initialize();
		}

		super.pageActivated(visible, pageIndex);

		if (visible) {
			if (getContainer().getCurrentPage() != null) {
				getContainer().updateButtons();
			}
		}
	}

	@Override
	protected void filterEPackagesTable(boolean checkSelection) {
		if (referencedGenModelsCheckboxTreeViewer != null && checkSelection) {
			// Clears the referenced gen models viewer if there are no referenced or external gen models.
			Collection<?> result = getModelConverter().getReferencedGenPackages();
			// The viewer is reset only when there are neither referenced nor external gen models.
			if (result.isEmpty() && getModelConverter().getExternalGenModels().isEmpty()) {
				referencedGenModelsCheckboxTreeViewer.setSelection(null, false);
				referencedGenModelsCheckboxTreeViewer.setInput(new ItemProvider());
				referencedGenModelsCheckboxTreeViewer.setCheckedElements(new Object[] {  });
			}
		}

		super.filterEPackagesTable(checkSelection);
	}
}
