/*
 * Opens the English feedback page with the system's default program for that address, after
 * passing it through HttpClientUtils.appendOriginToString; any exception is logged rather than
 * shown to the user.
 */
package com.velmetia.umllab.feedback;

import com.velmetia.umllab.ui.actions.AbstractActionDelegate;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.emf.util.HttpClientUtils;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.program.Program;

public class OpenFeedbackFormAction extends AbstractActionDelegate {

	private static final String FEEDBACK_URL_EN = "https://www.modeling-tool.example/en/uml-lab/feedback/";
	
	@Override
	public void run(IAction action) {
		try {
			Program.launch(HttpClientUtils.appendOriginToString(FEEDBACK_URL_EN));
		} catch (Exception e) {
			UmlLabLogger.getInstance().log("Failed to open UML Lab feedback form in external browser.", e);
		}
	}

	/**
	 * The selection plays no part in what run does.
	 */
	@Override
	public void selectionChanged(final IAction action, final ISelection selection) {
		// nothing to do
	}

}
