/*
 * Builds the line row of the appearance properties: a color button, a width spinner and a style
 * combo, each writing one numbered entry to the selected elements through applyToSelection. There
 * is also a clear button that resets all three entries at once. The style combo is wrapped in a
 * ComboViewer, with this class as its selection listener. getWidgets detaches that listener and
 * onRefresh attaches it again. updateControls fills all three controls from AppearanceValues,
 * while refreshControls only disables the color button and spinner and updates the color image.
 */
package com.velmetia.appearance;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagram.ui.DiagramConstants;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.commands.ShapeOperation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.diagrams.editor.EditorMessages;

public class LineSection extends AbstractAppearanceSection implements ISelectionChangedListener {
	protected Button		lineColorButton;
	protected Spinner		widthSpinner;
	protected ComboViewer	styleViewer;
	protected Button		clearButton;
	protected CLabel		lineColorLabel;
	protected CCombo		styleCombo;
	protected CLabel		widthLabel;
	protected CLabel		styleLabel;

	public LineSection(AppearanceContext context) {
		super(context);
	}

	@Override
	public void createControls(Composite parent, TabbedPropertySheetWidgetFactory widgetFactory, final Shell shell) {
		lineColorLabel = widgetFactory.createCLabel(parent, "Line Color:"); //$NON-NLS-1$
		lineColorLabel.setLayoutData(new GridData(85, SWT.DEFAULT));
		// Image-only button that opens a color dialog and writes the chosen color with 18;
		// cancelling writes nothing.
		lineColorButton = widgetFactory.createButton(parent, null, SWT.PUSH);
		lineColorButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ColorDialog dlg = new ColorDialog(shell);
				dlg.setText(EditorMessages.AppearancePropertySection_31);
				RGB color = dlg.open();
				if (color != null) {
					applyToSelection(EditorMessages.AppearancePropertySection_32, selectionProvider.getSelectedElements(), 18,
							DiagramUtils.toDiagramColor(DiagramsEditorPlugin.getDefault().getColorRegistry().getColor(color)));
				}
			}
		});
		widthLabel = widgetFactory.createCLabel(parent, "Width:"); //$NON-NLS-1$
		widthSpinner = new Spinner(parent, SWT.BORDER);
		// Starting selection 1, minimum 1, maximum 10, no decimal digits, increment and page step
		// 1. Only whole widths from 1 to 10 can be entered.
		widthSpinner.setValues(1, 1, 10, 0, 1, 1);
		widthSpinner.setDragDetect(false);
		widthSpinner.setToolTipText(EditorMessages.AppearancePropertySection_33);
		widthSpinner.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Writes the spinner's current whole number with 6 on every selected element.
				applyToSelection(EditorMessages.AppearancePropertySection_34, selectionProvider.getSelectedElements(), 6,
						Integer.valueOf(widthSpinner.getSelection()));
			}
		});
		styleLabel = widgetFactory.createCLabel(parent, "Style:"); //$NON-NLS-1$
		styleCombo = widgetFactory.createCCombo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
		String[] styles = new String[] { "lineSolid", "lineDash", "lineDashDot", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"lineDashDotDot" }; //$NON-NLS-1$
		styleViewer = new ComboViewer(styleCombo);
		styleViewer.setContentProvider(new ArrayContentProvider());
		// Turns the stored style strings into display text, while the viewer's elements stay the
		// raw strings that selectionChanged applies.
		styleViewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				String style = (String) element;
				// Removes the leading "line" and puts a space before each capital letter. Then
				// trim drops the leading space, so "lineDashDotDot" becomes "DashDotDot", then "
				// Dash Dot Dot", shown as "Dash Dot Dot".
				String prettyStyle = style.replaceFirst("line", ""); //$NON-NLS-1$ //$NON-NLS-2$
				return prettyStyle.replaceAll("([A-Z])", " $1").trim(); //$NON-NLS-1$ //$NON-NLS-2$
			}
		});
		// The listener is added before setInput, so it is already attached when the input is set.
		styleViewer.addSelectionChangedListener(this);
		styleViewer.setInput(styles);

		clearButton = createClearButton(parent, 5, new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Does nothing when the selection is empty.
				if (selectionProvider.getSelectedElements().size() < 1)
					return;
				Map properties = new LinkedHashMap();
				properties.put(18, null);
				// Color (18) and style (5) are set to null, while width (6) goes back to
				// DiagramConstants.DEFAULT_LINE_THICKNESS. The same numbers are used by the
				// individual controls.
				properties.put(6, DiagramConstants.DEFAULT_LINE_THICKNESS);
				properties.put(5, null);
				// One command with a copy of the selection resets all three entries together.
				selectionProvider.executeCommand("Resetting line style", new ShapeOperation.Parameters(selectionProvider.getDiagramEditor(), new ArrayList(
						selectionProvider.getSelectedElements()), properties));
			}
		}, widgetFactory);
	}

	public void selectionChanged(SelectionChangedEvent event) {
		// Only reacts to events from the style viewer.
		if (event.getSelectionProvider() == styleViewer) {
			// Applies the raw style string, for example "lineDash", and not the text shown by the
			// label provider.
			Object selection = ((IStructuredSelection) styleViewer.getSelection()).getFirstElement();
			applyToSelection("Set line style", selectionProvider.getSelectedElements(), 5, selection); //$NON-NLS-1$
		}
	}

	@Override
	public Collection<Widget> getWidgets() {
		List<Widget> widgets = new ArrayList<Widget>();
		widgets.add(widthSpinner);
		// Detaches the style listener as a side effect, so until onRefresh adds it back, style
		// selections made in the viewer are not applied to the elements.
		styleViewer.removeSelectionChangedListener(this);
		return widgets;
	}

	@Override
	public void onRefresh() {
		// Reattaches the listener that getWidgets removed.
		styleViewer.addSelectionChangedListener(this);
	}

	@Override
	public void updateControls(AppearanceValues values) {
		lineColorButton.setEnabled(true);
		widthSpinner.setEnabled(true);

		lineColorButton.setImage(values.getValue(AppearanceKey.LINE_COLOR, Image.class));
		// The width arrives as a Double and is truncated by intValue, so 2.7 becomes 2. The
		// spinner then holds it within 1 to 10.
		widthSpinner.setSelection(values.getValue(AppearanceKey.LINE_WIDTH, Double.class).intValue());
		String lineStyle = values.getValue(AppearanceKey.LINE_STYLE, String.class);
		// A missing style becomes "", so the viewer is given a non-null element that matches none
		// of the four style strings.
		if (lineStyle == null)
			lineStyle = ""; //$NON-NLS-1$
		styleViewer.setSelection(new StructuredSelection(lineStyle));
	}

	@Override
	public void refreshControls(AppearanceValues values) {
		// Only the color button and spinner are disabled here. The style combo keeps its state,
		// and the color image is still updated.
		lineColorButton.setEnabled(false);
		widthSpinner.setEnabled(false);
		lineColorButton.setImage(values.getValue(AppearanceKey.LINE_COLOR, Image.class));
	}

	@Override
	public void setElements(List<DiagramObject> elements) {

	}
}
