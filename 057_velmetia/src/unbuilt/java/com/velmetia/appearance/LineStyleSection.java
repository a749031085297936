/*
 * Builds the line controls for the selected diagram elements: a color picker button, a width
 * spinner, a combo of four line style ids wrapped in a ComboViewer, and a clear button. The color
 * and width controls write through applyToElements directly, while the style combo reports through
 * this class's selectionChanged. getWidgets detaches that listener and refreshControls attaches it
 * again, so style selections are not written back between those two calls. loadValues fills the
 * controls from an AppearanceValues snapshot, and refreshValues disables the color button and
 * spinner.
 */
package com.velmetia.appearance;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.commands.DiagramElementOperation;
import com.velmetia.diagrams.editparts.DiagramDefaults;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.diagrams.editor.EditorMessages;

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
import org.eclipse.swt.graphics.Color;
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

public class LineStyleSection extends AbstractAppearanceSection implements ISelectionChangedListener {

    protected Button lineColorButton;
    protected Spinner widthSpinner;
    
    /**
     * Wraps styleCombo; its elements are the raw style id strings, and this section listens to it
     * for style changes.
     */
    protected ComboViewer styleViewer;

    protected Button resetButton;

    protected CLabel lineColorLabel;
    protected CLabel widthLabel;

    protected CLabel styleLabel;

    protected CCombo styleCombo;

    public LineStyleSection(AppearanceHost host) {
        super(host);
    }

    @Override
    public void createControl(Composite parent,
        TabbedPropertySheetWidgetFactory factory, final Shell shell) {

        lineColorLabel = factory.createCLabel(parent,
            "Line Color:");
        lineColorLabel.setLayoutData(new GridData(85, -1));
        lineColorButton = factory.createButton(parent, null, SWT.PUSH);
        lineColorButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                ColorDialog colorDialog = new ColorDialog(shell);
                colorDialog.setText(EditorMessages.AppearancePropertySection_31);
                RGB selected = colorDialog.open();
                if (selected != null) {
                    // Unlike the font and fill sections, this uses the editor plugin's color
                    // registry and DiagramUtils.toModelColor to build the value written under key
                    // 18.
                    Color colorValue = DiagramsEditorPlugin.getDefault()
                        .getColorRegistry().getColor(selected);
                    applyToElements(EditorMessages.AppearancePropertySection_32,
                        host.getSelectedElements(),
                        18,
                        DiagramUtils.toModelColor(colorValue));
                }
            }
        });
        widthLabel = factory.createCLabel(parent,
            "Width:");
        widthSpinner = new Spinner(parent, SWT.BORDER);
        // The arguments are selection 1, minimum 1, maximum 10, no decimal digits, increment 1 and
        // page increment 1, so widths run from 1 to 10 in steps of one.
        widthSpinner.setValues(1, 1, 10, 0, 1, 1);
        widthSpinner.setDragDetect(false);
        widthSpinner.setToolTipText(EditorMessages.AppearancePropertySection_33);
        widthSpinner.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Writes the spinner's integer value under key 6 on every change.
                applyToElements(EditorMessages.AppearancePropertySection_34,
                    host.getSelectedElements(),
                    6, Integer.valueOf(
                        widthSpinner.getSelection()));
            }
        });

        styleLabel = factory.createCLabel(parent,
            "Style:");
        styleCombo = factory.createCCombo(parent,
            SWT.READ_ONLY | SWT.DROP_DOWN);
        String[] ids = new String[] {"lineSolid", "lineDash", "lineDashDot", "lineDashDotDot"}; //$NON-NLS-4$
        styleViewer = new ComboViewer(styleCombo);
        styleViewer.setContentProvider(new ArrayContentProvider());
        styleViewer.setLabelProvider(new LabelProvider() {
            public String getText(Object element) {
                // Turns an id into display text. For "lineDashDot", dropping the first "line"
                // gives "DashDot", adding a space before each capital gives " Dash Dot", and trim
                // yields "Dash Dot".
                return ((String) element).replaceFirst("line", "").replaceAll("([A-Z])", " $1").trim(); //$NON-NLS-4$ //$NON-NLS-1$ //$NON-NLS-2$
            }
        });
        // Selection changes go to this class's selectionChanged, which writes the chosen id under
        // key 5.
        styleViewer.addSelectionChangedListener(this);
        styleViewer.setInput(ids);

        resetButton = createClearButton(parent,
                                          5,
            new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                   if (host.getSelectedElements().size() < 1) {
                       return;
                   }
                   // Key 18, written by the color picker, and key 5, written by the style combo,
                   // are cleared to null. Key 6, written by the width spinner, is set to
                   // DiagramDefaults.defaultLineStyle. LinkedHashMap keeps that order.
                   Map map = new LinkedHashMap();
                   map.put(18, null);
                   map.put(6,
                                       DiagramDefaults.defaultLineStyle);
                   map.put(5, null);

                   // Sent as one command over a copy of the current selection.
                   host.executeCommand("Resetting line style",
                       new DiagramElementOperation.Parameters(host
                           .getDiagramEditor(), new ArrayList(host
                           .getSelectedElements()), map));


                }
            },
            factory);

    }

    public void selectionChanged(SelectionChangedEvent event) {
        // The provider check ignores events from any other viewer this listener might be added to.
        if (event.getSelectionProvider() == styleViewer) {
            // Sends the first selected element, a raw id such as "lineDash", or null when nothing
            // is selected.
            Object selection = ((IStructuredSelection) styleViewer.getSelection()).getFirstElement();
            applyToElements("Set line style", host.getSelectedElements(), 5, selection); //$NON-NLS-1$
        }
    }

    @Override
    public Collection<Widget> getWidgets() {
        List widgets = new ArrayList();

        widgets.add(widthSpinner);

        // While the listener is detached, style selections set from code, as loadValues does, do
        // not reach selectionChanged until refreshControls adds it back.
        styleViewer.removeSelectionChangedListener(this);
        return widgets;
    }

    @Override
    public void refreshControls() {
        styleViewer.addSelectionChangedListener(this);
    }
    
    @Override
    public void loadValues(AppearanceValues values) {
        lineColorButton.setEnabled(true);
        widthSpinner.setEnabled(true);
        lineColorButton.setImage(values.getValue(AppearanceProperty.LINE_COLOR, Image.class));

        // Width is read as a Double and truncated, e.g. 2.0 becomes 2; the Spinner keeps its
        // selection within 1 to 10.
        widthSpinner.setSelection(values.getValue(AppearanceProperty.LINE_WIDTH, Double.class).intValue());
        String lineStyle = values.getValue(AppearanceProperty.LINE_STYLE, String.class);
        // A missing style becomes an empty string, which matches none of the four ids, so the
        // viewer shows no style.
        styleViewer.setSelection(new StructuredSelection(lineStyle != null ? lineStyle : "")); //$NON-NLS-1$
    }
    
    @Override
    public void refreshValues(AppearanceValues values) {
        // Disables the color button and spinner and refreshes the swatch image, but leaves the
        // width and style as last loaded.
        lineColorButton.setEnabled(false);
        widthSpinner.setEnabled(false);
        lineColorButton.setImage(values.getValue(AppearanceProperty.LINE_COLOR, Image.class));
    }
    
    @Override
    public void setElements(List<DiagramObject> elements) {
    }

}
