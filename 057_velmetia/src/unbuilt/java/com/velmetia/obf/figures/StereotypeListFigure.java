package com.velmetia.obf.figures;

import com.velmetia.diagrams.NamedAttribute;
import com.velmetia.diagrams.locators.ToolbarLayoutEx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

import com.velmetia.diagrams.editor.DiagramsEditorPlugin;

/**
 * Figure representing stereotype lists in Classifier children.
 */
public class StereotypeListFigure extends Figure implements IPropertyChangeListener {

	private final boolean fixed;
	private final Label openQuote = new Label("\u00ab");
	private final Label closeQuote = new Label("\u00bb");
	private final Label ellipsisLabel = new Label("..."); //$NON-NLS-1$
	/**
	 * This is the logical stereotype list. The figure's children are regenerated from it by
	 * rebuild, with quotes, commas and ellipsis added around it.
	 */
	private final List<IFigure> stereotypes = new ArrayList<IFigure>();
	/**
	 * This is true only while rebuild clears the children, so remove() then detaches the figure
	 * without dropping it from the stereotypes list.
	 */
	private boolean clearing;

	/**
	 * The constructor.
	 * @param fixed true if the object is fixed, such as for compartments.
	 */
	public StereotypeListFigure(boolean fixed) {
		this.fixed = fixed;
		setLayoutManager(new ToolbarLayoutEx(true, true));
	}

	/**
	 * Refresh the figure unless it's fixed.
	 */
	public void refreshUnlessFixed() {
		if (fixed)
			return;
		rebuild();
	}

	@Override
	public void add(IFigure figure, Object constraint, int index) {
		// Constraint and index are ignored, and new stereotypes always go to the end.
		stereotypes.add(figure);
		rebuild();
	}

	/**
	 * Remove and re-list stereotypes.
	 */
	private void rebuild() {
		// The flag must be set before removeAll and reset before the layout adds children again.
		clearing = true;
		removeAll();
		clearing = false;
		layoutStereotypes();
	}

	@Override
	public void addNotify() {
		super.addNotify();
		// The listener is registered only while the figure is in a hierarchy. removeNotify
		// unregisters it, so the preference store does not keep detached figures.
		DiagramsEditorPlugin.getDefault().getPreferenceStore().addPropertyChangeListener(this);
	}

	@Override
	public void removeNotify() {
		DiagramsEditorPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(this);
		super.removeNotify();
	}

	/**
	 * Add the quotes and stereotype figures as the visualization preference asks for.
	 */
	private void layoutStereotypes() {
		boolean ellipsis = false;
		IPreferenceStore store = DiagramsEditorPlugin.getDefault().getPreferenceStore();
		String value = store.getString("com.velmetia.diagrams.editor.StereotypeVisualizationPref");
		// When hidden or when the list is empty, nothing is shown, not even the quotes.
		if (!"com.velmetia.diagrams.editor.StereotypeVisualizationPrefHide".equals(value) && !stereotypes.isEmpty()) {
			// open quote and stereotype names
			super.add(openQuote, null, -1);
			// Ellipsis mode shows only the quotes around "..." with no names.
			if ("com.velmetia.diagrams.editor.StereotypeVisualizationPrefEllipsis".equals(value)) {
				ellipsis = true;
			} else if ("com.velmetia.diagrams.editor.StereotypeVisualizationPrefAbbreviate".equals(value)) {
				int totalLen = 0;
				// read the DisplayNChars preference and if anything but zero,
				// then this specifies the allowed limit
				int maxCharsPerStereotype = store.getInt("com.velmetia.diagrams.editor.DisplayNCharsForStereotypesOnPropertiesAndOperations");
				for (final Iterator<IFigure> iterator = stereotypes.iterator(); iterator.hasNext();) {
					IFigure stereotype = iterator.next();

					if (maxCharsPerStereotype != 0) {
						// measure length of real names
						totalLen += measureLength(stereotype);
						if (totalLen > maxCharsPerStereotype) {
							ellipsis = true;
							break;
						}
					}

					super.add(stereotype, null, -1);
					if (iterator.hasNext())
						super.add(new Label(","), null, -1);
				}
			}
			// add quotes etc.
			if (ellipsis)
				super.add(ellipsisLabel, null, -1);
			super.add(closeQuote, null, -1);
		}
	}

	/**
	 * Recursively check the length of the list.
	 * @param stereotype the stereotype to calculate text of.
	 * @return length of stereotype including all the contained stereotypes.
	 */
	private int measureLength(IFigure stereotype) {
		// For a wrapped dynamic EObject, the EClass name length is returned at once, ignoring
		// label text and children. Otherwise the label text length is added to the children's
		// lengths.
		int estimatedLen = 0;
		// attempt getting the real EClass name
		if (stereotype instanceof OverlayFigure) {
			IFigure actual = ((OverlayFigure)stereotype).getWrappedFigure();
			if (actual instanceof EditPartFigure) {
				GraphicalEditPart editPart = ((EditPartFigure)actual).getEditPart();
				if (editPart != null) {
					Object model = editPart.getModel();
					if (model instanceof NamedAttribute) {
						EObject object = ((NamedAttribute)model).getEObject();
						if (object instanceof DynamicEObjectImpl) {
							EClass eClass = ((DynamicEObjectImpl)object).eClass();
							if (eClass != null)
								return eClass.getName().length();
						}
					}
				}
			}
		}
		// default fallback is label text
		if (stereotype instanceof Label) {
			String text = ((Label)stereotype).getText();
			estimatedLen += (text == null ? 0 : text.length());
		}
		// check stereotypes inside stereotypes
		for (Object child : stereotype.getChildren()) {
			if (child instanceof IFigure)
				estimatedLen += measureLength((IFigure)child);
		}
		return estimatedLen;
	}

	@Override
	public void remove(IFigure figure) {
		// During rebuild only the child is detached, and the stereotypes list stays as it is.
		if (clearing) {
			super.remove(figure);
		} else {
			stereotypes.remove(figure);
			if (getChildren().contains(figure)) {
				// For children «, A, ",", B and », removing A at index 1 also removes the comma
				// that follows it. Removing B at index 3 also removes the comma at index 2 before
				// it.
				int index = getChildren().indexOf(figure);
				super.remove(figure);
				// remove a pair of comma and figure
				if (!stereotypes.isEmpty()) {
					if (index > 1)
						--index;
					super.remove((IFigure) getChildren().get(index));
				}
			}
			// The children are regenerated from the list regardless, so they always end up
			// consistent with it.
			rebuild();
		}
	}

	public void propertyChange(PropertyChangeEvent event) {
		// Any change in the preference store rebuilds the figure, not only changes to stereotype
		// visualization.
		rebuild();
	}
}
