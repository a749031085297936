package com.velmetia.obf.licensing.probe;

import com.velmetia.licensing.LicenseManager;
import com.velmetia.licensing.dialogs.NeedLicenseDialog;
import com.velmetia.uml.messages.UmlLabPlugin;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Installed into the running desktop program by LicenseKeyIT, it does what a user without a licence
 * does: it goes back from the dialog that the unlicensed start opens to the Model Explorer, whose
 * licence notice's configure button opens that dialog again, follows its "preferences" link to the
 * licence key page, enters a key that is no Base64 and activates it, then a key, then the address
 * of a licence server (the setting license.probe.server), and reads what the page tells after each.
 * Then it starts a trial on the licence type page (Window > Preferences > UML Lab > License >
 * License Type): it reads what the key's panel tells, chooses the trial and presses "Apply", and reads what the page tells, then
 * fills in and sends the form of the registration dialog that the trial panel opens. It
 * writes what it saw, then "done", to the file that the setting license.probe.out names.
 */
public class LicenseKeyProbe implements BundleActivator {

	private final List<String> lines = new ArrayList<>();
	private int waited;

	@Override
	public void start(BundleContext context) {
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> step(this::open));
	}

	@Override
	public void stop(BundleContext context) {
	}

	private void open() throws Exception {
		Display display = PlatformUI.getWorkbench().getDisplay();
		Shell dialog = licenceDialog(display);
		if (dialog == null) {
			if (waited++ < 60) {
				display.timerExec(500, () -> step(this::open));
				return;
			}
			throw new IllegalStateException("no licence dialog");
		}
		lines.add("licence dialog");
		find(collect(dialog, Button.class), "Back to Eclipse").notifyListeners(SWT.Selection, new Event());
		// the dialog's event loop ends once this returns
		display.timerExec(1000, () -> step(this::configure));
	}

	/** The Model Explorer, unlicensed, is covered by the licence notice: its text and its configure button. */
	private void configure() throws Exception {
		Display display = PlatformUI.getWorkbench().getDisplay();
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("com.velmetia.umllab.views.treeview");
		Button configure = null;
		for (Button button : collect(display.getActiveShell(), Button.class))
			if (button.isVisible() && button.getText().equals("Configure License"))
				configure = button;
		StringBuilder notice = new StringBuilder();
		for (Label label : collect(configure.getParent(), Label.class))
			notice.append(label.getText()).append(label.getImage() != null ? "[image]" : "");
		lines.add("licence notice: " + notice + " [" + configure.getText() + "]");
		display.timerExec(3000, () -> step(this::preferences));
		configure.notifyListeners(SWT.Selection, new Event());
		lines.add("licence dialog closed: " + (licenceDialog(display) == null));
		startTrial();
		finish();
	}

	/** The no-licence dialog that the licence notice opened: its "preferences" link. */
	private void preferences() throws Exception {
		Display display = PlatformUI.getWorkbench().getDisplay();
		Shell dialog = licenceDialog(display);
		lines.add("licence dialog");
		// the preference dialog is modal: it is worked from the event loop that it runs
		display.timerExec(3000, () -> step(() -> activate("GRPA-7Q2Z-KOALA-0042", "no base64")));
		for (Link link : collect(dialog, Link.class))
			if (link.getText().contains("<a>preferences</a>")) {
				Event event = new Event();
				event.text = "preferences";
				link.notifyListeners(SWT.Selection, event);
				break;
			}
	}

	private static Shell licenceDialog(Display display) {
		for (Shell shell : display.getShells())
			if (shell.getData() instanceof NeedLicenseDialog && shell.isVisible())
				return shell;
		return null;
	}

	private void activate(String key, String what) {
		Shell page = PlatformUI.getWorkbench().getDisplay().getActiveShell();
		Button activate = find(collect(page, Button.class), "Activate");
		Text text = collect(activate.getParent(), Text.class).get(0);
		text.setText(key);
		activate.notifyListeners(SWT.Selection, new Event());
		waited = 0;
		PlatformUI.getWorkbench().getDisplay().timerExec(200, () -> step(() -> read(page, activate.getParent(), what)));
	}

	/** What the page tells once the refresh has ended (the message shows for some seconds). */
	private void read(Shell page, Composite area, String what) {
		Set<String> told = new LinkedHashSet<>();
		for (Label label : collect(area, Label.class))
			if (!label.getText().isEmpty() && !label.getText().endsWith(":") && !label.getText().startsWith("Refreshing"))
				told.add(label.getText());
		if (told.isEmpty() && waited++ < 100) {
			PlatformUI.getWorkbench().getDisplay().timerExec(100, () -> step(() -> read(page, area, what)));
			return;
		}
		lines.add(what + ": " + String.join(" ", told));
		if (what.equals("no base64"))
			activate("ABCD-EFGH-IJKL-MNOP", "key");
		else if (what.equals("key"))
			activate(System.getProperty("license.probe.server"), "server");
		else
			find(collect(page, Button.class), "Cancel").notifyListeners(SWT.Selection, new Event());
	}

	private void startTrial() {
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null, "com.velmetia.umllab.licensing.PreferencePage", null, null);
		// the preference dialog is modal: it is worked from the event loop that it runs
		PlatformUI.getWorkbench().getDisplay().timerExec(3000, () -> step(() -> trial(dialog)));
		dialog.open();
		LicenseManager manager = UmlLabPlugin.getInstance().getSharedState();
		lines.add("licensed: " + (manager.getLicense() != null));
	}

	private void trial(PreferenceDialog dialog) {
		DialogPage page = (DialogPage) dialog.getSelectedPage();
		List<Button> buttons = collect(dialog.getShell(), Button.class);
		// the key's panel tells what licence is active
		find(buttons, "Personal LicenseProvider").notifyListeners(SWT.Selection, new Event());
		for (Link link : collect(dialog.getShell(), Link.class))
			if (link.getVisible() && link.getText().contains("license"))
				lines.add("licence type: " + link.getText());
		Button trial = find(buttons, "Trial LicenseProvider");
		for (Button button : buttons)
			if ((button.getStyle() & SWT.RADIO) != 0)
				button.setSelection(button == trial);
		trial.notifyListeners(SWT.Selection, new Event());
		find(buttons, "Apply").notifyListeners(SWT.Selection, new Event());
		lines.add("trial: " + (page.getMessageType() == IMessageProvider.ERROR ? page.getMessage() : "licensed"));
		// behind the refusal, the trial panel's "Continue trial" (shown for an expired trial) opens
		// the registration dialog, whose form is filled in and sent
		PlatformUI.getWorkbench().getDisplay().timerExec(3000, () -> step(this::register));
		find(collect(dialog.getShell(), Button.class), "Continue trial").notifyListeners(SWT.Selection, new Event());
		dialog.close();
	}

	private void register() {
		Shell shell = PlatformUI.getWorkbench().getDisplay().getActiveShell();
		lines.add("registration dialog: " + shell.getText());
		field(shell, "First name").setText("Ada");
		field(shell, "Last name").setText("Lovelace");
		field(shell, "E-mail").setText("ada@example.org");
		field(shell, "Forum user name").setText("ada.lovelace");
		field(shell, "Password").setText("engine");
		for (Button button : collect(shell, Button.class))
			if ((button.getStyle() & SWT.CHECK) != 0 && collect(button.getParent(), Link.class).stream().anyMatch(l -> l.getText().contains("terms")))
				button.setSelection(true);
		// the answer to the sent form is a message dialog
		PlatformUI.getWorkbench().getDisplay().timerExec(3000, () -> step(() -> {
			Shell answer = PlatformUI.getWorkbench().getDisplay().getActiveShell();
			lines.add("registration: " + answer.getText());
			find(collect(answer, Button.class), "OK").notifyListeners(SWT.Selection, new Event());
		}));
		find(collect(shell, Button.class), "Register Now").notifyListeners(SWT.Selection, new Event());
		lines.add("registration dialog closed: " + shell.isDisposed());
	}

	/** The text field after the label that begins with the given text (or the first one in the control after it). */
	private static Text field(Shell shell, String label) {
		for (Label l : collect(shell, Label.class))
			if (l.getText().startsWith(label)) {
				Control[] siblings = l.getParent().getChildren();
				for (int i = java.util.Arrays.asList(siblings).indexOf(l) + 1; i < siblings.length; i++)
					if (!collect(siblings[i], Text.class).isEmpty())
						return collect(siblings[i], Text.class).get(0);
			}
		throw new IllegalStateException("no field " + label);
	}

	private static Button find(List<Button> buttons, String label) {
		for (Button button : buttons)
			if (button.getText().replace("&", "").equals(label))
				return button;
		throw new IllegalStateException("no button " + label);
	}

	private static <T extends Control> List<T> collect(Control control, Class<T> type) {
		List<T> found = new ArrayList<>();
		collect(control, type, found);
		return found;
	}

	private static <T extends Control> void collect(Control control, Class<T> type, List<T> found) {
		if (type.isInstance(control))
			found.add(type.cast(control));
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				collect(child, type, found);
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
			Files.write(Paths.get(System.getProperty("license.probe.out")), lines);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
