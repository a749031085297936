/*
 * Shows one operation as a signature with 2-pixel spacing: visibility, name, an opening
 * parenthesis, a parameter list, the closing parenthesis, return type, multiplicity and a suffix
 * figure. The parameter list is an inner figure that puts a ", " label between parameters, so its
 * children alternate parameter and separator. Setting the return type text also rewrites the
 * closing parenthesis. Italic mode swaps the font of every label in the row and in the parameter
 * list, using an italic font cached in the plugin's font registry. Underlining swaps the border.
 */
package com.velmetia.diagrams.classdiagram.figures;

import com.velmetia.editparts.layout.OrientedStackLayout;
import com.velmetia.obf.figures.OwnedFigure;
import com.velmetia.obf.figures.SuffixFigure;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.diagrams.plugin.DiagramPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;

public class OperationFigure
    extends OwnedFigure {

    private Label closingParen;
    private Label visibilityLabel;
    private Label nameLabel;
    private Figure parameterList;
    private Label returnTypeLabel;
    private Label multiplicityLabel;
    
    private boolean bold;
    private boolean italic;
    private boolean underlined;
    
    private SeparatorBorder underlineBorder;
    private MarginBorder defaultBorder;
    private SuffixFigure suffixFigure;
    
    
    private class ParameterListFigure extends Figure {
		/**
		 * Counts parameters only. With n > 0 parameters the child list holds 2n - 1 figures, with
		 * parameters at even indexes and separators at odd ones.
		 */
		private int parameterCount;
		
		public ParameterListFigure() {
			FlowLayout layout = new FlowLayout();
			layout.setMinorSpacing(0);
			setLayoutManager(layout);
		}
		
		/** Adds a parameter and inserts a ", " separator label next to it.
		 */
		@Override
		public void add(IFigure parameter, Object constraint, int index) {
 			// An index of -1, or one past the parameter count, becomes the end of the child list.
 			index = normalizeIndex(index);	
			
			// first parameter doesn't need separator
			if (parameterCount > 0) {
				if (index == parameterCount || index == getChildren().size()) {
					// adding at end of list
					int separatorIndex = getChildren().size();
					super.add(new Label(", "), null, separatorIndex);
					super.add(parameter, constraint, separatorIndex + 1);
				} else {
					// An odd index points at a separator, so it moves on to the next parameter
					// slot. Example: index 1 in [a, ", ", b] becomes 2, which gives [a, ", ", X,
					// ", ", b].
					if (index % 2 != 0) {
						index++;
					}
					super.add(parameter, constraint, index);
					super.add(new Label(", "), null, index + 1);
				}
			} else {
				super.add(parameter, constraint, index);
			}
			
			parameterCount++;
		}
		
		/** Removes a parameter together with its adjacent separator label.
		 */
		@Override
		public void remove(IFigure figure) {
			// After the removal, the separator that followed the figure slides into its index. For
			// the last child the index steps back to the separator before it. Example: removing b
			// from [a, ", ", b] uses index 1 and leaves [a]. A lone parameter has no separator to
			// remove.
			int index = getChildren().indexOf(figure);
			if (index == getChildren().size() - 1) {
				index--;
			}
			
			super.remove(figure);
			if (parameterCount > 1) {
				super.remove((IFigure) getChildren().get(index));
			}
			
			parameterCount--;
		}

		private int normalizeIndex(int index) {
			if (index != -1	&& index != parameterCount && index > parameterCount) {
				index = -1;
			}
			if (index == -1) {
				index = getChildren().size();
			}
			return index;
		}
	}

	public OperationFigure(GraphicalEditPart owner) {
		super(owner);
		ToolbarLayout layout = new OrientedStackLayout(true);
		layout.setSpacing(2);
		layout.setObserveVisibility(true);
		setLayoutManager(layout);
		
		add(getVisibilityLabel());
		add(getNameLabel());
		add(new Label("(")); //$NON-NLS-1$
	    add(getParameterList());
		// closingParen must exist before the return type text is set, because the overriding
		// setText writes to it. The empty text below starts it as ")".
		closingParen = new Label();
		add(closingParen);
		getReturnTypeLabel().setText("");
	    add(getReturnTypeLabel());
	    getMultiplicityLabel().setText("");
	    add(getMultiplicityLabel());
		add(getSuffixFigure());
		setBorder(getDefaultBorder());
		
		
	}
	
	public SuffixFigure getSuffixFigure() {
		if (suffixFigure == null) {
			suffixFigure = new SuffixFigure(false);
		}
		return suffixFigure;
	}

	public Label getVisibilityLabel() {
	    if (visibilityLabel == null) {
	    		visibilityLabel = new Label();
	    }
	    return visibilityLabel;
	}

	public Label getNameLabel() {
	    if (nameLabel == null) {
	    		nameLabel = new Label();
	    }
	    return nameLabel;
	}

	public Label getReturnTypeLabel() {
	    if (returnTypeLabel == null) {
	    		returnTypeLabel = new Label() {
	    			@Override
	    			public void setText(String s) {
	    				super.setText(s);
	    				// An empty or null return type closes with ")"; any other return type gets
	    				// ") : " before it.
	    				closingParen.setText(s == null || s.length() == 0 ? ")" : ") : ");
	    			};
	    		};
	    }
	    return returnTypeLabel;
	}

	public Label getMultiplicityLabel() {
	    if (multiplicityLabel == null) {
	    		multiplicityLabel = new Label();
	    }
	    return multiplicityLabel;
	}

	public Figure getParameterList() {
	    if (parameterList == null) {
	    		parameterList = new ParameterListFigure();
	    }
	    return parameterList;
	}

	public boolean isBold() {
		return bold;
	}

	/**
	 * Only stores the flag; no font is changed here.
	 */
	public void setBold(boolean bold) {
		this.bold = bold;
	}

	public boolean isItalic() {
		return italic;
	}

	public void setItalic(boolean italic) {
		// An unchanged value returns early, so the fonts are not reapplied.
		if (this.italic == italic) {
			return;
		}
		this.italic = italic;
		updateItalicFont();
	}

	private void updateItalicFont() {
		List<Object> children = new ArrayList<Object>();
		children.addAll(getChildren());
		children.addAll(getParameterList().getChildren());
		for (Object child: children) {
			// The parameter list children are included, so the separators turn italic too. A null
			// font makes a label fall back to its parent's font.
			if (child instanceof Label) {
				((Label) child).setFont(italic ? getItalicFont() : null);
			}
		}
	}
	
	@Override
	public void setFont(Font f) {
		super.setFont(f);
		// The cached italic font was derived from the old base font, so it is dropped and rebuilt
		// on next use.
		italicFont = null;
		if (italic) {
			updateItalicFont();
		}
	}

	private Font getItalicFont() {
		if (italicFont == null) {
			Font baseFont = getFont();
			if (baseFont != null) {
				FontData[] fontData = baseFont.getFontData();
				// Only the first FontData entry is used, with SWT.ITALIC added to its existing
				// style bits.
				FontData newFontData = new FontData(fontData[0].getName(), fontData[0].getHeight(), fontData[0].getStyle()|SWT.ITALIC);
				FontRegistry fontRegistry = DiagramPlugin.getInstance().getFontRegistry();
				// Fonts are keyed by the FontData string, so figures with the same base font share
				// one registry-owned italic font.
				if (fontRegistry.hasValueFor(newFontData.toString())) {
					italicFont = fontRegistry.get(newFontData.toString());
				} else {
					fontRegistry.put(newFontData.toString(), new FontData[] { newFontData });
					italicFont = fontRegistry.get(newFontData.toString());
				}
			} else {
				// With no base font the failure is logged and null is returned, so the labels fall
				// back to the inherited font.
				UmlLabLogger.getInstance().log("Failed to create italic font for operation \"%s\": no base font available", new NullPointerException(), new Object[] { getNameLabel().getText() });
			}
		}
		return italicFont;
	}

	private Font italicFont;

	public boolean isUnderlined() {
		return underlined;
	}

	public void setUnderlined(boolean underlined) {
		// Both borders reserve one pixel at the bottom, so toggling the underline does not change
		// the figure's height.
		this.underlined = underlined;
		if (this.underlined) {
			setBorder(getUnderlineBorder());
		} else {
			setBorder(getDefaultBorder());
		}
	}

	private SeparatorBorder getUnderlineBorder() {
		if (underlineBorder == null) {
			underlineBorder = new SeparatorBorder(new Insets(0, 0, 1, 0), ColorConstants.black);
		}
		return underlineBorder;
	}

	private MarginBorder getDefaultBorder() {
		if (defaultBorder == null) {
			defaultBorder = new MarginBorder(0, 0, 1, 0);
		}
		return defaultBorder;
	}

}
