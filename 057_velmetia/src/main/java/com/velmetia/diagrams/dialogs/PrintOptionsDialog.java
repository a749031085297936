/*
 * Shows a print setup dialog that collects a page-fitting choice and four margins in centimetres,
 * and converts them when OK is pressed. Each margin spinner stores hundredths of a centimetre. Its
 * modify listener parses the displayed text, records valid values in marginValues, and tracks
 * invalid sides so OK stays disabled while any side is bad. okPressed maps the selected radio
 * button to an integer and turns the margins into points before the dialog closes. For that reason
 * getPageOption and getMargins hold meaningful values only after OK.
 */
package com.velmetia.diagrams.dialogs;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.window.Window;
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

public class PrintOptionsDialog extends TitleAreaDialog {

	private Button tileButton;
	private Button fitPageButton;
	private Button fitWidthButton;
	private Button fitHeightButton;

	/**
	 * Stays -1 until readPageOption runs on OK, which sets 1 to 4.
	 */
	private int pageOption = -1;
	private Insets margins;

	/**
	 * Keyed by the SWT side constants (TOP, BOTTOM, LEFT, RIGHT), with values in centimetres; only
	 * the spinner modify listener writes it, and updateMargins reads all four keys.
	 */
	private Map<Integer, Float> marginValues = new LinkedHashMap<Integer, Float>();

	/**
	 * Holds the sides whose text is currently unparsable or out of range; OK is re-enabled only
	 * when this is empty.
	 */
	private Set<Integer> invalidMargins = new HashSet<Integer>();

	public PrintOptionsDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 10;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Group pageGroup = new Group(composite, SWT.NONE);
		pageGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		RowLayout rowLayout = new RowLayout(SWT.VERTICAL);
		rowLayout.marginWidth = 10;
		rowLayout.marginHeight = 10;
		pageGroup.setLayout(rowLayout);
		pageGroup.setText("Page options"); //$NON-NLS-1$

		tileButton = new Button(pageGroup, SWT.RADIO);
		tileButton.setText("Tile"); //$NON-NLS-1$
		fitPageButton = new Button(pageGroup, SWT.RADIO);
		fitPageButton.setText("Fit page"); //$NON-NLS-1$
		fitWidthButton = new Button(pageGroup, SWT.RADIO);
		fitWidthButton.setText("Fit width"); //$NON-NLS-1$
		fitHeightButton = new Button(pageGroup, SWT.RADIO);
		fitHeightButton.setText("Fit height"); //$NON-NLS-1$

