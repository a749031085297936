/*
 * Routes GEF open and direct-edit requests to a parsing editor that is created on first use and
 * then reused. It also decides which text that editor shows and where the caret starts. Subclasses
 * supply the manager, the text to edit and the selection range. handleDirectEdit places the caret
 * from a mouse position or from a typed first character, or just shows the text. createLocator
 * gives subclasses a locator that scales and positions the text widget over the edited figure.
 */
package com.velmetia.directedit;

import com.velmetia.editing.parse.ParsingCellEditor;
import com.velmetia.diagrams.editparts.AbstractNodeEditPart;
import com.velmetia.diagrams.editpolicies.FigureCellEditorLocator;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.requests.SelectionRequest;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Text;

public abstract class DirectEditSupport {

	ParsingCellEditor manager;

	public boolean isDirectEditRequest(Request request) {
		return RequestConstants.REQ_OPEN == request.getType()
				|| RequestConstants.REQ_DIRECT_EDIT == request.getType();
	}

	public void handleRequest(Request request, IFigure figure,
			AbstractNodeEditPart editPart) {
		// An open request is handled as a direct edit without an edit part, and a direct-edit
		// request with a null edit part is ignored.
		if (request.getType() == RequestConstants.REQ_OPEN) {
			handleOpen(request, figure);
		} else if (request.getType() == RequestConstants.REQ_DIRECT_EDIT && editPart != null) {
			handleDirectEdit(request, figure, editPart);
		}
	}

	protected abstract ParsingCellEditor createManager();

	protected FigureCellEditorLocator createLocator(final IFigure editedFigure,
			IFigure topLevelLabel, final ZoomManager zoomManager) {
		FigureCellEditorLocator locator = new FigureCellEditorLocator(topLevelLabel) {
			private Font scaledFont;

			public void relocate(CellEditor celleditor) {
				if (celleditor == null) {
					return;
				}
				double zoom = zoomManager.getZoom();

				Text text = (Text) celleditor.getControl();

				// scale the label font by the zoom factor
				Font ffont = editedFigure.getFont();
				// Each relocation builds a font scaled by the zoom and set to normal style: height
				// 10 becomes 15 at zoom 1.5 and 7 at zoom 0.75 after truncation. The new font is
				// set on the widget before the previous scaled font is disposed, so the widget
				// never holds a disposed font.
				if (ffont != null) {
					FontData[] ffontdata = ffont.getFontData();
					for (FontData data : ffontdata) {
						data.setHeight((int) (zoom * data.getHeight()));
						data.setStyle(SWT.NORMAL);
					}
					Font oldFont = scaledFont;
					scaledFont = new Font(text.getDisplay(), ffontdata);
					text.setFont(scaledFont);
					if (oldFont != null && !oldFont.isDisposed()) {
						oldFont.dispose();
					}
				}

				// getCopy is needed because translateToAbsolute changes the rectangle in place.
				// The widget then takes the figure's absolute position, the larger of its
				// preferred width and the figure's width, and its own preferred height.
				Rectangle rect = editedFigure.getBounds().getCopy();
				Point pref = text.computeSize(SWT.DEFAULT, SWT.DEFAULT);
				editedFigure.translateToAbsolute(rect);
				text.setBounds(rect.x, rect.y, (pref.x > rect.width) ? pref.x
						: rect.width, pref.y);
			}
		};
		return locator;
	}

	private void handleOpen(Request request, IFigure figure) {
		handleDirectEdit(request, figure, null);
	}

	private void handleDirectEdit(Request request, IFigure figure,
			AbstractNodeEditPart editPart) {
		ParsingCellEditor manager = getManager();
		String originalText = getEditText(request);
		if (request instanceof SelectionRequest) {
			org.eclipse.draw2d.geometry.Point location = ((SelectionRequest) request).getLocation();
			Rectangle bounds = figure.getBounds();
			int xpos = location.x - bounds.getTopLeft().x;
			int ypos = location.y - bounds.getTopLeft().y;
			Point cursorPosition = computeCaretPosition(originalText,
					new Point(xpos, ypos), figure);
			manager.showTextAt(originalText, cursorPosition);
		} else if (editPart != null) {
			Point range = getSelectionRange(originalText);
			Object firstChar = request.getExtendedData().get(
					"directEditInitialCharacter");
			// With no typed character, or a carriage return, the text is kept and the caret goes
			// to the end of the selection range. Otherwise the typed character replaces that
			// range: "foo: int" with range (5,8) and 'S' becomes "foo: S" with the caret at 6.
			if (firstChar == null
					|| Character.valueOf('\r').equals(firstChar)) {
				manager.showTextAt(originalText, new Point(range.y, range.y));
			} else {
				String before = originalText.substring(0, range.x);
				String newText = before + firstChar
						+ originalText.substring(range.y, originalText.length());
				String beforeAndFirstChar = before + firstChar;
				int caretPosition = beforeAndFirstChar.length();
				manager.showTextAt(newText, new Point(caretPosition,
						caretPosition));
			}
		} else {
			manager.showText(originalText);
		}
	}

	protected abstract Point getSelectionRange(String originalText);

	/**
	 * Assumes equal-width characters: 100 pixels over 10 characters gives 10 per character, so x
	 * 35 lands at caret 3. With empty text the division gives infinity or NaN, and the cast turns
	 * the result into 0.
	 */
	private Point computeCaretPosition(String originalText,
			Point pointInFigure, IFigure figure) {
		double textLength = originalText.length();
		double width = figure.getSize().width;
		double charLength = width / textLength;
		int caretPosition = (int) (pointInFigure.x / charLength);
		return new Point(caretPosition, caretPosition);
	}

	public abstract String getEditText(Request request);

	private ParsingCellEditor getManager() {
		if (manager == null) {
			manager = createManager();
		}
		return manager;
	}

}
