/*
 * Drives text direct editing of one labeled feature of a model element edit part. The editor is a
 * ValidatingTextCellEditor placed over the feature's Label, filled with its text and using its
 * font. For the TYPE feature with an ElementCellEditor, initCellEditor supplies five scope
 * requests and creates a proposal adapter. commit then adds those scopes and any proposal matching
 * the typed text to the request's extended data, next to the raw value. getDefaultFont and
 * initCellEditor both read the feature set by setDirectEditFeature.
 */
package com.velmetia.diagrams.editpolicies;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.requests.DirectEditRequest;
import org.eclipse.gef.tools.CellEditorLocator;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Namespace;

import com.velmetia.obf.contentassist.ElementCellEditor;
import com.velmetia.obf.contentassist.ValidatingTextCellEditor;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.emf.util.UmlLabUtil;
import com.velmetia.obf.scope.ScopeRequest;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagrams.editparts.AbstractModelElementEditPart;
import com.velmetia.diagram.ui.ElementPart;
import com.velmetia.diagram.ui.LabelCellEditorLocator;

/**
 * A DirectEditManager is mainly responsible for creating and maintaining the direct edit control.
 */
public class TextDirectEditManager
                extends ZoomAwareTextEditPolicy {

  /**
   * Feature being edited; when null, getDirectEditFeature defers to the superclass.
   */
  private ElementPart directEditFeature;

  public TextDirectEditManager(GraphicalEditPart source, Class<? extends TextCellEditor> editorType, CellEditorLocator locator) {
    super(source, editorType, locator);
  }

  /**
   * Return a new instance of a ValidatingTextCellEditor.
   */
  @Override
  protected CellEditor createCellEditorOn(Composite composite) {
    return new ValidatingTextCellEditor(composite, getEditPart(), this);
  }

  @Override
  protected Font getDefaultFont() {
    // The font comes from the edited feature's own figure, not the whole edit part figure, so the
    // editor text matches the label being edited.
    IFigure figure = ((AbstractModelElementEditPart) getEditPart()).findFigure(directEditFeature);
    if (figure == null) {
      UmlLabLogger.getInstance().log(EditorMessages.TextDirectEditManager_0, new NullPointerException(), directEditFeature);
      // A missing figure is logged, not thrown, and the edit part's figure font is used instead.
      return super.getDefaultFont();
    }
    return figure.getFont();
  }

  @Override
  protected void initCellEditor() {
    super.initCellEditor();
    IFigure figure = ((AbstractModelElementEditPart) getEditPart()).findFigure(directEditFeature);
    // Only a Label can be located and read. Any other figure, or none, is logged as a warning, and
    // the editor keeps its previous locator and gets no value from here.
    if (!(figure instanceof Label)) {
      UmlLabLogger.getInstance().logWarning(EditorMessages.TextDirectEditManager_1, new UnsupportedOperationException(), figure == null ? null : figure.getClass().getName());
      return;
    }
    Label label = (Label) figure;
    // The locator is replaced with one built on this label, so the editor is placed over the
    // edited text.
    setLocator(new LabelCellEditorLocator(label));
    // Only TYPE editing with an ElementCellEditor gets scope requests and a proposal adapter;
    // commit checks for that adapter before reading proposals.
    if (directEditFeature == ElementPart.TYPE && getTextCellEditor() instanceof ElementCellEditor) {
      ElementCellEditor typeEditor = ((ElementCellEditor) getTextCellEditor());
      typeEditor.setProposalSources(createEditItems(getEditPart()));
      typeEditor.createProposalAdapter();
    }

    String initialLabelText = getLabelText(label);
    // A null label text becomes an empty string, so the editor never starts with a null value.
    getTextCellEditor().setValue(initialLabelText != null ? initialLabelText : "");
  }

  /**
   * Overridable hook for the initial editor text; the base returns the label text unchanged.
   */
  protected String getLabelText(Label label) {
    return label.getText();
  }

  @SuppressWarnings("unchecked")
  public static ScopeRequest[] createEditItems(GraphicalEditPart part) {
    Element target = (Element) DiagramUtils.getModelElementOf(part);
    if (target != null) {
      Namespace space = UmlLabUtil.getNamespace(target);
      if (space == null) {
        throw new NullPointerException(String.format(EditorMessages.TextDirectEditManager_3, target));
      }
      return new ScopeRequest[] {
                      new ScopeRequest(ScopeRequest.MODEL_MEMBERS, space, EditorMessages.TextDirectEditManager_6),
                      new ScopeRequest(ScopeRequest.IMPORTS, space, EditorMessages.TextDirectEditManager_5),
                      new ScopeRequest(ScopeRequest.DIAGRAM, part, EditorMessages.TextDirectEditManager_4),
                      new ScopeRequest(ScopeRequest.MODEL, space, space.getName()),
                      new ScopeRequest(ScopeRequest.PROFILES, space, EditorMessages.TextDirectEditManager_7),
      };
    }
    UmlLabLogger.getInstance().log(EditorMessages.TextDirectEditManager_8, new IllegalStateException(), part.getClass().getSimpleName());
    return new ScopeRequest[0];
  }

  protected ValidatingTextCellEditor getTextCellEditor() {
    return (ValidatingTextCellEditor) super.getCellEditor();
  }

  /**
   * In addition to the default behaviour select the current string
   */
  @Override
  public void show() {
    super.show();
    Text text = (Text) ((TextCellEditor) getTextCellEditor()).getControl();
    text.setSelection(0, text.getSelectionText().length() + 1);
  }

  @Override
  @SuppressWarnings("unchecked")
  protected void commit() {
    DirectEditRequest request = getDirectEditRequest();
    // The raw editor value is always stored under editorValue, so handlers get the text even when
    // no proposal matches.
    request.getExtendedData().put("editorValue", getTextCellEditor().getValue());

    if (getTextCellEditor() instanceof ElementCellEditor) {
      ElementCellEditor elementCellEditor = (ElementCellEditor) getTextCellEditor();
      if (elementCellEditor.getProposalAdapter() != null) {
        request.getExtendedData().put("scopes", elementCellEditor.getProposalSources());
        // Looks up the proposal for the committed text; foundElement is added only on a match, so
        // its absence marks free text.
        NamedElement typeElement = elementCellEditor.getProposalAdapter().getProposal((String) getTextCellEditor().getValue());
        if (typeElement != null) {
          request.getExtendedData().put("foundElement", typeElement);
        }
      }
    }

    // Extended data is filled before super.commit, which sends the request to the edit part for a
    // command.
    super.commit();
  }

  /**
   * @return the direct edit feature
   */
  @Override
  protected Object getDirectEditFeature() {
    if (directEditFeature != null) {
      return directEditFeature;
    }
    return super.getDirectEditFeature();
  }

  /**
   * Sets the feature to edit; if null, the default direct edit feature is used.
   * 
   * @param feature a model element feature
   */
  public void setDirectEditFeature(ElementPart feature) {
    this.directEditFeature = feature;
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.gef.tools.DirectEditManager#getCellEditor()
   */
  @Override
  protected CellEditor getCellEditor() {
    // Delegates to getTextCellEditor, which reads super.getCellEditor, so this override does not
    // recurse.
    return getTextCellEditor();
  }
}
