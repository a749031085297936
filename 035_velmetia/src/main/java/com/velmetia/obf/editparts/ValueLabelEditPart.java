/*
 * Shows a node's value text in an AbstractTypedFigure according to a display-values preference,
 * and redraws it whenever that preference changes. The part listens to the plugin's preference
 * store from activate until deactivate, and subclasses supply the text through getValueText.
 */
package com.velmetia.obf.editparts;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

import com.velmetia.diagrams.RangeLabel;
import com.velmetia.diagrams.RangeElement;
import com.velmetia.diagrams.classdiagram.figures.AbstractTypedFigure;
import com.velmetia.diagrams.editparts.AbstractNodeEditPart;
import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.obf.text.StringUtil;

public abstract class ValueLabelEditPart extends AbstractNodeEditPart implements IPropertyChangeListener {
	@Override
	public void activate() {
		super.activate();
		DiagramsEditorPlugin.getDefault().getPreferenceStore().addPropertyChangeListener(this);
	}

	@Override
	public void deactivate() {
		// The listener is removed before the superclass deactivates, in the reverse order of
		// activate.
		DiagramsEditorPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(this);
		super.deactivate();
	}

	public void propertyChange(PropertyChangeEvent event) {
		// Only changes to the display-values preference trigger a redraw; all other preference
		// keys are ignored.
		if ("com.velmetia.diagrams.editor.DisplayValuesPref".equals(event.getProperty())) {
			refreshValueLabel();
		}
	}

	protected abstract String getValueText();

	// Shows the value in full, as an ellipsis, abbreviated or not at all, depending on the preference.
	protected void refreshValueLabel() {
		AbstractTypedFigure figure = (AbstractTypedFigure) getContentFigure();
		String s = getValueText();
		IPreferenceStore preferenceStore = DiagramsEditorPlugin.getDefault().getPreferenceStore();
		String string = preferenceStore.getString("com.velmetia.diagrams.editor.DisplayValuesPref");
		// A null value or the Hide setting clears the label and hides the value section. Any other
		// setting, including an unrecognized one, shows the text, either unchanged or replaced as
		// below.
		if (s != null && !"com.velmetia.diagrams.editor.DisplayValuesPrefHide".equals(string)) {
			if ("com.velmetia.diagrams.editor.DisplayValuesPrefEllipsis".equals(string)) {
				s = "...";
			} else if ("com.velmetia.diagrams.editor.DisplayValuesPrefAbbreviate".equals(string)) {
				int maxChars = preferenceStore.getInt("com.velmetia.diagrams.editor.DisplayNCharsForDefaultValues");
				// The text is normalized first and then abbreviated to the character count stored
				// in a separate preference.
				s = StringUtil.abbreviate(StringUtil.normalize(s), maxChars);
			}
			int offset = 0;
			if (getModel() instanceof RangeElement) {
				RangeLabel multiplicity = ((RangeElement) getModel()).getCardinality();
				// The offset becomes 1 when a cardinality exists and is not exactly 1..1; for
				// example, 0..* gives 1, while 1..1 or no cardinality gives 0.
				if (multiplicity != null && (multiplicity.getMin() != 1 || multiplicity.getMax() != 1)) {
					offset++;
				}
			}
			figure.showValueSection(offset);
			figure.getValueLabel().setText(s);
		} else {
			figure.getValueLabel().setText(null);
			figure.hideValueSection();
		}
	}
}
