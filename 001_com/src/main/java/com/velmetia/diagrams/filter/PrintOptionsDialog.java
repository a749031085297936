/*
 * Dialog that asks for a print mode and four page margins before a diagram is printed.
 * createDialogArea builds radio buttons for the mode and one spinner per margin. Each spinner's
 * listener checks its text, stores the margin in centimetres in marginValues under the SWT side
 * constant, and keeps the OK button, labelled Next, disabled while any margin is invalid.
 * okPressed then turns the radio choice into a PrintFigureOperation mode and the centimetre values
 * into Insets in points, which callers read through getPrintMode and getInsets.
 */
package com.velmetia.diagrams.filter;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.PrintFigureOperation;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

public class PrintOptionsDialog extends TitleAreaDialog
{
	private Button tileButton, fitPageButton, fitWidthButton, fitHeightButton;
	/**
	 * Stays -1 until okPressed picks a mode from the radio buttons.
	 */
	private int printMode = -1;
	/**
	 * Null until okPressed computes it.
	 */
	private Insets margins;
	/**
	 * Last valid value of each margin in centimetres, keyed by SWT.TOP, SWT.BOTTOM, SWT.LEFT or
	 * SWT.RIGHT.
	 */
	private Map<Integer, Float> marginValues = new LinkedHashMap<Integer, Float>();
	/**
	 * Keys of the margin spinners whose current text is invalid.
	 */
	private Set<Integer> invalidMargins = new HashSet<Integer>();

	public PrintOptionsDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected Control createDialogArea(Composite cmp) {
		Composite composite = new Composite(cmp, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 10;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Group pageOptionsGroup = new Group(composite, SWT.NONE);
		pageOptionsGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		RowLayout rowLayout = new RowLayout(SWT.VERTICAL);
		rowLayout.marginWidth = 10;
		rowLayout.marginHeight = 10;
		pageOptionsGroup.setLayout(rowLayout);
		pageOptionsGroup.setText("Page options");

		tileButton = new Button(pageOptionsGroup, SWT.RADIO);
		tileButton.setText("Tile");

		fitPageButton = new Button(pageOptionsGroup, SWT.RADIO);
		fitPageButton.setText("Fit page");

		fitWidthButton = new Button(pageOptionsGroup, SWT.RADIO);
		fitWidthButton.setText("Fit width");

		fitHeightButton = new Button(pageOptionsGroup, SWT.RADIO);
		fitHeightButton.setText("Fit height");

		Group marginGroup = new Group(composite, SWT.NONE);
		marginGroup.setText("Margins");
		GridLayout layout2 = new GridLayout(2, true);
		layout2.marginWidth = 10;
		layout2.marginHeight = 10;
		marginGroup.setLayout(layout2);
		marginGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));

		Spinner marginTop = createMarginSpinner(marginGroup, SWT.TOP, "Top");
		// Spinner units are hundredths of a centimetre, so 250 shows as 2.50 cm and 200 shows as
		// 2.00 cm.
		marginTop.setSelection(250);

		Spinner marginBottom = createMarginSpinner(marginGroup, SWT.BOTTOM, "Bottom");
		marginBottom.setSelection(200);

		Spinner marginLeft = createMarginSpinner(marginGroup, SWT.LEFT, "Left");
		marginLeft.setSelection(250);

		Spinner marginRight = createMarginSpinner(marginGroup, SWT.RIGHT, "Right");
		marginRight.setSelection(250);

		// Fit page is the mode selected when the dialog opens.
		fitPageButton.setSelection(true);

