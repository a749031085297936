/*
 * Draws one operation signature as a row of parts: prefix, name, a fixed "(" label, a parameter
 * list, a closing label, colon, return type and a trailing modifiers figure. Setting the colon
 * label's text also rewrites the closing label, so the closing text depends on whether the colon
 * text is empty. Italic mode switches every direct Label child and every Label in the parameter
 * list to an italic variant of the figure font, which is cached and shared through the plugin's
 * font registry. Selection swaps a one-pixel bottom margin for a black TopBottomLineBorder with
 * the same insets.
 */
package com.velmetia.classdiagram.figure;

import com.velmetia.obf.figures.AbstractCompartmentFigure;
import com.velmetia.obf.figures.ModifiersFigure;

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

public class OperationFigure extends AbstractCompartmentFigure {

	private Label prefixLabel;

	private Label nameLabel;

	private Label closingLabel;

	private Figure parameterList;

	private Label colonLabel;

	private Label typeLabel;

	private boolean isStatic;

	private boolean italic;

	private boolean selected;
	private TopBottomLineBorder highlightBorder;
	private MarginBorder defaultBorder;
	private ModifiersFigure trailingFigure;

	public OperationFigure(GraphicalEditPart editPart) {
		super(editPart);

		ToolbarLayout layout = new com.velmetia.layout.StackLayout(true);
		layout.setSpacing(2);
		layout.setObserveVisibility(true);
		setLayoutManager(layout);

		add(getPrefixLabel());
		add(getNameLabel());
		add(new Label("(")); //$NON-NLS-1$
		add(getParameterList());
		// closingLabel must exist before the colon label first receives text below, because the
		// colon label's setText override writes into closingLabel; the empty text set there makes
		// it show ")".
		closingLabel = new Label();
		add(closingLabel);
		getColonLabel().setText(""); //$NON-NLS-1$
		add(getColonLabel());
		getTypeLabel().setText(""); //$NON-NLS-1$
		add(getTypeLabel());
		add(getTrailingFigure());

		setBorder(getDefaultBorder());
	}

	public ModifiersFigure getTrailingFigure() {
		if(trailingFigure==null){
			trailingFigure = new ModifiersFigure(false);
		}
		return trailingFigure;
	}

	public Label getPrefixLabel() {		
		if(prefixLabel==null){
			prefixLabel = new Label();
		}
		return prefixLabel;
	}

	public Label getNameLabel() {
		if(nameLabel==null){
			nameLabel = new Label();
		}
		return nameLabel;
	}

	public Label getColonLabel() {
		if(colonLabel==null){
			colonLabel = new Label() {
				
				public void setText(String s) {
					super.setText(s);
					// Null or empty colon text gives ")", any other text gives ") : "; for example
					// setText("") yields ")" and setText("x") yields ") : ".
					closingLabel.setText((s == null || s.length() == 0) ? ")" : ") : "); //$NON-NLS-1$ //$NON-NLS-2$
				}
			};
		}
		return colonLabel;
	}

	public Label getTypeLabel() {
		if(typeLabel==null){
			typeLabel = new Label();
		}
		return typeLabel;
	}

	public Figure getParameterList() {
		if (parameterList == null){
			parameterList = new ParameterListFigure();
		}
		return parameterList;
	}

	public boolean isStatic() {
		return isStatic;
	}

	public void setStatic(boolean isStatic) {
		this.isStatic = isStatic;
	}

	public boolean isItalic() {
		return italic;
	}

	public void setItalic(boolean italic) {
		// Returning early when the value is unchanged avoids reassigning fonts on every call.
		if(this.italic==italic){
			return;
		}
		
		this.italic = italic;

		applyItalicFont();
	}

	private void applyItalicFont() {
		List allLabels = new ArrayList();
		// Only direct children and the parameter list's children are collected; labels nested any
		// deeper are not touched.
		allLabels.addAll(getChildren());
		allLabels.addAll(getParameterList().getChildren());

		for (Object obj : allLabels) {
			// In non-italic mode each label's font is set to null, so it falls back to the font
			// inherited from its parent figure.
			if (obj instanceof Label) {
				((Label)obj).setFont(italic ? getItalicFont() : null);
			}
		}
	}

	public void setFont(Font f) {
		super.setFont(f);
		// Dropping the cached italic font makes the next getItalicFont derive it from the new base
		// font; labels are refreshed right away only while italic is on.
		italicFont = null;		
		if (italic) {
			applyItalicFont();
		}
	}
	
