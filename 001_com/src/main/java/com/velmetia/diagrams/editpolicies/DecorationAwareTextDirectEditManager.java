/*
 * Extends the text direct-edit manager so that, when the edited feature is ElementPart.TYPE, the
 * cell editor is built reflectively from a configured content-proposal class. Its initial text is
 * resolved against the shared registry, and an info tooltip is shown when that text names no type.
 * The proposal and info decorations are placed by SideLocators on the west side of the host's
 * content figure. They are offset to line up with the left edge of the outermost figure below the
 * freeform layer. For any other feature the superclass editor is used, and both decorations are
 * hidden on feedback.
 */
package com.velmetia.diagrams.editpolicies;

import java.lang.reflect.Constructor;

import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Locator;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.tools.CellEditorLocator;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.uml2.uml.Type;

import com.velmetia.obf.contentassist.ContentProposalCellEditor;
import com.velmetia.obf.contentassist.ElementCellEditor;
import com.velmetia.obf.decorations.ControlTooltip;
import com.velmetia.obf.figures.OverlayProvider;
import com.velmetia.diagram.locators.SideLocator;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagram.ui.ElementPart;
import com.velmetia.logging.UmlLabLogger;

/**
 * A DirectEditManager that is aware of decorations near the edit control.
 */
public class DecorationAwareTextDirectEditManager
                extends TextDirectEditManager {

  /**
   * Editor class given to the constructor, kept so createCellEditorOn can look up its (Composite,
   * EditPart, DecoratedDirectEditManager) constructor.
   */
  private final Class<? extends ContentProposalCellEditor> cellEditorClass;

  public DecorationAwareTextDirectEditManager(GraphicalEditPart source, Class<? extends ContentProposalCellEditor> editorClass, CellEditorLocator locator) {
    super(source, editorClass, locator);
    this.cellEditorClass = editorClass;
  }

  @Override
  protected CellEditor createCellEditorOn(Composite composite) {
    // Only the TYPE feature gets the reflectively built editor; other features get the superclass
    // ValidatingTextCellEditor.
    if (getDirectEditFeature() == ElementPart.TYPE) {
      // the configured cell editor class is instantiated reflectively; failures are logged and yield no editor
      try {
        Constructor<? extends ContentProposalCellEditor> constructor = cellEditorClass.getConstructor(Composite.class, EditPart.class,
                        DecoratedDirectEditManager.class);
        return constructor.newInstance(composite, getEditPart(), this);
      } catch (Exception e) {
        UmlLabLogger.getInstance().log("Cell editor %s could not be created", e, cellEditorClass.getName()); //$NON-NLS-1$
        return null;
      }
    } else {
      return super.createCellEditorOn(composite);
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public void showFeedback() {
    super.showFeedback();
    // For TYPE the proposal decoration is shown, and only a non-empty String value is resolved; an
    // empty or non-String value leaves the tooltip as it was.
    if (getDirectEditFeature() == ElementPart.TYPE) {
      showContentProposal();
      Object initialValue = getTextCellEditor().getValue();
      if (initialValue instanceof String && ((String) initialValue).length() > 0) {
        ElementCellEditor textEditor = (ElementCellEditor) getTextCellEditor();
        // Resolution uses the editor's proposal adapter and proposal sources, which initCellEditor
        // in the superclass sets up for the TYPE feature.
        Type type = DiagramUtils.getSharedRegistry().resolveType((String) initialValue, textEditor.getProposalAdapter(),
                        textEditor.getProposalSources());
        ControlTooltip tooltip = getInfoHandle();
        // The tooltip is shown only when the text resolves to no type and hidden when a type is
        // found; a null handle skips both.
        if (tooltip != null) {
          if (type == null) {
            tooltip.setTooltipText(String.format(EditorMessages.DecorationAwareDirectEditManager_3, EditorMessages.DirectEditTypeLabel_3,
                            initialValue));
            tooltip.show();
          } else {
            tooltip.hide();
          }
        }
      }
    } else {
      hideContentProposal();
      hideInfo();
    }
  }

  @Override
  protected Locator createInfoLocator() {
    IFigure hostFigure = getEditPart().getFigure();
    if (hostFigure instanceof OverlayProvider) {
      hostFigure = ((OverlayProvider) hostFigure).getContentFigure();
    }
    // The proposal handle's width, in absolute coordinates, is subtracted so the info decoration
    // sits just left of it. For example, an offset of -30 and a handle width of 16 give -46.
    Rectangle handleBounds = getProposalHandle().getBounds().getCopy();
    hostFigure.translateToAbsolute(handleBounds);
    return new SideLocator(hostFigure, PositionConstants.WEST, computeOffsetX() - handleBounds.width, 0);
  }

  @Override
  protected Locator createProposalLocator() {
    IFigure hostFigure = getEditPart().getFigure();
    if (hostFigure instanceof OverlayProvider) {
      hostFigure = ((OverlayProvider) hostFigure).getContentFigure();
    }
    // The proposal decoration is shifted horizontally by computeOffsetX so it lines up with the
    // left edge of the enclosing top-level figure.
    return new SideLocator(hostFigure, PositionConstants.WEST, computeOffsetX(), 0);
  }

  /**
   * Returns the horizontal distance in absolute coordinates from the host content figure's left
   * edge to the left edge of its ancestor that sits directly on a FreeformLayer. For example, an
   * ancestor at x=100 and a host at x=140 give -40, moving a west-side decoration 40 pixels
   * further left.
   */
  private int computeOffsetX() {
    IFigure hostFigure = getEditPart().getFigure();
    if (hostFigure instanceof OverlayProvider) {
      hostFigure = ((OverlayProvider) hostFigure).getContentFigure();
    }
    IFigure parent = hostFigure.getParent();
    // Climbs until the parent's parent is a FreeformLayer, so parent ends as the figure placed
    // directly on that layer.
    while (!(parent.getParent() instanceof FreeformLayer)) {
      parent = parent.getParent();
    }
    // The ancestor is unwrapped like the host, so both rectangles measure content figures rather
    // than overlays.
    if (parent instanceof OverlayProvider) {
      parent = ((OverlayProvider) parent).getContentFigure();
    }
    Rectangle bounds = parent.getBounds().getCopy();
    Rectangle feedBounds = hostFigure.getBounds().getCopy();
    // Both rectangles are copies translated to absolute coordinates, so zoom and scrolling cancel
    // out in the difference and the figures' own bounds stay unchanged.
    parent.translateToAbsolute(bounds);
    hostFigure.translateToAbsolute(feedBounds);
    return bounds.x - feedBounds.x;
  }
}