		Group marginsGroup = new Group(composite, SWT.NONE);
		marginsGroup.setText("Margins"); //$NON-NLS-1$
		layout = new GridLayout(2, true);
		layout.marginWidth = 10;
		layout.marginHeight = 10;
		marginsGroup.setLayout(layout);
		marginsGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));

		Spinner tmp;
		tmp = createMarginSpinner(marginsGroup, SWT.TOP, "Top"); //$NON-NLS-1$
		// Selections are raw integers shown with two decimals, so 250 displays as 2.50 cm.
		tmp.setSelection(250);
		tmp = createMarginSpinner(marginsGroup, SWT.BOTTOM, "Bottom"); //$NON-NLS-1$
		tmp.setSelection(200);
		tmp = createMarginSpinner(marginsGroup, SWT.LEFT, "Left"); //$NON-NLS-1$
		tmp.setSelection(250);
		tmp = createMarginSpinner(marginsGroup, SWT.RIGHT, "Right"); //$NON-NLS-1$
		tmp.setSelection(250);

		// Fit page is the preselected option.
		fitPageButton.setSelection(true);

		return composite;
	}

	/**
	 * The key is the SWT side constant used in marginValues and invalidMargins, and id is the
	 * label text.
	 */
	private Spinner createMarginSpinner(Composite parent, final int key, String id) {
		Composite container = new Composite(parent, SWT.NONE);
		RowLayout layout = new RowLayout();
		container.setLayout(layout);

		Label label = new Label(container, SWT.NONE);
		label.setText(id + ":"); //$NON-NLS-1$
		label.setLayoutData(new RowData(40, SWT.DEFAULT));

		final Spinner spinner = new Spinner(container, SWT.BORDER);
		// With setDigits(2) these raw bounds mean 0.50 cm to 150.00 cm in steps of 0.10 cm.
		spinner.setMinimum(50);
		spinner.setMaximum(15000);
		spinner.setIncrement(10);
		spinner.setDigits(2);
		spinner.setLayoutData(new RowData(50, SWT.DEFAULT));
		spinner.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				boolean isError = false;
				String value = spinner.getText();
				float floatValue = 0.0f;
				if( value != null && value.trim().length() > 0 ) {
					// Decimal commas are turned into dots so Float.parseFloat accepts text like
					// "2,5".
					value = value.replace(',', '.');
					try {
						// The value is scaled back to raw spinner units so it can be compared with
						// the raw minimum and maximum; "2,5" becomes 2.5 and then 250, which is in
						// range.
						floatValue = Float.parseFloat(value) * 100;
						if( floatValue < spinner.getMinimum() || floatValue > spinner.getMaximum() ) {
							isError = true;
						}
					} catch (NumberFormatException ex) {
						isError = true;
					}
				}

				// The listener can fire before the button bar exists, so the OK button may still
				// be null here.
				Button button = getButton(Window.OK);

				if( isError ) {
					invalidMargins.add(key);
					spinner.setBackground(ColorConstants.red);
					if( button != null ) {
						button.setEnabled(false);
					}
				} else {
					// The value is stored in centimetres again, so 250 becomes 2.5.
					marginValues.put(key, floatValue / 100);
					invalidMargins.remove(key);
					spinner.setBackground(null);
					if( button != null ) {
						// OK is enabled only if no other side is still invalid.
						button.setEnabled(invalidMargins.isEmpty());
					}
				}
			}

		});

		label = new Label(container, SWT.NONE);
		label.setText("cm"); //$NON-NLS-1$

		return spinner;
	}

	@Override
	protected Control createContents(Composite parent) {
		Control control = super.createContents(parent);
		setMessage("Choose print settings"); //$NON-NLS-1$
		setTitle("Print diagram"); //$NON-NLS-1$
		return control;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false); //$NON-NLS-1$
		// The OK button is labelled "Next", and pressing it runs okPressed.
		createButton(parent, IDialogConstants.OK_ID, "Next", true); //$NON-NLS-1$
	}

	@Override
	protected void okPressed() {
		// Values are read before super.okPressed, because closing the dialog disposes the buttons
		// and spinners.
		readPageOption();
		updateMargins();

		super.okPressed();
	}

	private void updateMargins() {
		// The draw2d Insets constructor takes top, left, bottom, right, in that order.
		margins =
				new Insets(
						toPoints(marginValues.get(SWT.TOP)),
						toPoints(marginValues.get(SWT.LEFT)),
						toPoints(marginValues.get(SWT.BOTTOM)),
						toPoints(marginValues.get(SWT.RIGHT)));
	}

	/**
	 * Converts from centimeters to points.
	 */
	private int toPoints(Float value) {
		// Uses 2.54 cm per inch and 72 points per inch; 2.5 cm gives 2.5 / 2.54 * 72 ≈ 70.9, which
		// rounds to 71.
		return Math.round(value / 2.54f * 72);
	}

	public Insets getMargins() {
		return margins;
	}

	public int getPageOption() {
		return pageOption;
	}

	/**
	 * The radios share one group, so at most one is selected and the order of tests does not
	 * change the result. The mapping is Tile 1, Fit page 2, Fit width 3, Fit height 4; if none is
	 * selected, pageOption keeps its previous value.
	 */
	private void readPageOption() {
		if( tileButton.getSelection() ) {
			pageOption = 1;
		} else if( fitHeightButton.getSelection() ) {
			pageOption = 4;
		} else if( fitPageButton.getSelection() ) {
			pageOption = 2;
		} else if( fitWidthButton.getSelection() ) {
			pageOption = 3;
		}
	}
}
