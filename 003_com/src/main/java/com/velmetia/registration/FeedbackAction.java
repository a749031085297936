/*
 * Menu action that opens the feedback web page: run passes LINK through
 * HttpClientUtils.appendOriginToString and hands the result to SWT's Program.launch, which opens
 * it with the platform's associated program.
 */
package com.velmetia.registration;

import com.velmetia.umllab.ui.actions.AbstractActionDelegate;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.emf.util.HttpClientUtils;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.program.Program;

public class FeedbackAction extends AbstractActionDelegate {
	private static final String LINK = "http://www.product.example/en/product/feedback/"; //$NON-NLS-1$

	@Override
	public void run(IAction action) {
		try {
			Program.launch(HttpClientUtils.appendOriginToString(LINK));
		} catch (Exception e) {
			UmlLabLogger.getInstance()
					.log("Failed to open UML Lab feedback form in external browser.",e);
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		// unused
	}

}