	private Font italicFont; 
	private Font getItalicFont() {
		// Builds the italic variant from the first FontData of the base font, keeping its name and
		// height and adding SWT.ITALIC to its style.
		if (italicFont == null) {
			Font base = getFont();
			if (base != null) {
				FontData[] data = base.getFontData();
				FontData italicFontData = new FontData(data[0].getName(), data[0].getHeight(), 
					data[0].getStyle() | SWT.ITALIC);
				FontRegistry registry = com.velmetia.obf.core.DiagramPlugin.getDefault().getFontRegistry();
				// The FontData string is the registry key, so figures with the same base font
				// share one registry entry instead of creating a font each.
				if (registry.hasValueFor(italicFontData.toString())) {
					italicFont = registry.get(italicFontData.toString());
				} else {
					registry.put(italicFontData.toString(), new FontData[]{italicFontData});
					italicFont = registry.get(italicFontData.toString());
				}				
			} else {
				// Without a base font nothing is cached and null is returned, so the labels fall
				// back to their inherited font; the failure is logged with the operation's name.
				com.velmetia.logging.UmlLabLogger.getInstance().log("Failed to create italic font for operation \"%s\": no base font available", new NullPointerException(), new Object[]{getNameLabel().getText()}); //$NON-NLS-1$
			}
		}
		return italicFont;
	}

	public boolean isSelected() {
		return selected;
	}

	/**
	 * Both borders are created once and reused, and each has a one-pixel bottom inset, so toggling
	 * selection keeps the row height unchanged.
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
		if (this.selected) {
			setBorder(getSelectedBorder());
		} else {
			setBorder(getDefaultBorder());
		}
	}

	private TopBottomLineBorder getSelectedBorder() {
		if(highlightBorder==null){
			highlightBorder = new TopBottomLineBorder(new Insets(0, 0, 1, 0), ColorConstants.black);
		}
		return highlightBorder;
	}

	private MarginBorder getDefaultBorder() {
		if(defaultBorder==null){
			defaultBorder = new MarginBorder(0, 0, 1, 0);
		}
		return defaultBorder;
	}

	/**
	 * Keeps parameters separated by ", " labels, so children alternate parameter, separator,
	 * parameter; addedCount counts parameters only, not separators.
	 */
	private class ParameterListFigure extends Figure {

		private int addedCount;

		public ParameterListFigure() {
			FlowLayout l = new FlowLayout();
			l.setMinorSpacing(0);
			setLayoutManager(l);
		}

		/**
		 * The first parameter gets no separator. An index equal to addedCount or to the child count
		 * (an append) puts a separator at the end and then the figure. Any other index is rounded up
		 * to even, and the figure goes there followed by a separator.
		 */
		public void add(IFigure figure, Object constraint, int index) {
			int ind = normalizeIndex(index);
			if (addedCount > 0) {
				// Example: with children p0, sep, p1 (size 3, addedCount 2), index 2 equals
				// addedCount, so a separator goes to position 3 and the new figure to position 4.
				if (ind == addedCount || ind == getChildren().size()) {
					int realInd = getChildren().size();
					super.add(new Label(", "), null, realInd); //$NON-NLS-1$
					super.add(figure, constraint, realInd + 1);
				} else {
					// Example: with p0, sep, p1 and index 1, ind becomes 2, giving p0, sep, new,
					// sep, p1; index 0 gives new, sep, p0, sep, p1.
					if (ind % 2 != 0) {
						ind++;
					}
					super.add(figure, constraint, ind);
					super.add(new Label(", "), null, ind + 1); //$NON-NLS-1$
				} 
			} else {
				super.add(figure, constraint, ind);
			}
			
			addedCount++;
		}

		public void remove(IFigure figure) {
			// Drops the figure and one neighbouring separator, the one after it or, for the last
			// child, the one before it. Example: removing p1 from p0, sep, p1 sets ind to 1, and
			// child 1 is then the separator; removing p0 keeps ind 0, where the separator has
			// shifted. With a single parameter there is no separator, so only the figure goes.
			int ind = getChildren().indexOf(figure);
			if (ind == getChildren().size() - 1) {
				--ind;
			}
			super.remove(figure);
			if (addedCount > 1) {
				super.remove((IFigure)getChildren().get(ind));
			}
			addedCount--;
		}

		/**
		 * 
		 * @param index passed to add(IFigure f, Object constraint, int index) method
		 * @return real index (-1 or an index above the added count becomes the end of the children list)
		 */
		private int normalizeIndex(int index) {
			int ind = index;
			// Indexes up to addedCount are kept as given; anything above it, like -1, means append
			// at the current child count, e.g. index 5 with three children becomes 3.
			if (ind != -1 && ind != addedCount && ind > addedCount) {
				ind = -1;
			}
			if (ind == -1) {
				ind = getChildren().size();
			}
			return ind;
		}
	}
}
