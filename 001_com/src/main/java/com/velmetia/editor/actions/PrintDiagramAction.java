/*
 * Prints the active part's graphical viewer in two dialog steps: the print options dialog supplies
 * margins and print mode, then SWT's printer dialog picks the printer.
 */
package com.velmetia.editor.actions;

import com.velmetia.diagrams.filter.PrintOptionsDialog;

import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.print.PrintGraphicalViewerOperation;
import org.eclipse.gef.ui.actions.PrintAction;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.printing.PrintDialog;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Prints the graphical viewer of the workbench part after asking for the
 * print options.
 */
public class PrintDiagramAction extends PrintAction {

	public PrintDiagramAction(IWorkbenchPart part) {
		super(part);
	}

	public void run() {
		GraphicalViewer viewer = getWorkbenchPart()
				.getAdapter(GraphicalViewer.class);
		PrintOptionsDialog printOptionsDialog = new PrintOptionsDialog(
				getWorkbenchPart().getSite().getShell());
		// Cancelling the options dialog ends the action before any printer is chosen.
		if (printOptionsDialog.open() != Window.OK)
			return;

		PrinterData data = new PrintDialog(viewer.getControl().getShell(),
				SWT.NULL).open();
		// PrintDialog.open returns null when the user cancels, and in that case nothing is
		// printed.
		if (data != null) {
			PrintGraphicalViewerOperation op = new PrintGraphicalViewerOperation(
					new Printer(data), viewer);
			op.setPrintMargin(printOptionsDialog.getInsets());
			op.setPrintMode(printOptionsDialog.getPrintMode());
			// The part's title becomes the name of the print job.
			op.run(getWorkbenchPart().getTitle());
		}
	}
}
