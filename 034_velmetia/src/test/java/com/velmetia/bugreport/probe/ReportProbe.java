package com.velmetia.bugreport.probe;

import com.velmetia.feedback.BugReport;
import com.velmetia.obf.bugreport.DefaultReportDialogOpener;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Installed into the running desktop program by ReportBugWizardIT, it does what a user does who
 * reports an Error Log entry: it closes the dialog that an unlicensed start opens, opens the report
 * for an error status as the Error Log's action does, fills in summary, e-mail and description,
 * goes through the pages and finishes. Then it opens Help > Report Bug..., fills that in and
 * finishes on its first page, and opens Help > Feedback.... It writes what it did, then "done", to the file that the setting
 * report.probe.out names.
 */
public class ReportProbe implements BundleActivator {

	private final List<String> lines = new ArrayList<>();

	@Override
	public void start(BundleContext context) {
		Display display = PlatformUI.getWorkbench().getDisplay();
		display.asyncExec(() -> step(this::open));
	}

	@Override
	public void stop(BundleContext context) {
	}

	private void open() throws Exception {
		Display display = PlatformUI.getWorkbench().getDisplay();
		Shell window = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
		for (Shell shell : display.getShells())
			if (shell != window && shell.isVisible())
				shell.close();
		// the dialog is modal: it is filled in from the event loop that it runs
		display.timerExec(2000, () -> step(() -> fillIn("Diagram is not saved", "user@example.org",
				"Saving the class diagram fails.", "Next >", "Next >", "Finish")));
		IStatus status = new Status(IStatus.ERROR, "com.velmetia.umllab", "Could not save the diagram",
				new IllegalStateException("diagram lost"));
		new DefaultReportDialogOpener().open(new BugReport(status), window);
		lines.add("closed");
		display.timerExec(2000, () -> step(() -> fillIn("Model is not loaded", "help@example.org", "Loading fails.", "Finish")));
		helpMenuItem(window, "Report Bug...").notifyListeners(SWT.Selection, new Event());
		lines.add("closed");
		helpMenuItem(window, "Feedback...").notifyListeners(SWT.Selection, new Event());
		finish();
	}

	private static MenuItem helpMenuItem(Shell window, String label) {
		for (MenuItem menu : window.getMenuBar().getItems())
			if (menu.getText().replace("&", "").equals("Help")) {
				// the menu is filled when it is shown
				menu.getMenu().notifyListeners(SWT.Show, new Event());
				for (MenuItem item : menu.getMenu().getItems())
					if (item.getText().replace("&", "").startsWith(label))
						return item;
			}
		throw new IllegalStateException("no menu item " + label);
	}

	private void fillIn(String summary, String email, String description, String... buttons) throws Exception {
		Shell dialog = PlatformUI.getWorkbench().getDisplay().getActiveShell();
		List<Text> texts = new ArrayList<>();
		collect(dialog, Text.class, texts);
		// the dialog's message line is a read-only text too
		texts.removeIf(t -> (t.getStyle() & SWT.READ_ONLY) != 0);
		texts.get(0).setText(summary);
		texts.get(1).setText(email);
		texts.get(2).setText(description);
		for (String button : buttons)
			press(dialog, button);
		lines.add("finished");
	}

	private static <T extends Control> void collect(Control control, Class<T> type, List<T> found) {
		if (type.isInstance(control))
			found.add(type.cast(control));
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				collect(child, type, found);
	}

	private static void press(Shell dialog, String label) {
		List<Button> buttons = new ArrayList<>();
		collect(dialog, Button.class, buttons);
		for (Button button : buttons)
			if (button.getText().replace("&", "").equals(label)) {
				button.notifyListeners(SWT.Selection, new Event());
				return;
			}
		throw new IllegalStateException("no button " + label);
	}

	interface Step {
		void run() throws Exception;
	}

	private void step(Step step) {
		try {
			step.run();
		} catch (Throwable t) {
			lines.add("failed: " + t);
			for (StackTraceElement e : t.getStackTrace())
				lines.add("  at " + e);
			finish();
		}
	}

	private void finish() {
		lines.add("done");
		try {
			Files.write(Paths.get(System.getProperty("report.probe.out")), lines);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
