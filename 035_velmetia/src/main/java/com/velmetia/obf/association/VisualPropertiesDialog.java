/*
 * Lets the user edit a diagram visual style (font face and size, bold, italic, four colors and
 * line width) in a title-area dialog and builds a new style when OK is pressed. createDialogArea
 * creates the widgets and then calls populateControls to load them from the optional initial
 * style. Each widget listener records its edit in pendingChanges and leaves every style object
 * alone. okPressed copies the initial style's set values into a fresh VisualStyle, overlays the
 * recorded edits and stores the result for getResultStyle. The revert button reloads the controls
 * and drops the recorded edits, and ColorPickerListener serves the four color buttons.
 */
package com.velmetia.obf.association;

import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.DiagramsFactory;
import com.velmetia.diagrams.util.Color;
import com.velmetia.diagrams.util.UtilFactory;
import com.velmetia.diagram.ui.ImageColorRegistry;
import com.velmetia.diagram.ui.ImageKey;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.diagrams.plugin.DiagramPlugin;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

/**
 * A dialog for editing visual properties of a decoration context
 *
 */
public class VisualPropertiesDialog extends TitleAreaDialog {
	
	private Combo fontCombo;
	private Combo fontSizeCombo;
	
	private Button boldButton;
	private Button italicButton;
	private Spinner lineWidthSpinner;
	
	private Button lineColorButton;
	private Button fontColorButton;
	private Button bgStartColorButton;
	private Button bgEndColorButton;
	
	/**
	 * Edits made since the dialog opened or was last reverted, with one entry per property. A
	 * later edit of the same property replaces the value but keeps its first position. Value
	 * types: String for FONT and FONTSIZE, Boolean for BOLD and ITALIC, RGB or null for the four
	 * colors (null means the color was reset), and Integer for LINEWIDTH.
	 */
	private final Map<StyleProperty, Object> pendingChanges = new LinkedHashMap<StyleProperty, Object>();
		
	/**
	 * May be null, in which case the controls start blank and okPressed starts from an empty
	 * style; it is only read, never modified here.
	 */
	private final VisualStyle initialStyle;
	/**
	 * Assigned only by okPressed when at least one edit is pending; Cancel, or OK with no edits,
	 * leaves it unassigned.
	 */
	private VisualStyle resultStyle;
	
	/**
	 * @return the resultStyle
	 */
	public VisualStyle getResultStyle() {
		// A null return comes from Cancel or from OK without edits on a new dialog.
		return resultStyle;
	}

	/**
	 * Constructor
	 * @param parentShell
	 * A reference to the parent shell
	 */
	public VisualPropertiesDialog(Shell parentShell) {
		// Without an initial style every control starts empty and the result holds only the edits
		// the user makes.
		this(parentShell, null);
	}
	
	/**
	 * @param parentShell
	 * A reference to the parent shell
	 * @param initialStyle
	 * A style to edit the properties of
	 */
	public VisualPropertiesDialog(Shell parentShell, VisualStyle initialStyle) {
		super(parentShell);
		this.initialStyle = initialStyle;
	}
	
