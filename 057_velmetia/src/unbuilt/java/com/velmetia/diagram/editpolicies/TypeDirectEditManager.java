/*
 * Specializes the text direct-edit manager for the type feature: it builds a type cell editor by
 * reflection, shows a tooltip while the entered type name cannot be resolved, and places the
 * editor relative to the enclosing top-level node figure instead of the host. The placement math
 * works in absolute coordinates and measures the host's horizontal offset from its outermost
 * ancestor below a FreeformLayer.
 */
package com.velmetia.diagram.editpolicies;

import com.velmetia.diagrams.editpolicies.DecoratedDirectEditManager;

import java.lang.reflect.Constructor;

import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Locator;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.tools.CellEditorLocator;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.uml2.uml.Type;

import com.velmetia.obf.contentassist.ElementCellEditor;
import com.velmetia.obf.celleditors.TypeCellEditor;
import com.velmetia.obf.figures.OverlayProvider;
import com.velmetia.diagrams.locators.FigureAlignmentLocator;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.diagrams.editparts.ElementPart;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.arrows.ControlTooltip;

public class TypeDirectEditManager extends TextDirectEditManager {

	/**
	 * Concrete editor class kept for reflective construction in createCellEditorOn.
	 */
	private final Class<? extends TypeCellEditor> editorClass;

	public TypeDirectEditManager(GraphicalEditPart source, Class<? extends TypeCellEditor> editorClass, CellEditorLocator locator) {
		super(source, editorClass, locator);
		this.editorClass= editorClass;
	}

	@Override
	protected CellEditor createCellEditorOn(Composite composite) {
		// Goes through getDirectEditFeature, which falls back to the superclass value when no
		// feature was set.
		if (getDirectEditFeature() == ElementPart.TYPE) {
			try {
				// The editor class needs a public constructor taking (Composite, EditPart,
				// DecoratedDirectEditManager). If it has none, or construction throws, this returns
				// null.
				Constructor<? extends TypeCellEditor> constructor= editorClass.getConstructor(Composite.class, EditPart.class, DecoratedDirectEditManager.class);
				return constructor.newInstance(composite, getEditPart(), this);
			} catch (Exception e) {
				return null;
			}
		} else {
			return super.createCellEditorOn(composite);
		}
	}

	@Override
	public void showFeedback() {
		super.showFeedback();
		if (getDirectEditFeature() == ElementPart.TYPE) {
			ensureTooltip();
			Object value= getTextEditor().getValue();
			// Empty or non-string values skip resolution and leave the tooltip as it was.
			if (value instanceof String && ((String) value).length() > 0) {
				// This cast assumes the TYPE editor is a ElementCellEditor.
				ElementCellEditor scell= (ElementCellEditor) getTextEditor();
				Type resolvedType= DiagramUtils.getTypeResolver().resolveType((String) value, scell.getScopeResolver(), scell.getProposalSources());
				ControlTooltip tooltip= getTooltip();
				if (tooltip != null) {
					// A resolvable name hides the tooltip; an unresolved one shows a message
					// formatted with the entered text.
					if (resolvedType != null) {
						tooltip.hide();
					} else {
						tooltip.setToolTipText(String.format(EditorMessages.DecorationAwareDirectEditManager_3, EditorMessages.DirectEditTypeLabel_3, value));
						tooltip.show();
					}
				}
			}
		} else {
			// Other features drop any type tooltip and use the plain feedback figure.
			hideTypeFeedback();
			showFeedbackFigure();
		}
	}

	/**
	 * Creates the locator for type cell editors, shifted left by the width of the label.
	 */
	@Override
	protected Locator createLocatorLeft() {
		IFigure hostFigure= getEditPart().getFigure();
		if(hostFigure instanceof OverlayProvider) {
			hostFigure= ((OverlayProvider) hostFigure).getContentFigure();
		}
		// Copied because translateToAbsolute changes the rectangle in place and the label's own
		// bounds must stay untouched.
		Rectangle labelBounds= getLabelFigure().getBounds().getCopy();
		hostFigure.translateToAbsolute(labelBounds);
		// Example: an offset of -30 and a label 50 wide in absolute coordinates give a horizontal
		// shift of -80.
		return new FigureAlignmentLocator(hostFigure, 8, getHorizontalOffset()-labelBounds.width, 0);
	}

	/**
	 * Creates the locator for type cell editors.
	 */
	@Override
	protected Locator createLocatorRight() {
		IFigure hostFigure= getEditPart().getFigure();
		if(hostFigure instanceof OverlayProvider) {
			hostFigure= ((OverlayProvider) hostFigure).getContentFigure();
		}
		return new FigureAlignmentLocator(hostFigure, 8, getHorizontalOffset(), 0);
	}

	/**
	 * Returns the horizontal distance between the top-level figure below the freeform layer and the host figure.
	 */
	private int getHorizontalOffset() {
		IFigure hostFigure= getEditPart().getFigure();
		if(hostFigure instanceof OverlayProvider) {
			hostFigure= ((OverlayProvider) hostFigure).getContentFigure();
		}
		IFigure containingFigure= hostFigure.getParent();
		// The climb starts at the host's parent and needs an ancestor whose parent is a
		// FreeformLayer; without one it runs into a null parent.
		while(!(containingFigure.getParent() instanceof FreeformLayer)) {
			containingFigure= containingFigure.getParent();
		}
		if(containingFigure instanceof OverlayProvider) {
			containingFigure= ((OverlayProvider) containingFigure).getContentFigure();
		}
		Rectangle nodeBounds= containingFigure.getBounds().getCopy();
		Rectangle figureBounds= hostFigure.getBounds().getCopy();
		containingFigure.translateToAbsolute(nodeBounds);
		hostFigure.translateToAbsolute(figureBounds);
		// Example: node at absolute x 100 and host at x 130 give -30, so the result is negative
		// when the host lies right of the node's left edge.
		return nodeBounds.x-figureBounds.x;
	}

}
