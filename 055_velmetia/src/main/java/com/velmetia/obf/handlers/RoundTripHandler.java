/*
 * Runs the round-trip command. It first checks the round-trip feature licence and tries a trial
 * activation when the licence is missing. Only after that passes does it build a new-diagram
 * wizard seeded with the current selection and open it later on the display thread. When the
 * licence still fails, the licence information is shown instead. When the wizard's page flow
 * supports it, it gets a selection provider that builds the resource list from the selection.
 */
package com.velmetia.obf.handlers;

import com.velmetia.obf.resource.FileModel;
import com.velmetia.obf.app.AppContext;
import com.velmetia.obf.exception.LicenseException;
import com.velmetia.obf.licensing.LicenseChecker;
import com.velmetia.obf.errors.ErrorCode;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.files.SourceFiles;
import com.velmetia.obf.wizard.NewDiagramWizard;
import com.velmetia.obf.wizard.WizardFactory;
import com.velmetia.umllab.ui.UmlLabPlugin;
import com.velmetia.obf.wizard.ReverseWizardSupport;
import com.velmetia.diagram.wizard.ReverseEngineerPage;

import de.ixveza.platform.marketplace.licensing.client.LicenseResponse;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

public class RoundTripHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		if (checkLicense(true)) {
			openWizard(event);
		} else {
			LicenseChecker licensing = AppContext.getInstance().getLicenseChecker();
			if (licensing != null) {
				licensing.showLicenseInfo();
			}
		}
		return null;
	}

	/**
	 * Returns true when checkFeature passes without throwing. On a LicenseException with
	 * activateTrial set, it starts a trial, waits at most 30 seconds, logs any failure or timeout,
	 * and then asks for the validity again. Only LICENSED counts, so a trial error never escapes
	 * and just leads to false when the recheck fails.
	 */
	private boolean checkLicense(boolean activateTrial) {
		LicenseChecker licensing = AppContext.getInstance().getLicenseChecker();
		try {
			licensing.checkFeature("de.ixveza.feature.roundtrip");
			return true;
		} catch (LicenseException licenseEx) {
			if (activateTrial) {
				try {
					licensing.getTrial().activate().get(30, TimeUnit.SECONDS);
				} catch (Exception ex) {
					ErrorReporter.getDefault().log(ErrorCode.ErrorCategory.ERROR, "Error during trial activation", ex);
				}
				
				LicenseResponse.Validity license2 = licensing.getValidity("de.ixveza.feature.roundtrip", true);
				if (license2 == LicenseResponse.Validity.LICENSED) return true;
			}
			return false;
		}
	}

	private void openWizard(ExecutionEvent event) {
		ISelection sel = HandlerUtil.getCurrentSelection(event);
		// Anything other than a structured selection ends here without opening a wizard.
		if (!(sel instanceof IStructuredSelection)) return;
		final IStructuredSelection selection = (IStructuredSelection)sel;
		
		final NewDiagramWizard reverseContext = new NewDiagramWizard();
		WizardFactory.WizardHandler pageFactory = reverseContext.getRegistry();
		if (pageFactory instanceof ReverseWizardSupport.PageFlow) {
			((ReverseWizardSupport.PageFlow)pageFactory).setOverriddenStyle(new ReverseEngineerPage.SelectionProvider() {
				// Builds the file list from the captured selection each time it is called; no
				// background resources are offered.
				@Override
				public List<FileModel> getImmediateResources() {
					return SourceFiles.fromSelection(selection.iterator());
				}
				@Override
				public List<FileModel> getBackgroundResources() {
					return Collections.emptyList();
				}
			});
		}
		
		reverseContext.init(com.velmetia.obf.workbench.UmlLabPlugin.getInstance().getWorkbench(), selection);

		final Shell shell = UmlLabPlugin.findActiveShell();
		// The dialog is created and opened later on the display's thread, after execute has
		// returned.
		shell.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				WizardDialog dlg = new WizardDialog(shell, reverseContext);
				dlg.create();
				
				// increase wizard size
				Point size = dlg.getShell().getSize();
				// Keeps any larger size but enforces at least 400 by 600 pixels, e.g. a 350x700
				// shell becomes 400x700.
				dlg.getShell().setSize(Math.max(400, size.x), Math.max(600, size.y));
	
				dlg.setBlockOnOpen(true);
				dlg.open();
			}
		});
	}

}
