/*
 * Direct-edit manager that adds error, info and content-proposal tooltips next to its cell
 * editor's control and hands the editor's global actions to the cell editor while editing. Each
 * tooltip is built lazily on the handle layer on first request and reattached to the current
 * control on later ones; eraseFeedback hides and drops all three, so the next edit builds them
 * again. Only one instance is shown at a time: show brings down the previously active manager, and
 * initCellEditor saves the active editor's global handlers, which bringDown puts back.
 */
package com.velmetia.diagrams.editpolicies;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Locator;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.editparts.LayerManager;
import org.eclipse.gef.tools.CellEditorLocator;
import org.eclipse.gef.tools.DirectEditManager;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.CellEditorActionHandler;

import com.velmetia.obf.decorations.ControlTooltip;
import com.velmetia.diagram.locators.ControlLocator;
import com.velmetia.obf.ui.UiHelper;

/**
 * An extension of {@code DirectEditManager} that allows to use decorations.
 */
public abstract class DecoratedDirectEditManager
    extends DirectEditManager {

  private ControlTooltip errorHandle;
  private ControlTooltip proposalHandle;
  private ControlTooltip infoHandle;
  /**
   * Shared by all instances; set at the end of show and cleared in bringDown.
   */
  private static DecoratedDirectEditManager activeManager;
  /**
   * Both are non-null only between initCellEditor and bringDown.
   */
  private IActionBars actionBars;
  private CellEditorActionHandler cellEditorActionHandler;

  public DecoratedDirectEditManager(GraphicalEditPart source, Class<?> editorType, CellEditorLocator loc) {
    super(source, editorType, loc);
  }
  public DecoratedDirectEditManager(GraphicalEditPart source, Class<?> editorType, CellEditorLocator loc, Object helper) {
    super(source, editorType, loc, helper);
  }

  public ControlTooltip getErrorHandle() {
    // With no cell editor control no tooltip is built and null is returned, which is why showError
    // and showInfo check the result.
    if (errorHandle == null) {
      IFigure handleLayer = LayerManager.Helper.find(getEditPart()).getLayer(LayerConstants.HANDLE_LAYER);
      Control control = getControl();
      if (control == null)
        return null;
      Locator loc = createErrorLocator();
      if (loc != null)
        errorHandle = new ControlTooltip(handleLayer, control, loc);
      else
        errorHandle = new ControlTooltip(handleLayer, control);
      Image msg = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage();
      errorHandle.setIcon(msg);
    } else
      updateHandleControl(errorHandle);
    return errorHandle;
  }

  public ControlTooltip getInfoHandle() {
    if (infoHandle == null) {
      IFigure handleLayer = LayerManager.Helper.find(getEditPart()).getLayer(LayerConstants.HANDLE_LAYER);
      Control control = getControl();
      if (control == null)
        return null;
      Locator loc = createInfoLocator();
      if (loc != null)
        infoHandle = new ControlTooltip(handleLayer, control, loc);
      else
        infoHandle = new ControlTooltip(handleLayer, control);
      
      Image msg = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_INFORMATION).getImage();
      infoHandle.setIcon(msg);
    } else
      updateHandleControl(infoHandle);
    return infoHandle;
  }

  /**
   * Places the error icon beside the proposal icon: the gap is the proposal tooltip's preferred
   * width plus 7, so a 16-pixel-wide proposal icon gives a gap of 23. Calling getProposalHandle
   * builds the proposal tooltip too if it does not exist yet.
   */
  protected Locator createErrorLocator() {
    Control handle = getControl();
    if (handle == null)
      return null;
    ControlLocator locatorImpl = new ControlLocator(handle);
    locatorImpl.setGap(getProposalHandle().getPreferredSize().width + 7);
    return locatorImpl;
  }

  private Control getControl() {
    CellEditor cellEditor = getCellEditor();
    if (cellEditor == null)
      return null;
    return cellEditor.getControl();
  }

  /**
   * The proposal tooltip also carries the content-assist description as its tooltip text, and its
   * locator sits at the control itself with no gap.
   */
  public ControlTooltip getProposalHandle() {
    if (proposalHandle == null) {
      IFigure handleLayer = LayerManager.Helper.find(getEditPart()).getLayer(LayerConstants.HANDLE_LAYER);
      Locator loc = createProposalLocator();
      Control control = getControl();
      if (loc != null)
        proposalHandle = new ControlTooltip(handleLayer, control, loc);
      else
        proposalHandle = new ControlTooltip(handleLayer, control);
      
      Image icon = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_CONTENT_PROPOSAL).getImage();
      proposalHandle.setIcon(icon);
      proposalHandle.setTooltipText(UiHelper.getContentAssistDescription());
    } else
      updateHandleControl(proposalHandle);
    return proposalHandle;
  }

  protected Locator createProposalLocator() {
    Control control = getControl();
    if (control == null)
      return null;
    return new ControlLocator(control);
  }

  /**
   * Uses the same gap rule as createErrorLocator.
   */
  protected Locator createInfoLocator() {
    Control control = getControl();
    if (control == null)
      return null;
    ControlLocator locatorImpl = new ControlLocator(control);
    locatorImpl.setGap(getProposalHandle().getPreferredSize().width + 7);
    return locatorImpl;
  }

  /**
   * The manager shown before, this one too, is brought down first: initCellEditor then saves the
   * editor's own global handlers, not its cell editor's. The assignment must come after bringDown,
   * because bringDown resets activeManager to null.
   */
  public void show() {
    if (activeManager != null)
      activeManager.bringDown();
    super.show();
    activeManager = this;
  }

  /**
   * The cell editor's control can differ between edits; the tooltip is moved only when it differs,
   * and left alone when there is no control.
   */
  private void updateHandleControl(ControlTooltip handle) {
    Control control = getControl();
    if (control == null)
      return;
    if (handle.getControl() != control)
      handle.setControl(control);
  }

  public void showContentProposal() {
    getProposalHandle().show();
  }

  public void showInfo() {
    ControlTooltip handle = getInfoHandle();
    if (handle != null)
      handle.show();
  }

  public void showError() {
    ControlTooltip handle = getErrorHandle();
    if (handle != null)
      handle.show();
  }

  public void hideInfo() {
    // Each hide method checks its field first, so hiding never builds a tooltip that was never
    // requested.
    if (infoHandle != null)
      getInfoHandle().hide();
  }

  public void hideError() {
    if (errorHandle != null)
      getErrorHandle().hide();
  }

  public void hideContentProposal() {
    if (proposalHandle != null)
      getProposalHandle().hide();
  }

  protected void eraseFeedback() {
    super.eraseFeedback();
    hideError();
    // Hiding has to come before each null assignment, because the hide methods do nothing once
    // their field is null; the next request then builds a fresh tooltip on the current control.
    errorHandle = null;
    hideContentProposal();
    proposalHandle = null;
    hideInfo();
    infoHandle = null;
  }
  
  /**
   * Handlers the editor had before editing began, keyed by action; a null handler is stored as is
   * and put back as null.
   */
  private Map<ActionFactory, IAction> savedActionHandlers = new HashMap<ActionFactory, IAction>();
  /**
   * The eight global actions whose handlers are saved before the cell editor takes them over and
   * restored afterwards.
   */
  private static final ActionFactory[] SAVED_ACTIONS = new ActionFactory[] { ActionFactory.COPY, ActionFactory.PASTE, ActionFactory.DELETE,
    ActionFactory.SELECT_ALL, ActionFactory.CUT, ActionFactory.FIND, ActionFactory.UNDO, ActionFactory.REDO };

  @Override
  protected void initCellEditor() {
    // Needs an active workbench window, page and editor; the handlers are read from that editor's
    // action bars before CellEditorActionHandler replaces them, so bringDown can restore them.
    IEditorPart activeEditor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
    actionBars = activeEditor.getEditorSite().getActionBars();
    for (ActionFactory action: SAVED_ACTIONS) {
      savedActionHandlers.put(action, actionBars.getGlobalActionHandler(action.getId()));
    }
    cellEditorActionHandler = new CellEditorActionHandler(actionBars);
    cellEditorActionHandler.addCellEditor(getCellEditor());
    actionBars.updateActionBars();
  }

  @Override
  public void bringDown() {
    // The cell editor's handler is disposed before the saved handlers are reinstalled; clearing
    // the map and nulling actionBars make a second call skip this restore.
    if (cellEditorActionHandler != null) {
      cellEditorActionHandler.dispose();
      cellEditorActionHandler = null;
    }
    if (actionBars != null) {
      for (Entry<ActionFactory, IAction> handlerEntry: savedActionHandlers.entrySet()) {
        actionBars.setGlobalActionHandler(handlerEntry.getKey().getId(), handlerEntry.getValue());
      }
      savedActionHandlers.clear();
      actionBars.updateActionBars();
      actionBars = null;
    }
    activeManager = null;
    super.bringDown();
  }
}