	/**
	 * Loads the widgets from initialStyle, falling back per property to the empty entry,
	 * unchecked, zero width or a cross swatch when a value is unset. The widgets from
	 * createDialogArea must already exist. It does not touch pendingChanges, so the revert handler
	 * clears that map separately.
	 */
	protected void populateControls() {
		if(initialStyle != null) {
			if(initialStyle.getFontFace() != null) {
				fontCombo.setText(initialStyle.getFontFace());
			} else {
				// Index 0 is the empty entry that getFontNames keeps first after sorting.
				fontCombo.select(0);
			}
			
			if(initialStyle.getFontSize() != null) {
				// The Integer is shown as its decimal text, e.g. size 12 becomes "12", one of the
				// list entries.
				fontSizeCombo.setText(initialStyle.getFontSize().toString());
			} else {
				fontSizeCombo.select(0);
			}
			
			if(initialStyle.getItalic() != null) {
				italicButton.setSelection(initialStyle.getItalic());
			} else {
				italicButton.setSelection(false);				
			}
			
			if(initialStyle.getBold() != null) {
				boldButton.setSelection(initialStyle.getBold());
			} else {
				boldButton.setSelection(false);
			}

			if(initialStyle.getLineWidth() != null) {
				// The model keeps width as a Double; intValue drops any fraction, so 2.5 shows as
				// 2.
				lineWidthSpinner.setSelection(initialStyle.getLineWidth().intValue());
			} else {
				lineWidthSpinner.setSelection(0);				
			}
			
			
			// Every color in this dialog is shown as a 25x15 swatch image taken from the plugin's
			// registry.
			ImageColorRegistry registry = DiagramPlugin.getInstance().getRegistry();
			Display display = getShell().getDisplay();
			
			if(initialStyle.getLineColor() != null) {
				Color lineColor = initialStyle.getLineColor();
				// Model colors carry separate red, green and blue components; they are repacked as
				// an SWT RGB to key the swatch image.
				RGB lineColorRgb = new RGB(lineColor.getRed(), lineColor.getGreen(), lineColor.getBlue());
				lineColorButton.setImage(registry.getKeyedImage(display, new ImageKey(new Dimension(25, 15), lineColorRgb)));
			} else {
				// A cross image marks a color that is unset.
				lineColorButton.setImage(registry.getCrossImage(new Dimension(25, 15), display));
			}
			
			if(initialStyle.getFontColor() != null) {
				Color fontColor = initialStyle.getFontColor();
				RGB fontColorRgb = new RGB(fontColor.getRed(), fontColor.getGreen(), fontColor.getBlue());
				fontColorButton.setImage(registry.getKeyedImage(display, new ImageKey(new Dimension(25, 15), fontColorRgb)));
			} else {
				fontColorButton.setImage(registry.getCrossImage(new Dimension(25, 15), display));
			}
			
			if(initialStyle.getFillColor() != null) {
				Color fillStartColor = initialStyle.getFillColor();
				RGB startColorRgb = new RGB(fillStartColor.getRed(), fillStartColor.getGreen(), fillStartColor.getBlue());
				bgStartColorButton.setImage(registry.getKeyedImage(display, new ImageKey(new Dimension(25, 15), startColorRgb)));
			} else {
				bgStartColorButton.setImage(registry.getCrossImage(new Dimension(25, 15), display));
			}
			
			if(initialStyle.getGradientToColor() != null) {
				Color fillEndColor = initialStyle.getGradientToColor();
				RGB endColorRgb = new RGB(fillEndColor.getRed(), fillEndColor.getGreen(), fillEndColor.getBlue());
				bgEndColorButton.setImage(registry.getKeyedImage(display, new ImageKey(new Dimension(25, 15), endColorRgb)));
			} else {
				bgEndColorButton.setImage(registry.getCrossImage(new Dimension(25, 15), display));
			}
			
		} else {
			// With no initial style, the same defaults as the per-property fallbacks above are
			// used.
			fontCombo.select(0);
			fontSizeCombo.select(0);
			italicButton.setSelection(false);
			boldButton.setSelection(false);
			lineWidthSpinner.setSelection(0);
			
			ImageColorRegistry registry = DiagramPlugin.getInstance().getRegistry();
			Display display = getShell().getDisplay();
			lineColorButton.setImage(registry.getCrossImage(new Dimension(25, 15), display));
			fontColorButton.setImage(registry.getCrossImage(new Dimension(25, 15), display));
			bgStartColorButton.setImage(registry.getCrossImage(new Dimension(25, 15), display));
			bgEndColorButton.setImage(registry.getCrossImage(new Dimension(25, 15), display));
		}
	}
	
