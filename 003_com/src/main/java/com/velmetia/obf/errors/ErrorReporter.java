/*
 * Shows error dialogs for failed operations and turns message templates that have model objects as
 * arguments into readable text. reportOperationError builds a title from the command that is
 * running and passes it to report. report queues a dialog only when the plugin is interactive, and
 * the dialog text comes from format. format swaps each argument for a label before calling
 * String.format. The reporter lives in one static field, and every constructor call overwrites it.
 */
package com.velmetia.obf.errors;

import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.logging.StatusMessage;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.logging.StatusLog;
import com.velmetia.umllab.ui.ShellRunnable;
import com.velmetia.umllab.ui.UmlLabPlugin;
import com.velmetia.obf.util.AdapterUtil;

import org.eclipse.emf.edit.provider.IItemLabelProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.ui.model.IWorkbenchAdapter;

public class ErrorReporter implements UmlLabLogger.MessageHandler {

	/**
	 * Set by the constructor, not by getInstance, so the most recently built ErrorReporter is the
	 * one returned.
	 */
	private static ErrorReporter instance;

	public static ErrorReporter getInstance() {
		if (instance == null) {
			// The constructor stores itself in instance, so nothing needs to be assigned here.
			new ErrorReporter();
		}
		return instance;
	}

	public ErrorReporter() {
		instance = this;
	}

	public void reportOperationError(String message, Object... args) {
		UmlCommand command = OperationExecutor.getInstance().currentOperation();
		// With no current command the title reads "Error while performing 'unnamed operation'".
		String label = command == null ? "unnamed operation" : command
				.getLabel();
		report(message, "Error while performing '" + label + "'", args);
	}

	public void report(final String message, final String title,
			final Object... args) {
		// When not interactive, the message is dropped, with no dialog and no log entry.
		if (UmlLabPlugin.isInteractive()) {
			// runAsync queues the dialog, so report returns before the user has seen it; the
			// ShellRunnable supplies the parent shell.
			UmlLabPlugin
					.runAsync(new ShellRunnable() {
						@Override
						public void run() {
							MessageDialog.openError(getShell(), title,
									format(
											message, args));
						}
					});
		}
	}

	@Override
	public String format(String message, Object... args) {
		// A null or empty argument array returns the template untouched, so a literal % in it is
		// never parsed.
		if (args == null || args.length == 0) {
			return message;
		}
		String[] labels = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			labels[i] = getLabel(args[i]);
		}
		try {
			// labels is a String[] passed as the varargs array, so each label fills one specifier;
			// "Cannot delete %s" with a package labelled Orders gives "Cannot delete Orders".
			message = String.format(message, labels);
		} catch (Exception e) {
			// If the template does not fit the labels, the failure is logged and the unformatted
			// template is returned.
			StatusLog.getInstance().logMessageArgs(
					StatusMessage.EXCEPTION_FORMATTING_STRING,
					new Object[] { message, e });
		}
		return message;
	}

	private static String getLabel(Object object) {
		// A null argument yields a null label, which String.format prints as "null".
		if (object == null) {
			return null;
		}
		// Label sources are tried in this order: EMF item label provider, JFace label provider,
		// workbench adapter. The first adapter found decides the label, even if its text is null.
		IItemLabelProvider itemLabelProvider = AdapterUtil
				.getAdapter(object,
						IItemLabelProvider.class);
		if (itemLabelProvider != null) {
			return itemLabelProvider.getText(object);
		}
		ILabelProvider labelProvider = AdapterUtil
				.getAdapter(object,
						ILabelProvider.class);
		if (labelProvider != null) {
			return labelProvider.getText(object);
		}
		IWorkbenchAdapter workbenchAdapter = AdapterUtil
				.getAdapter(object,
						IWorkbenchAdapter.class);
		if (workbenchAdapter != null) {
			return workbenchAdapter.getLabel(object);
		}
		// As a last resort, AdapterUtil.adapt is asked for a String and is handed the object's
		// toString() result.
		String stringLabel = AdapterUtil
				.adapt(object, String.class,
						object.toString());

		return stringLabel;
	}

}
