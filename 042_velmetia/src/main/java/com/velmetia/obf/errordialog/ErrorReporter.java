/*
 * Shows error dialogs for failures and turns model objects into readable labels for the message
 * text. report does nothing outside interactive sessions; otherwise it posts a dialog to a shell
 * asynchronously and formats the message inside that runnable. format maps each argument to a
 * label through an adapter chain, then applies String.format, falling back to the raw text if
 * formatting fails. reportOperationError titles the dialog with the label of the operation
 * currently being executed.
 */
package com.velmetia.obf.errordialog;

import com.velmetia.obf.util.AdapterUtil;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.logging.StatusLog;
import com.velmetia.logging.LogMessage.Severity;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.obf.workbench.ShellRunnable;
import com.velmetia.obf.workbench.UmlLabPlugin;

import org.eclipse.emf.edit.provider.IItemLabelProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.ui.model.IWorkbenchAdapter;

public class ErrorReporter implements UmlLabLogger.MessageHandler {

	private static ErrorReporter instance;

	/**
	 * The constructor itself stores this in instance, so the discarded new expression still fills
	 * the field; any later explicit construction replaces the shared instance.
	 */
	public static ErrorReporter getInstance() {
		if (instance == null) {
			new ErrorReporter();
		}
		return instance;
	}

	public ErrorReporter() {
		instance = this;
	}

	public void reportOperationError(String message, Object... objects) {
		String opLabel = "unnamed operation";
		UmlCommand<?> op = OperationExecutor.getInstance().currentOperation();
		if (op != null) {
			opLabel = op.getLabel();
		}
		report(message, "Error while performing '" + opLabel + "'", objects);
	}

	public void report(String text, String title, Object... objects) {
		if (UmlLabPlugin.isInteractive()) {
			final String fText = text;
			final String fTitle = title;
			final Object[] fObjects = objects;
			// Asynchronous, so report returns before the dialog is shown or dismissed.
			UmlLabPlugin.asyncRunWithShell(new ShellRunnable() {
				@Override
				public void run() {
					MessageDialog.openError(getShell(), fTitle, format(fText, fObjects));
				}
			});
		}
	}

	public String format(String text, Object... objects) {
		if (objects == null || objects.length == 0) {
			return text;
		} else {
			String[] labels = new String[objects.length];
			for (int i = 0; i < objects.length; i++) {
				Object object = objects[i];
				labels[i] = labelOf(object);
			}
			try {
				// The cast spreads the labels as separate arguments. Example: "Cannot delete %s"
				// with one object labelled Foo gives "Cannot delete Foo"; a null object has a null
				// label and prints as "null".
				return String.format(text, (Object[]) labels);
			} catch (Exception e) {
				// A mismatched pattern, such as %d against a String label, throws here; the text
				// is logged and returned unformatted.
				StatusLog.getInstance().logWithException(Severity.ERROR, text, e);
				return text;
			}
		}
	}

	/**
	 * The EMF item label provider wins over the JFace label provider, which wins over the
	 * workbench adapter; the last resort is a String adapter defaulting to toString.
	 */
	private static String labelOf(Object obj) {
		if (obj == null)
			return null;

		IItemLabelProvider itemLabelProvider = AdapterUtil.getAdapter(obj, IItemLabelProvider.class);
		if (itemLabelProvider != null) {
			return itemLabelProvider.getText(obj);
		}

		ILabelProvider labelProvider = AdapterUtil.getAdapter(obj, ILabelProvider.class);
		if (labelProvider != null) {
			return labelProvider.getText(obj);
		}

		IWorkbenchAdapter workbenchAdapter = AdapterUtil.getAdapter(obj, IWorkbenchAdapter.class);
		if (workbenchAdapter != null) {
			return workbenchAdapter.getLabel(obj);
		}
		return AdapterUtil.getAdapter(obj, String.class, obj.toString());
	}
}