	/*
	 * 
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#okPressed()
	 */
	@Override
	protected void okPressed() {
		// With no edits OK just closes, leaving resultStyle unassigned rather than holding a copy
		// of the initial style.
		if(!pendingChanges.isEmpty()) {
			// A new style is built instead of changing initialStyle, so the object passed in is
			// not altered by this method.
			VisualStyle styleDc = DiagramsFactory.eINSTANCE.createVisualStyle();			
			// First copy every property the initial style has set, so the loop below overrides
			// only what the user changed.
			if(initialStyle != null) {
				if(initialStyle.getFillColor() != null) {
					Color backgroundColor = initialStyle.getFillColor();
					// Each color is copied into a new Color rather than sharing the instance
					// held by initialStyle.
					Color fillStartColor = UtilFactory.eINSTANCE.createColor();
					fillStartColor.setRed(backgroundColor.getRed());
					fillStartColor.setGreen(backgroundColor.getGreen());
					fillStartColor.setBlue(backgroundColor.getBlue());
					styleDc.setFillColor(fillStartColor);
				}
				
				if(initialStyle.getGradientToColor() != null) {
					Color gradientColor = initialStyle.getGradientToColor();
					Color fillEndColor = UtilFactory.eINSTANCE.createColor();
					fillEndColor.setRed(gradientColor.getRed());
					fillEndColor.setGreen(gradientColor.getGreen());
					fillEndColor.setBlue(gradientColor.getBlue());
					styleDc.setGradientToColor(fillEndColor);
				}
				
				if(initialStyle.getFontColor() != null) {
					Color fontColor = initialStyle.getFontColor();
					Color newFontColor = UtilFactory.eINSTANCE.createColor();
					newFontColor.setRed(fontColor.getRed());
					newFontColor.setGreen(fontColor.getGreen());
					newFontColor.setBlue(fontColor.getBlue());
					styleDc.setFontColor(newFontColor);
				}
				
				if(initialStyle.getLineColor() != null) {
					Color lineColor = initialStyle.getLineColor();
					Color newLineColor = UtilFactory.eINSTANCE.createColor();
					newLineColor.setRed(lineColor.getRed());
					newLineColor.setGreen(lineColor.getGreen());
					newLineColor.setBlue(lineColor.getBlue());
					styleDc.setLineColor(newLineColor);
				}			
				
				// Boolean, Double, String and Integer values are immutable, so they are passed
				// across directly without copying.
				if(initialStyle.getBold() != null) {
					styleDc.setBold(initialStyle.getBold());	
				}
				
				if(initialStyle.getItalic() != null) {
					styleDc.setItalic(initialStyle.getItalic());
				}
				
				if(initialStyle.getLineWidth() != null) {
					styleDc.setLineWidth(initialStyle.getLineWidth());
				}
				
				if(initialStyle.getFontFace() != null) {
					styleDc.setFontFace(initialStyle.getFontFace());
				}
				
				if(initialStyle.getFontSize() != null) {
					styleDc.setFontSize(initialStyle.getFontSize());
				}
			}
			
			// Edits are applied in the order first recorded; each property occurs once, so the
			// order does not change the result.
			Iterator<StyleProperty> changedProps = pendingChanges.keySet().iterator();
			while(changedProps.hasNext()) {
				StyleProperty property = changedProps.next();
				Object value = pendingChanges.get(property);
				
				switch (property) {
					case FONT:
						// the empty entry stands for "no font"
						styleDc.setFontFace(((String) value).isEmpty() ? null : (String) value);
						break;
					case FONTSIZE:
						// the empty entry stands for "no font size"
						if (((String) value).isEmpty()) {
							styleDc.setFontSize((Integer) null);
						} else {
							// Every non-empty combo item is a digit string, so parseInt succeeds;
							// e.g. "14" becomes Integer 14.
							styleDc.setFontSize(Integer.valueOf(Integer.parseInt((String) value)));
						}
						break;
					case BOLD:
						// The value is the Boolean boxed from the check box selection when it was
						// toggled.
						styleDc.setBold((Boolean) value);
						break;
					case ITALIC:
						styleDc.setItalic((Boolean) value);
						break;
					case FONTCOLOR:
						// A null value comes from a reset button and clears the color in the
						// result, even if the initial style had one.
						if (value != null) {
							RGB rgb = (RGB) value;
							Color fontColor = UtilFactory.eINSTANCE.createColor();
							fontColor.setRed(rgb.red);
							fontColor.setGreen(rgb.green);
							fontColor.setBlue(rgb.blue);
							styleDc.setFontColor(fontColor);
						} else {
							styleDc.setFontColor((Color) null);	
						}
						break;
					case BG_STARTCOLOR:
						if (value != null) {
							RGB rgb = (RGB) value;
							Color bgColor = UtilFactory.eINSTANCE.createColor();
							bgColor.setRed(rgb.red);
							bgColor.setGreen(rgb.green);
							bgColor.setBlue(rgb.blue);
							styleDc.setFillColor(bgColor);
						} else {
							styleDc.setFillColor((Color) null);	
						}
						break;
					case BG_ENDCOLOR:
						if (value != null) {
							RGB rgb = (RGB) value;
							Color bgColor = UtilFactory.eINSTANCE.createColor();
							bgColor.setRed(rgb.red);
							bgColor.setGreen(rgb.green);
							bgColor.setBlue(rgb.blue);
							styleDc.setGradientToColor(bgColor);
						} else {
							styleDc.setGradientToColor((Color) null);	
						}
						break;
					case LINECOLOR:
						if (value != null) {
							RGB rgb = (RGB) value;
							Color lineColor = UtilFactory.eINSTANCE.createColor();
							lineColor.setRed(rgb.red);
							lineColor.setGreen(rgb.green);
							lineColor.setBlue(rgb.blue);
							styleDc.setLineColor(lineColor);
						} else {
							styleDc.setLineColor((Color) null);	
						}						
						break;
					case LINEWIDTH:
						// The spinner's Integer becomes a Double width, e.g. 3 becomes 3.0.
						styleDc.setLineWidth(new Double(((Integer) value).intValue()));
						break;
					// Properties without a case here, such as IMAGE, leave the built style as
					// copied from the initial one.
					default:
						break;
				}
			}
			resultStyle = styleDc;
		}
		
		// The superclass closes the dialog with the OK return code after resultStyle has been
		// stored.
		super.okPressed();
	}