		return composite;
	}

	private Spinner createMarginSpinner(Composite composite, final int key, String label) {
		Composite cmp = new Composite(composite, SWT.NONE);
		cmp.setLayout(new RowLayout());

		Label topLabel = new Label(cmp, SWT.NONE);
		topLabel.setText(label + ":");
		topLabel.setLayoutData(new RowData(40, SWT.DEFAULT));

		final Spinner spinner = new Spinner(cmp, SWT.BORDER);
		// With two digits, the range 50 to 15000 means 0.50 to 150.00 cm, and each step of 10 adds
		// 0.10 cm.
		spinner.setMinimum(50);
		spinner.setMaximum(15000);
		spinner.setIncrement(10);
		spinner.setDigits(2);
		spinner.setLayoutData(new RowData(50, SWT.DEFAULT));
		spinner.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				boolean hasError = false;
				String text = spinner.getText();
				float fNumber = 0;
				// Empty or blank text is not marked as an error and leaves fNumber at 0, so the
				// stored margin becomes 0.
				if(text != null && text.trim().length() > 0) {
					// Commas are accepted as decimal separators. The text is scaled back to
					// spinner units so it can be checked against the raw minimum and maximum; for
					// example, "2,5" becomes 2.5, then 250, which is in range.
					text = text.replace(',', '.');
					try {
						float number = Float.parseFloat(text) * 100;
						fNumber = number;
						if(number < spinner.getMinimum() || number > spinner.getMaximum()) {
							hasError = true;
						}
					} catch (NumberFormatException ex) {
						hasError = true;
					}
				}
				
				// getButton returns null while the button bar does not exist yet, hence the null
				// checks.
				Button okButton = getButton(IDialogConstants.OK_ID);
				if(hasError) {
					invalidMargins.add(key);
					spinner.setBackground(ColorConstants.red);
					if(okButton != null) {
						okButton.setEnabled(false);
					}
				} else {
					marginValues.put(key, (fNumber / 100));
					invalidMargins.remove(key);
					spinner.setBackground(null);
					if(okButton != null) {
						// OK is enabled again only when no other spinner still holds invalid text.
						okButton.setEnabled(invalidMargins.isEmpty());
					}
				}
				
			}
		});

		Label mmLabel = new Label(cmp, SWT.NONE);
		mmLabel.setText("cm");

		return spinner;
	}

	@Override
	protected Control createContents(Composite parent) {
		Control contents = super.createContents(parent);
		// Title and message are set after super.createContents, once the title area has been
		// created.
		setMessage("Choose print settings");
		setTitle("Print diagram");
		return contents;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
		// The OK button is labelled Next, but it is still the OK_ID button that okPressed and the
		// validation listener use.
		createButton(parent, IDialogConstants.OK_ID, "Next", true);
	}

	@Override
	protected void okPressed() {
		// Both values are read from the widgets here, before super.okPressed closes the dialog and
		// disposes them.
		updatePrintMode();
		computeMargins();
		super.okPressed();
	}

	private void computeMargins() {
		// Draw2d Insets take their values in the order top, left, bottom, right.
		margins = new Insets(
				toPoints(marginValues.get(SWT.TOP)), 
				toPoints(marginValues.get(SWT.LEFT)), 
				toPoints(marginValues.get(SWT.BOTTOM)), 
				toPoints(marginValues.get(SWT.RIGHT)));
	}

	/**
	 * Converts the specified margin value to points (value / 2.54 * 72)
	 * @param value margin value as entered in the dialog
	 * @return value in points
	 */
	private int toPoints(Float value) {
		// Example: 2.5 cm gives 2.5 / 2.54 * 72 = 70.87, which rounds to 71 points.
		return Math.round((value / 2.54f) * 72);
	}

	public Insets getInsets() {
		return margins;
	}

	public int getPrintMode() {
		return printMode;
	}

	private void updatePrintMode() {
		// The buttons are checked in the order tile, fit height, fit page, fit width; if none is
		// selected, printMode keeps its previous value.
		if(tileButton.getSelection()) {
			printMode = PrintFigureOperation.TILE;
		} else if(fitHeightButton.getSelection()) {
			printMode = PrintFigureOperation.FIT_HEIGHT;
		} else if(fitPageButton.getSelection()) {
			printMode = PrintFigureOperation.FIT_PAGE;
		} else if(fitWidthButton.getSelection()) {
			printMode = PrintFigureOperation.FIT_WIDTH;
		}
	}

}
