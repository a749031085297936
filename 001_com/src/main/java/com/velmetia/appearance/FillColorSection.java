/*
 * Builds the fill start color row: a label, a swatch button that opens a color dialog, and a clear
 * button. A chosen color goes through applyToSelection as a diagram Color for property 17, and
 * clearing sends null for that same property. updateControls shows the merged FILL_FROM_COLOR
 * swatch on the button.
 */
package com.velmetia.appearance;

import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.diagram.ui.DiagramUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

public class FillColorSection extends AbstractAppearanceSection {
	protected Button fillColorButton;

	public FillColorSection(AppearanceContext selectionProvider) {
		super(selectionProvider);
	}

	@Override
	public void createControls(Composite parent, TabbedPropertySheetWidgetFactory widgetFactory, final Shell shell) {
		CLabel fillColorLabel = widgetFactory.createCLabel(parent, "Fill Start Color:");
		final GridData gridDataLabel = new GridData(85, SWT.DEFAULT);
		fillColorLabel.setLayoutData(gridDataLabel);
		fillColorButton = widgetFactory.createButton(parent, null, SWT.PUSH);
		fillColorButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Presets the dialog: elements without a style are skipped, and a null seed is
				// replaced by the next non-null color. A different color stops the scan and keeps
				// the earlier color, so null, C1, C2 presets C1.
				com.velmetia.diagrams.util.Color commonFillColor = null;
				boolean firstIteration = true;
				
				for (DiagramObject elem : selectionProvider.getSelectedElements()) {	
					final VisualStyle node = elem.getStyle();
					if(node != null) {
						com.velmetia.diagrams.util.Color fillColor = node.getFillColor();
						if (firstIteration) {
					      	commonFillColor = fillColor;
					      	firstIteration = false;
						} else if (commonFillColor == null) {
							if (fillColor != null) {
								commonFillColor = fillColor;
							}
						} else if (!commonFillColor.equals(fillColor)) {
							// Fill colors of selected nodes are not the same.
							break;
						}
					}
				}
				
				ColorDialog dlg = new ColorDialog(shell);
				
				if (commonFillColor != null) {
					dlg.setRGB(new RGB(commonFillColor.getRed(), commonFillColor.getGreen(), commonFillColor.getBlue()));
				}
				dlg.setText(EditorMessages.AppearancePropertySection_25);
				// open returns null on cancel, and then nothing is applied.
				RGB rgb = dlg.open();
				if (rgb != null) {
					// The RGB becomes a diagram Color, so applyToSelection copies it per element
					// unless only the diagram is selected.
					Color color = DiagramsEditorPlugin.getDefault().getColorRegistry().getColor(rgb);
					applyToSelection(EditorMessages.AppearancePropertySection_26, selectionProvider.getSelectedElements(), 17, DiagramUtils.toDiagramColor(color));
				}
			}
		});

		final SelectionAdapter clearButtonListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Null is not a Color, so clearing makes one null command per selected element, or
				// one diagram command.
				applyToSelection("Reset fill color", selectionProvider.getSelectedElements(), 17, null);
			}
		};
		// Label, swatch button and a 9-column clear button take 1 + 1 + 9 = 11 columns, one full
		// row of the shared grid.
		createClearButton(parent, 9, clearButtonListener, widgetFactory);
	}

	@Override
	public Collection<Widget> getWidgets() {
		// With no widgets reported, onPause pauses nothing for this section.
		return Collections.emptyList();		
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void updateControls(AppearanceValues values) {
		fillColorButton.setEnabled(true);
		// The image is null when refreshUI put no fill value, for example when nothing is
		// selected.
		fillColorButton.setImage(values.getValue(AppearanceKey.FILL_FROM_COLOR, Image.class));
	}
	
	@Override
	public void refreshControls(AppearanceValues values) {
		fillColorButton.setEnabled(true);
		fillColorButton.setImage(values.getValue(AppearanceKey.FILL_FROM_COLOR, Image.class));
	}

	@Override
	public void setElements(List<DiagramObject> elements) {
	}
}