	/*
	 * 
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle(Messages.VisualPropertiesDialog_0);
		setMessage(Messages.VisualPropertiesDialog_1);
						
		// Controls go in a one-column container inside the superclass area, holding a font row and
		// a color block.
		Composite area = (Composite) super.createDialogArea(parent);
		
		Composite container = new Composite(area, SWT.NONE);		
		GridLayout gl_container = new GridLayout(1, false);
		container.setLayout(gl_container);
		
		Composite fontComp = new Composite(container, SWT.NONE);
		// Five columns: font combo, size combo, a blank spacer label, bold and italic.
		GridLayout gl_fontComp = new GridLayout(5, false);
		fontComp.setLayout(gl_fontComp);		
					
		// Read-only, so only the listed names can be chosen.
		fontCombo = new Combo(fontComp, SWT.DROP_DOWN | SWT.READ_ONLY);
		fontCombo.setItems(getFontNames());		
		fontCombo.addSelectionListener(new SelectionAdapter() {
			
			/* 
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Records the raw text; the empty entry is turned into "no font" only in
				// okPressed.
				pendingChanges.put(StyleProperty.FONT, fontCombo.getText());
			}			
		});
		
		fontSizeCombo = new Combo(fontComp, SWT.DROP_DOWN | SWT.READ_ONLY);
		// The empty first item stands for no size and is what index 0 selects in populateControls.
		fontSizeCombo.setItems(new String[] { "", "7", "8", "9", "10", "11", "12", "14", "16", "18", "20", "22", "24", "26", "28", "36", "48", "72" });
		fontSizeCombo.addSelectionListener(new SelectionAdapter() {
			
			/* 
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				pendingChanges.put(StyleProperty.FONTSIZE, fontSizeCombo.getText());
			}			
		});		
		
		// Fills the third grid column as a spacer between the size combo and the check boxes.
		new Label(fontComp, SWT.NONE);
		
		boldButton = new Button(fontComp, SWT.CHECK);
		boldButton.setText(Messages.VisualPropertiesDialog_2);
		boldButton.addSelectionListener(new SelectionAdapter() {

			/* 
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Records the state after the toggle; toggling twice leaves an entry equal to the
				// starting value, which still counts as an edit in okPressed.
				pendingChanges.put(StyleProperty.BOLD, boldButton.getSelection());
				
			}			
		});
		
		italicButton = new Button(fontComp, SWT.CHECK);
		italicButton.setText(Messages.VisualPropertiesDialog_3);
		italicButton.addSelectionListener(new SelectionAdapter() {

			/* 
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				pendingChanges.put(StyleProperty.ITALIC, italicButton.getSelection());
			}			
		});
		
		Composite colorComp = new Composite(container, SWT.NONE);		
		// Five columns, so the four color buttons and the spinner make the first row and the four
		// reset buttons fill the second row under their color buttons.
		GridLayout gl_colorComp = new GridLayout(5, false);
		colorComp.setLayout(gl_colorComp);
		colorComp.setBackground(container.getBackground());
		
		// Held in final locals so the anonymous reset listeners below can use them.
		final ImageColorRegistry imageProvider = DiagramPlugin.getInstance().getRegistry();
		final Display display = getShell().getDisplay();
					
		bgStartColorButton = new Button(colorComp, SWT.PUSH);
		bgStartColorButton.setText(Messages.VisualPropertiesDialog_4);			
		// Opens a color picker and records the chosen RGB under BG_STARTCOLOR.
		bgStartColorButton.addSelectionListener(new ColorPickerListener(bgStartColorButton, 
																		Messages.VisualPropertiesDialog_5, 
																		StyleProperty.BG_STARTCOLOR));
		// Starts with the cross swatch; populateControls replaces it when the initial style has
		// this color.
		bgStartColorButton.setImage(imageProvider.getCrossImage(new Dimension(25, 15), display));
		
		bgEndColorButton = new Button(colorComp, SWT.PUSH);
		bgEndColorButton.setText("Fill end color");
		bgEndColorButton.addSelectionListener(new ColorPickerListener(bgEndColorButton, 
																	  "Choose background end color", 
																	  StyleProperty.BG_ENDCOLOR));
		bgEndColorButton.setImage(imageProvider.getCrossImage(new Dimension(25, 15), display));
		
		fontColorButton = new Button(colorComp, SWT.PUSH);
		fontColorButton.setText(Messages.VisualPropertiesDialog_6);
		fontColorButton.addSelectionListener(new ColorPickerListener(fontColorButton, 
																	 Messages.VisualPropertiesDialog_7, 
																	 StyleProperty.FONTCOLOR));
		fontColorButton.setImage(imageProvider.getCrossImage(new Dimension(25, 15), display));
		
		
		lineColorButton = new Button(colorComp, SWT.PUSH);
		lineColorButton.setText(Messages.VisualPropertiesDialog_8);
		lineColorButton.addSelectionListener(new ColorPickerListener(lineColorButton, 
																	 Messages.VisualPropertiesDialog_9,
																	 StyleProperty.LINECOLOR));
		lineColorButton.setImage(imageProvider.getCrossImage(new Dimension(25, 15), display));

		lineWidthSpinner = new Spinner(colorComp, SWT.BORDER);
		// Arguments are selection, minimum, maximum, digits, increment and page increment: a width
		// from 1 to 10 in steps of 1 with no decimals.
		lineWidthSpinner.setValues(1, 1, 10, 0, 1, 1);
		lineWidthSpinner.setDragDetect(false);
		lineWidthSpinner.setToolTipText(Messages.VisualPropertiesDialog_10);
		lineWidthSpinner.addSelectionListener(new SelectionAdapter() {			
			/* 
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {				
				// Stored as a boxed Integer; okPressed converts it to Double.
				pendingChanges.put(StyleProperty.LINEWIDTH, 
								   Integer.valueOf(lineWidthSpinner.getSelection()));
			}			
		});
		
		final String labelText = Messages.VisualPropertiesDialog_12;
		// Height in pixels for each reset button's grid cell.
		final int heightHint = 18;
		
		final Button bgStartColorResetButton = new Button(colorComp, SWT.PUSH);
		bgStartColorResetButton.setText(labelText);		
		bgStartColorResetButton.addSelectionListener(new SelectionAdapter() {			
		/*
		 * (non-Javadoc)
		 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
		 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A null entry makes okPressed clear this color; the swatch shows a cross to
				// match.
				pendingChanges.put(StyleProperty.BG_STARTCOLOR, null);
				bgStartColorButton.setImage(imageProvider.getCrossImage(new Dimension(25, 15), display));
			}			
		});

		// Each reset button gets its own GridData, since SWT layout data must not be shared
		// between controls.
		GridData gd = new GridData();
		gd.heightHint = heightHint;
		gd.horizontalAlignment = SWT.FILL;
		
		bgStartColorResetButton.setLayoutData(gd);
		
		final Button bgEndColorResetButton = new Button(colorComp, SWT.PUSH);
		bgEndColorResetButton.setText(labelText);

		bgEndColorResetButton.addSelectionListener(new SelectionAdapter() {			
			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Same reset pattern as the fill start button, for the gradient end color.
				pendingChanges.put(StyleProperty.BG_ENDCOLOR, null);
				
				bgEndColorButton.setImage(imageProvider.getCrossImage(new Dimension(25, 15), display));
			}			
		});

		gd = new GridData();
		gd.heightHint = heightHint;
		gd.horizontalAlignment = SWT.FILL;		
		
		bgEndColorResetButton.setLayoutData(gd);
		
		final Button fontColorResetButton = new Button(colorComp, SWT.PUSH);
		fontColorResetButton.setText(labelText);

		fontColorResetButton.addSelectionListener(new SelectionAdapter() {			
			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Same reset pattern, clearing the font color.
				pendingChanges.put(StyleProperty.FONTCOLOR, null);
				
				fontColorButton.setImage(imageProvider.getCrossImage(new Dimension(25, 15), display));
			}			
		});

		gd = new GridData();
		gd.heightHint = heightHint;
		gd.horizontalAlignment = SWT.FILL;
		
		fontColorResetButton.setLayoutData(gd);

		final Button lineColorResetButton = new Button(colorComp, SWT.PUSH);
		lineColorResetButton.setText(labelText);		
		lineColorResetButton.addSelectionListener(new SelectionAdapter() {			
			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Same reset pattern, clearing the line color.
				pendingChanges.put(StyleProperty.LINECOLOR, null);
				
				lineColorButton.setImage(imageProvider.getCrossImage(new Dimension(25, 15), display));
			}			
		});

		gd = new GridData();
		gd.heightHint = heightHint;
		gd.horizontalAlignment = SWT.FILL;
		
		lineColorResetButton.setLayoutData(gd);
				
		// Runs last, after every control it writes to exists.
		populateControls();
		
		return area;
	}

	/* 
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Adds Revert after the standard OK and Cancel buttons.
		super.createButtonsForButtonBar(parent);
		
		// The id only identifies the button; the listener below does the work, and the button is
		// not the default.
		Button revertButton = createButton(parent, IDialogConstants.RETRY_ID, Messages.VisualPropertiesDialog_11, false);
		revertButton.addSelectionListener(new SelectionAdapter() {
			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Reloads the controls from initialStyle, then drops the pending edits, so a later
				// OK builds no style unless new edits are made.
				populateControls();
				pendingChanges.clear();
			}
		});
	}
	
	/**
	 * Generates an array of sorted font names specific to the current platform
	 * @return
	 * The array of font names
	 */
	protected String[] getFontNames() {
		// The second argument asks for scalable fonts; several FontData entries may share one
		// name, hence the duplicate check below.
		FontData[] fontList = getShell().getDisplay().getFontList(null, true);
		
		List<String> faces = new ArrayList<String>();
		// The empty entry stands for no font; after sorting it stays at index 0 because the empty
		// string sorts before any other.
		faces.add(""); // NON-NLS-1
		
		for (int i = 0; i < fontList.length; i++) {
			final String name = fontList[i].getName();
			// Skips null names, names starting with "@" and repeats; contains scans the list, so
			// the cost grows with the square of the font count.
			if ((name != null) && !name.startsWith("@") && !faces.contains(name))
				faces.add(name);
		}
		
		String[] faceNames = faces.toArray(new String[faces.size()]);
		// Natural String order is case-sensitive, so e.g. "Zapf" sorts before "arial".
		Arrays.sort(faceNames);

		return faceNames;
	}
	
