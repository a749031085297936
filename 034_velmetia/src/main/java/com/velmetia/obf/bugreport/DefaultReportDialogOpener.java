package com.velmetia.obf.bugreport;

import com.velmetia.bugreport.WizardReportDialogOpener;
import com.velmetia.feedback.BugReport;
import com.velmetia.feedback.ReportDialogOpener;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.uml.messages.UmlLabPlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Shell;

/**
 * Opens the report dialog of the connector contributed to the extension point
 * com.velmetia.umllab.reportingConnector (an element with a "class" attribute naming a
 * ReportDialogOpener), or, when none is contributed, the report wizard that sends to the
 * marketplace.
 */
public class DefaultReportDialogOpener implements ReportDialogOpener {

	@Override
	public void open(BugReport report, Shell shell) {
		findContributedOpener().open(report, shell);
	}

	private ReportDialogOpener findContributedOpener() {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		if (registry != null) {
			for (IConfigurationElement element : registry.getConfigurationElementsFor(UmlLabPlugin.REPORTING_CONNECTOR_ID)) {
				try {
					Object opener = element.createExecutableExtension("class");
					if (opener instanceof ReportDialogOpener) {
						return (ReportDialogOpener) opener;
					}
				} catch (CoreException e) {
					ErrorReporter.getInstance().log(e.getStatus());
				}
			}
		}
		return new WizardReportDialogOpener();
	}
}
