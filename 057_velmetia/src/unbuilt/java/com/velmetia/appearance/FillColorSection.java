/*
 * Builds the controls for one color setting of the selected diagram elements: a label, a push
 * button that opens a color dialog, and a clear button. Both buttons write to the same key, 19,
 * through applyToElements on the host's current selection. The picker writes the chosen color and
 * the clear button writes null. loadValues enables the picker and shows its swatch image, while
 * refreshValues only disables it.
 */
package com.velmetia.appearance;

import com.velmetia.diagrams.DiagramStyle;
import com.velmetia.diagrams.ChildModel;
import com.velmetia.diagrams.util.RgbColor;
import com.velmetia.diagrams.editparts.ModelUtil;
import com.velmetia.diagrams.editpart.DiagramsPlugin;
import com.velmetia.diagrams.editpart.Messages;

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

    /**
     * Push button whose image is the swatch set in loadValues; clicking it opens the color dialog.
     */
    protected Button fillColorButton;
    protected Button resetButton;

    protected CLabel fillColorLabel;

    public FillColorSection(AppearanceHost host) {
        super(host);
    }

    @Override
    public void createControl(Composite parent,
        TabbedPropertySheetWidgetFactory factory, final Shell shell) {

        fillColorLabel = factory.createCLabel(parent,
            "Fill End Color:");
        // A width hint of 85 pixels with the default height, the same width the font and line
        // sections give their labels.
        fillColorLabel.setLayoutData(new GridData(85, -1));

        fillColorButton = factory.createButton(parent, null, SWT.PUSH);
        fillColorButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Find out the current color
                RgbColor currentColor = null;
                // The first element with a style seeds currentColor, even when its color is null;
                // a later non-null color replaces a null seed, and the scan stops at the first
                // color that differs from the seed. For null, A, A, B the dialog opens with A;
                // elements without a style are skipped and never become the seed.
                boolean first = true;
                for (ChildModel model : host.getSelectedElements()) {
                    DiagramStyle style = model.getStyle();
                    if (style == null) {
                        continue;
                    }
                    RgbColor nextColor = style.getFillToColor();
                    if (first) {
                        currentColor = nextColor;
                        first = false;
                    } else if (currentColor == null) {
                        if (nextColor != null) {
                            currentColor = nextColor;
                        }
                    } else if (!currentColor.equals(nextColor)) {
                        // Colors differ, stop looking
                        break;
                    }
                }
                // With no color found, the dialog opens on its own default color.
                ColorDialog colorDialog = new ColorDialog(shell);
                if (currentColor != null) {
                    colorDialog.setRGB(new RGB(currentColor.getRed(), currentColor
                        .getGreen(), currentColor.getBlue()));
                }
                colorDialog.setText(Messages.AppearancePropertySection_2);
                // open blocks until the dialog closes and returns null on cancel, which leaves the
                // elements unchanged.
                RGB color = colorDialog.open();
                if (color != null) {
                    // The chosen RGB goes through the plugin's color registry to get an SWT Color,
                    // and ModelUtil.toModelColor then converts it to the value written under key
                    // 19.
                    Color colorValue = DiagramsPlugin.getInstance()
                        .getColorRegistry().getColor(color);
                    applyToElements(Messages.AppearancePropertySection_26,
                        host.getSelectedElements(), 19,
                        ModelUtil.toModelColor(colorValue));
                }
            }
        });

        // The clear button writes null under key 19, the same key the picker sets; 9 is passed to
        // createClearButton as given.
        resetButton = createClearButton(parent,
            9,
            new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    applyToElements("Reset fill color",
                        host.getSelectedElements(),
                        19, null);
                }
            },
            factory);
    }

    @Override
    public Collection<Widget> getWidgets() {
        // Returns no widgets, so neither the picker nor the clear button is in the collection this
        // section hands back.
        return Collections.emptyList();
    }

    @Override
    public void refreshControls() {
    }
    
    @Override
    public void loadValues(AppearanceValues values) {
        fillColorButton.setEnabled(true);
        fillColorButton.setImage(values.getValue(AppearanceProperty.FILL_TO_COLOR, Image.class));
    }
    
    @Override
    public void refreshValues(AppearanceValues values) {
        // Only disables the picker; unlike loadValues it does not change the current swatch image.
        fillColorButton.setEnabled(false);
    }
    
    @Override
    public void setElements(List<ChildModel> elements) {
    }


}
