/*
 * Builds the font row of the appearance properties: a color button, a font name combo, a size
 * combo, and bold and italic checkboxes, each writing one numbered entry to the selected elements
 * through applyToSelection. The clear button resets all five entries in a single executeCommand
 * call instead. updateControls fills every control from AppearanceValues. refreshControls only
 * clears the checkboxes, disables the color button and shows its image. getWidgets exposes the two
 * checkboxes and the two combos but not the color button.
 */
package com.velmetia.appearance;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagram.ui.DiagramConstants;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.commands.ShapeOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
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

import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.diagrams.editor.EditorMessages;

public class FontSection extends AbstractAppearanceSection {
	protected Button	fontColorButton;
	protected Button	boldButton;
	protected Button	italicButton;
	protected CCombo	fontNameCombo;
	protected CCombo	fontSizeCombo;

	public FontSection(AppearanceContext context) {
		super(context);
	}
	
	@Override
	public void createControls(Composite parent, TabbedPropertySheetWidgetFactory widgetFactory, final Shell shell) {
		CLabel fontLabel = widgetFactory.createCLabel(parent, "Font:"); //$NON-NLS-1$
		fontLabel.setLayoutData(new GridData(85, SWT.DEFAULT));
		// Image-only button that opens a color dialog with no initial color, unlike
		// FillEndColorSection.
		fontColorButton = widgetFactory.createButton(parent, null, SWT.PUSH);
		fontColorButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ColorDialog dlg = new ColorDialog(shell);
				dlg.setText(EditorMessages.AppearancePropertySection_28);
				RGB color = dlg.open();
				if (color != null) {
					// A cancelled dialog returns null and skips this, so the font color is only
					// written for a real choice.
					applyToSelection(EditorMessages.AppearancePropertySection_29, selectionProvider.getSelectedElements(), 16,
							DiagramUtils.toDiagramColor(DiagramsEditorPlugin.getDefault().getColorRegistry().getColor(color)));
				}
			}
		});
		fontNameCombo = widgetFactory.createCCombo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
		// The combo is read-only, so only names returned by getFontNames can be applied.
		fontNameCombo.setItems(getFontNames(shell));
		fontNameCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				applyToSelection(EditorMessages.AppearancePropertySection_0, selectionProvider.getSelectedElements(), 2,
						fontNameCombo.getText());
			}
		});
		GridData gridData = new GridData();
		// Span 5 gives the name combo the rest of its grid row.
		gridData.horizontalSpan = 5;
		fontNameCombo.setLayoutData(gridData);
		fontSizeCombo = widgetFactory.createCCombo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
		// The list is fixed and the combo is read-only, so the parseInt in the size listener
		// always receives one of these digit strings.
		fontSizeCombo.setItems(new String[] { "7", "8", "9", "10", "11", "12", "14", "16", "18", "20", "22", "24", "26", "28", "36", "48", "72" }); //$NON-NLS-1$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
		fontSizeCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Boxed as an Integer because applyToSelection takes the value as an object.
				applyToSelection(EditorMessages.AppearancePropertySection_18, selectionProvider.getSelectedElements(), 3,
						Integer.valueOf(Integer.parseInt(fontSizeCombo.getText())));
			}
		});
		boldButton = widgetFactory.createButton(parent, EditorMessages.AppearancePropertySection_20, SWT.CHECK);
		boldButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The checkbox's state after the click is what gets written: true when it is now
				// checked.
				applyToSelection(EditorMessages.AppearancePropertySection_21, selectionProvider.getSelectedElements(), 0, Boolean
						.valueOf(boldButton.getSelection()));
			}
		});
		italicButton = widgetFactory.createButton(parent, EditorMessages.AppearancePropertySection_22, SWT.CHECK);
		italicButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				applyToSelection(EditorMessages.AppearancePropertySection_23, selectionProvider.getSelectedElements(), 4, Boolean
						.valueOf(italicButton.getSelection()));
			}
		});

		createClearButton(parent, 1, new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// With nothing selected no command is built, so no empty reset is executed.
				if (selectionProvider.getSelectedElements().size() < 1)
					return;
				// LinkedHashMap keeps the keys in insertion order for the command. The keys 2, 3,
				// 16, 0 and 4 are the same numbers the name, size, color, bold and italic controls
				// write.
				Map properties = new LinkedHashMap();
				properties.put(2, null);
				properties.put(3, null);
				properties.put(16, null);
				// Bold and italic go back to the DiagramConstants defaults, while name, size and
				// color are set to null.
				properties.put(0, DiagramConstants.DEFAULT_BOLD);
				properties.put(4, DiagramConstants.DEFAULT_ITALIC);
				// The selection is copied into a new ArrayList, so the command keeps its own list
				// even if the selection later changes.
				selectionProvider.executeCommand("Resetting font data to default values", new ShapeOperation.Parameters(selectionProvider.getDiagramEditor(),
						new ArrayList(selectionProvider.getSelectedElements()), properties));
			}
		}, widgetFactory);
	}

	private String[] getFontNames(Shell shell) {
		// Asks the display for scalable fonts only; the null face name means all faces are listed.
		FontData[] data = shell.getDisplay().getFontList(null, true);
		List<String> names = new ArrayList<String>();
		for (FontData fontData : data) {
			String name = fontData.getName();
			// Several FontData entries can share a name, so a name is added only once, and names
			// beginning with "@" are left out. The contains check scans the whole list each time.
			if (name != null && !name.startsWith("@") && !names.contains(name)) //$NON-NLS-1$
				names.add(name);
		}
		String[] uniqueNames = names.toArray(new String[names.size()]);
		// Sorted by natural String order, which is case-sensitive.
		Arrays.sort(uniqueNames);
		return uniqueNames;
	}

	@Override
	public Collection<Widget> getWidgets() {
		// The color button is left out of this list.
		List<Widget> list = new ArrayList<Widget>();
		list.add(boldButton);
		list.add(italicButton);
		list.add(fontNameCombo);
		list.add(fontSizeCombo);
		return list;
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void updateControls(AppearanceValues values) {
		// The checkboxes are cleared first and then set from the values below.
		boldButton.setSelection(false);
		italicButton.setSelection(false);
		fontColorButton.setEnabled(true);
		// The current values are written straight into the read-only combos' text.
		fontNameCombo.setText(values.getValue(AppearanceKey.FONT, String.class));
		fontSizeCombo.setText(String.valueOf(values.getValue(AppearanceKey.FONT_SIZE, Integer.class)));
		boldButton.setSelection(values.getValue(AppearanceKey.STYLE_BOLD, Boolean.class).booleanValue());
		italicButton.setSelection(values.getValue(AppearanceKey.STYLE_ITALIC, Boolean.class).booleanValue());
		fontColorButton.setImage(values.getValue(AppearanceKey.FONT_COLOR, Image.class));
	}

	@Override
	public void refreshControls(AppearanceValues values) {
		boldButton.setSelection(false);
		italicButton.setSelection(false);
		// Unlike updateControls, this leaves the color button disabled and does not touch the name
		// and size combos.
		fontColorButton.setEnabled(false);
		fontColorButton.setImage(values.getValue(AppearanceKey.FONT_COLOR, Image.class));
	}

	@Override
	public void setElements(List<DiagramObject> elements) {

	}
}