	/**
	 * Keys for pendingChanges; the switch in okPressed decides how each value is applied.
	 */
	protected static enum StyleProperty {
		FONT,
		FONTSIZE,
		BOLD,
		ITALIC,
		FONTCOLOR,
		BG_STARTCOLOR,
		BG_ENDCOLOR,
		LINECOLOR,
		LINEWIDTH,
		IMAGE,		
	}
	
	/**
	 * Shared by the four color buttons; each instance holds its button, the picker title and the
	 * property its choice is recorded under.
	 */
	protected final class ColorPickerListener extends SelectionAdapter {
		
		private final Button button;
		private final String title;
		private final StyleProperty property;
				
		private ColorPickerListener(Button button, String title, StyleProperty property) {
			super();
			this.button = button;
			this.title = title;
			this.property = property;
		}

		/*
		 * (non-Javadoc)
		 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
		 */
		@Override
		public void widgetSelected(SelectionEvent e) {
			// The picker is opened with this dialog's shell as its parent.
			ColorDialog cd = new ColorDialog(getShell());
			cd.setText(title);

			// Pre-selects the color last picked through this button, kept as the button's data;
			// without such data the picker opens on its own default.
			if (button.getData() instanceof org.eclipse.swt.graphics.Color) {
				cd.setRGB(((org.eclipse.swt.graphics.Color) button.getData()).getRGB());
			} else if (button.getData() instanceof RGB) {
				cd.setRGB((RGB) button.getData());
			}

			RGB chosenColor = cd.open();
			// open returns null when the picker is cancelled; then nothing is recorded and the
			// swatch is unchanged.
			if (chosenColor != null) {
				pendingChanges.put(property, chosenColor);
				// Stored on the button so the next open starts from this color.
				button.setData(chosenColor);

				// Shows the chosen color as a 25x15 swatch, matching the swatches populateControls
				// draws.
				button.setImage(DiagramPlugin.getInstance()
											 .getRegistry()
											 .getKeyedImage(getShell()
											 .getDisplay(), 
													new ImageKey(new Dimension(25, 15),
																		 chosenColor)));
			}
		}
    }
}
