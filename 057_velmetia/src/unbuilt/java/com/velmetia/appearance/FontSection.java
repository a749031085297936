/*
 * Builds the font controls for the selected diagram elements: a color picker button, read-only
 * combos for font name and size, bold and italic check boxes, and a clear button. Each control
 * writes one keyed value through applyToElements on the host's current selection as soon as it
 * changes. The clear button instead sends a single command that resets all five keys together.
 * loadValues fills every control from an AppearanceValues snapshot, while refreshValues clears the
 * check boxes and disables the color button.
 */
package com.velmetia.appearance;

import com.velmetia.diagrams.ChildModel;
import com.velmetia.commands.DiagramElementOperation;
import com.velmetia.diagrams.editparts.DiagramDefaults;
import com.velmetia.diagrams.editparts.ModelUtil;
import com.velmetia.diagrams.editpart.DiagramsPlugin;
import com.velmetia.diagrams.editpart.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

public class FontSection extends AbstractAppearanceSection {

    protected Button fontColorButton;
    protected Button boldButton;
    protected Button italicButton;

    protected CCombo fontNameCombo;
    protected CCombo fontSizeCombo;

    public FontSection(AppearanceHost host) {
        super(host);
    }

    @Override
    public void createControl(Composite parent,
        TabbedPropertySheetWidgetFactory factory, final Shell shell) {

        factory.createCLabel(parent, "Font:").setLayoutData(new GridData(85, -1));

        // Unlike the fill color picker, this dialog is not preset from the selected elements'
        // current color.
        fontColorButton = factory.createButton(parent, null, SWT.PUSH);
        fontColorButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                ColorDialog colorDialog = new ColorDialog(shell);
                colorDialog.setText(Messages.AppearancePropertySection_28);
                RGB selected = colorDialog.open();
                if (selected != null) {
                    // Converted through the plugin's color registry to an SWT Color, then by
                    // ModelUtil.toModelColor to the value written under key 16.
                    Color colorValue = DiagramsPlugin.getInstance().getColorRegistry().getColor(selected);
                    applyToElements(Messages.AppearancePropertySection_29,
                        host.getSelectedElements(), 16, ModelUtil.toModelColor(colorValue));
                }
            }
        });

        // Font name
        fontNameCombo = factory.createCCombo(parent,
            SWT.READ_ONLY | SWT.DROP_DOWN);
        // Names come from getFontNames, sorted and without duplicates; READ_ONLY means only these
        // entries can be chosen.
        fontNameCombo.setItems(getFontNames(shell));
        fontNameCombo.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Writes the combo's text under key 2 each time an entry is picked.
                applyToElements(Messages.AppearancePropertySection_0,
                    host.getSelectedElements(), 2, fontNameCombo.getText());
            }
        });
        GridData nameData = new GridData();
        // Spans five columns of the parent's grid layout.
        nameData.horizontalSpan = 5;
        fontNameCombo.setLayoutData(nameData);
        
        // Font size
        fontSizeCombo = factory.createCCombo(parent,
            SWT.READ_ONLY | SWT.DROP_DOWN);
        // Every entry is a plain integer, and the combo is read-only, so the parseInt below always
        // gets a listed number; for example "14" becomes 14, written under key 3.
        fontSizeCombo.setItems(new String[] {
            "7", "8", "9", "10", "11", "12", "14", "16", "18", "20", "22", "24", "26", "28",
            "36", "48", "72"
        });
        fontSizeCombo.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                applyToElements(Messages.AppearancePropertySection_18,
                    host.getSelectedElements(), 3, Integer
                        .parseInt(fontSizeCombo.getText()));
            }
        });


        // Bold
        boldButton = factory.createButton(parent,
            Messages.AppearancePropertySection_20, SWT.CHECK);
        boldButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Writes the box's new checked state under key 0; the italic box does the same
                // under key 4.
                applyToElements(Messages.AppearancePropertySection_21,
                    host.getSelectedElements(),
                    0, Boolean.valueOf(
                        boldButton.getSelection()));
            }
        });

        italicButton = factory.createButton(parent,
            Messages.AppearancePropertySection_22, SWT.CHECK);
        italicButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                applyToElements(Messages.AppearancePropertySection_23,
                    host.getSelectedElements(),
                    4, Boolean.valueOf(
                        italicButton.getSelection()));
            }

        });

      createClearButton(parent,
        1,
            new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                   // With nothing selected, no command is built.
                   if (host.getSelectedElements().size() < 1) {
                       return;
                   }
                   // Keys 2, 3 and 16, written by the name, size and color controls, are cleared
                   // to null. Keys 0 and 4, written by the bold and italic boxes, get the
                   // DiagramDefaults values instead. LinkedHashMap keeps the keys in this order.
                   Map map = new LinkedHashMap();
                   map.put(2, null);
                   map.put(3, null);
                   map.put(16, null); 
                   map.put(0,
                     DiagramDefaults.defaultBold);
                   map.put(4,
                     DiagramDefaults.defaultItalic);
                     

                   // All five changes go into one command over a copy of the selection, rather
                   // than the separate applyToElements call each control makes.
                   host.executeCommand("Resetting font data to default values",
                       new DiagramElementOperation.Parameters(host
                           .getDiagramEditor(), new ArrayList(host
                           .getSelectedElements()), map));
                }
            },
            factory);



    }

    private String[] getFontNames(Shell shell) {
        String name = null;
        // A null name with true asks SWT for every scalable font; name is then reused as the loop
        // variable.
        FontData[] fonts = shell.getDisplay().getFontList(name, true); //$NON-NLS-1$
        List result = new ArrayList();
        for (FontData font : fonts) {
            name = font.getName();
            // Names starting with "@" are skipped and each name is kept once; contains scans the
            // list again for every font.
            if (name != null && !name.startsWith("@") && !result.contains(name)) { //$NON-NLS-1$
                result.add(name);
            }
        }

        String[] names = (String[]) result.toArray(new String[result.size()]);
        // Sorted in natural String order, which is case-sensitive, before being shown in the
        // combo.
        Arrays.sort(names);
        return names;
    }

    @Override
    public Collection<Widget> getWidgets() {
        // The font color button is not in this list; only the two check boxes and two combos are
        // returned.
        List widgets = new ArrayList();
        widgets.add(boldButton);
        widgets.add(italicButton);
        widgets.add(fontNameCombo);
        widgets.add(fontSizeCombo);
        return widgets;
    }

    @Override
    public void refreshControls() {
    }
    
    @Override
    public void loadValues(AppearanceValues values) {
        // Check boxes are cleared first and then set from the values object.
        boldButton.setSelection(false);
        italicButton.setSelection(false);
        fontColorButton.setEnabled(true);
        fontNameCombo.setText(values.getValue(AppearanceProperty.FONT, String.class));
        // The size Integer is converted to text for the combo, e.g. 12 becomes "12".
        fontSizeCombo.setText(String.valueOf(values.getValue(AppearanceProperty.FONT_SIZE, Integer.class)));
        boldButton.setSelection(values.getValue(AppearanceProperty.STYLE_BOLD, Boolean.class));
        italicButton.setSelection(values.getValue(AppearanceProperty.STYLE_ITALIC, Boolean.class));
        fontColorButton.setImage(values.getValue(AppearanceProperty.FONT_COLOR, Image.class));
    }
    
    @Override
    public void refreshValues(AppearanceValues values) {
        // Clears bold and italic and disables the color button, but still updates its swatch so
        // the current color stays visible.
        boldButton.setSelection(false);
        italicButton.setSelection(false);
        fontColorButton.setEnabled(false);
        fontColorButton.setImage(values.getValue(AppearanceProperty.FONT_COLOR, Image.class));
    }
    
    @Override
    public void setElements(List<ChildModel> elements) {
    }


}
