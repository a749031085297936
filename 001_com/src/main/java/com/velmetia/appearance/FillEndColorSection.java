/*
 * Adds a fill end color row to the appearance properties: a label, an image-only push button that
 * opens a color dialog, and a clear button. Both buttons write to the selected elements through
 * applyToSelection with the number 19. The chosen color replaces it, and clearing passes null. The
 * dialog opens on a color taken from the selection's styles. updateControls and refreshControls
 * both enable the button and show the FILL_TO_COLOR image.
 */
package com.velmetia.appearance;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagram.ui.DiagramUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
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
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.diagrams.util.Color;

public class FillEndColorSection extends AbstractAppearanceSection {

	protected Button		fillColorButton;
	protected Button		clearButton;
	protected CLabel		fillColorLabel;

	public FillEndColorSection(AppearanceContext context) {
		super(context);
	}

	@Override
	public void createControls(Composite parent, TabbedPropertySheetWidgetFactory widgetFactory, final Shell shell) {
		fillColorLabel = widgetFactory.createCLabel(parent, "Fill End Color:"); //$NON-NLS-1$
		// Uses the same 85 width hint as the first labels in FontSection and LineSection.
		fillColorLabel.setLayoutData(new GridData(85, SWT.DEFAULT));
		// The button is created with null text, so its only face is the image set in
		// updateControls or refreshControls.
		fillColorButton = widgetFactory.createButton(parent, null, SWT.PUSH);
		fillColorButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				//preselect the first non-null fill color of the selection
				Color initialColor = null;
				boolean isFirst = true;
				for (DiagramObject element : selectionProvider.getSelectedElements()) {
					VisualStyle properties = element.getStyle();
					// An element without a style is skipped and does not count as the first one.
					if (properties == null)
						continue;
					Color color = properties.getFillColor();
					// The first styled element's color is taken even when null. While the result
					// is still null, a later non-null color replaces it. An equal color continues,
					// and the first different color ends the loop without changing the result. So
					// for colors null, red, blue the dialog opens on red.
					if (isFirst) {
						isFirst = false;
						initialColor = color;
					}
					else if (initialColor == null)
						//all colors so far were null
						if (color == null)
							continue;
						else
							initialColor = color;
					else if (initialColor.equals(color))
						continue;
					else
						break;
				}
				ColorDialog dlg = new ColorDialog(shell);
				// With no color found, the dialog keeps its own default.
				if (initialColor != null)
					dlg.setRGB(new RGB(initialColor.getRed(), initialColor.getGreen(), initialColor.getBlue()));
				dlg.setText(EditorMessages.AppearancePropertySection_2);
				// open blocks until the dialog closes and returns null on cancel, so a cancelled
				// dialog changes nothing.
				RGB color = dlg.open();
				if (color != null) {
					// The chosen RGB goes through the plugin's color registry and
					// DiagramUtils.toDiagramColor before it is applied with 19 to every selected
					// element.
					applyToSelection(EditorMessages.AppearancePropertySection_26, selectionProvider.getSelectedElements(), 19, DiagramUtils.toDiagramColor(DiagramsEditorPlugin
							.getDefault().getColorRegistry().getColor(color)));
				}
			}
		});
		clearButton = createClearButton(parent, 9, new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Passes null with the same 19 the color button uses, so clearing and setting act
				// on the same entry.
				applyToSelection("Reset fill color", selectionProvider.getSelectedElements(), 19, null); //$NON-NLS-1$
			}
		}, widgetFactory);
	}

	@Override
	public Collection<Widget> getWidgets() {
		// This section hands out no widgets, unlike FontSection and LineSection.
		return Collections.emptyList();
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void updateControls(AppearanceValues values) {
		fillColorButton.setEnabled(true);
		// Same two steps as refreshControls, so both calls leave this row in the same state.
		fillColorButton.setImage(values.getValue(AppearanceKey.FILL_TO_COLOR, Image.class));
	}

	@Override
	public void refreshControls(AppearanceValues values) {
		// Enables the button and shows the current fill end colour.
		fillColorButton.setEnabled(true);
		fillColorButton.setImage(values.getValue(AppearanceKey.FILL_TO_COLOR, Image.class));

	}

	@Override
	public void setElements(List<DiagramObject> elements) {

	}
}
