/*
 * Runs in-place text editing for one feature of a diagram element: it finds the label the host
 * part provides for that feature, anchors the editor over it and preloads its text, attaching
 * lookup scopes from the element's namespace when the feature is the type. On commit it records
 * the entered value, plus proposal sources and any resolved element, in the request's extended
 * data before the superclass completes the commit.
 */
package com.velmetia.diagram.editpolicies;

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

import com.velmetia.obf.celleditors.DirectEditCellEditor;
import com.velmetia.obf.contentassist.ElementCellEditor;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.obf.scopes.ScopeEntry;
import com.velmetia.diagrams.editparts.ElementPart;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagrams.editparts.TextCellEditorLocator;
import com.velmetia.obf.uml.AdapterFactoryProvider;

public class TextDirectEditManager extends DirectEditManagerBase {

	/**
	 * Feature whose figure is edited; stays null until setDirectEditFeature is called.
	 */
	private ElementPart directEditFeature;

	public TextDirectEditManager(GraphicalEditPart source,
			Class<? extends TextCellEditor> editorType, CellEditorLocator locator) {
		super(source, editorType, locator);
	}

	protected CellEditor createCellEditorOn(Composite composite) {
		return new DirectEditCellEditor(composite, getEditPart(), this);
	}

	@Override
	protected Font getFont() {
		// The host part must implement FigureProvider or the cast throws; a missing figure is
		// logged and yields a null font.
		IFigure figure= ((FigureProvider) getEditPart()).getFigureForPart(directEditFeature);
		if (figure == null) {
			UmlLabLogger.getInstance().log(EditorMessages.TextDirectEditManager_0, new NullPointerException(), new Object[] { directEditFeature });
			return null;
		}
		return figure.getFont();
	}

	@Override
	protected void initCellEditor() {
		super.initCellEditor();

		IFigure figure= ((FigureProvider) getEditPart()).getFigureForPart(directEditFeature);
		// With no Label to anchor to, the editor keeps the superclass setup: no locator change and
		// no preloaded text.
		if (!(figure instanceof Label)) {
			UmlLabLogger.getInstance().logWarning(EditorMessages.TextDirectEditManager_1, new UnsupportedOperationException(), new Object[] { figure == null ? null : figure.getClass().getName() });
			return;
		}
		Label label= (Label) figure;
		setLocator(new TextCellEditorLocator(label));
		// Scopes are attached only for the type feature and only when the editor is an
		// ElementCellEditor; refresh follows the scope change.
		if (directEditFeature == ElementPart.TYPE) {
			if (getTextEditor() instanceof ElementCellEditor) {
				ElementCellEditor scell= (ElementCellEditor) getTextEditor();
				scell.setScopes(createValidationRules(getEditPart()));
				scell.refresh();
			}
		}

		String text= getLabelText(label);
		// TextCellEditor accepts only a non-null String value, so a label without text becomes the
		// empty string.
		getTextEditor().setValue(text == null ? "" : text); //$NON-NLS-1$
	}

	protected String getLabelText(Label label) {
		return label.getText();
	}

	/**
	 * Creates the lookup scopes for the namespace of the host's model element.
	 *
	 * @param host the graphical host object.
	 */
	public static ScopeEntry[] createValidationRules(GraphicalEditPart host) {
		Element element= (Element) DiagramUtils.getModelElement(host);
		if (element != null) {
			Namespace namespace= AdapterFactoryProvider.getNamespace(element);
			if (namespace == null) {
				throw new NullPointerException(String.format(EditorMessages.TextDirectEditManager_3, element));
			}
			// Five entries come back in a fixed order: local, inherited, visible, the namespace
			// under its own name, and open; only the visible entry is keyed on the host part
			// instead of the namespace.
			ScopeEntry local= new ScopeEntry(64, namespace, EditorMessages.TextDirectEditManager_6);
			ScopeEntry inherited= new ScopeEntry(4, namespace, EditorMessages.TextDirectEditManager_5);
			ScopeEntry visible= new ScopeEntry(2, host, EditorMessages.TextDirectEditManager_4);
			ScopeEntry closedScope= new ScopeEntry(8, namespace, namespace.getName());
			ScopeEntry openScope= new ScopeEntry(16, namespace, EditorMessages.TextDirectEditManager_7);
			return new ScopeEntry[] { local, inherited, visible, closedScope, openScope };
		} else {
			UmlLabLogger.getInstance().log(EditorMessages.TextDirectEditManager_8, new IllegalStateException(), new Object[] { host.getClass().getSimpleName() });
			// A host without a model element gets an empty array after logging, so callers see no
			// scopes instead of an exception.
			return new ScopeEntry[] {};
		}
	}

	protected DirectEditCellEditor getTextEditor() {
		// Must call super.getCellEditor, because getCellEditor below is overridden to call this
		// method and would recurse.
		return (DirectEditCellEditor) super.getCellEditor();
	}

	@Override
	public void show() {
		super.show();
		final Text text= (Text) ((TextCellEditor) getTextEditor()).getControl();
		text.setSelection(0, text.getSelectionText().length() + 1);
	}

	@Override
	protected void commit() {
		DirectEditRequest request= getDirectEditRequest();
		request.getExtendedData().put("editorValue", getTextEditor().getValue());
		if (getTextEditor() instanceof ElementCellEditor) {
			ElementCellEditor scellEditor= (ElementCellEditor) getTextEditor();
			if (scellEditor.getScopeResolver() != null) {
				request.getExtendedData().put("scopes", scellEditor.getProposalSources());
				// findElement may return null; the foundElement key is then absent, so readers of
				// the request must treat a missing key as no match.
				NamedElement element= scellEditor.getScopeResolver().findElement((String) getTextEditor().getValue());
				if (element != null) {
					request.getExtendedData().put("foundElement", element);
				}
			}
		}
		super.commit();
	}

	/**
	 * @return the feature set by {@link #setDirectEditFeature(ElementPart)}, or the default one if none was set.
	 */
	@Override
	protected Object getDirectEditFeature() {
		// getFont and initCellEditor read the field directly, so they do not see the superclass
		// fallback used here.
		if (directEditFeature != null) {
			return directEditFeature;
		}
		return super.getDirectEditFeature();
	}

	/**
	 * @param feature the feature to edit.
	 */
	public void setDirectEditFeature(ElementPart feature) {
		directEditFeature= feature;
	}

	@Override
	protected CellEditor getCellEditor() {
		return getTextEditor();
	}
}
