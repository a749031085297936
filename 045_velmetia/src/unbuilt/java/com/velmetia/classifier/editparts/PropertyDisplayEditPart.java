/*
 * Base for node edit parts that show a value text from getValueText on a property figure,
 * formatted according to a display preference in the plugin's preference store. The part listens
 * on that store only between activate and deactivate, and it re-renders the value whenever the
 * display preference changes.
 */
package com.velmetia.classifier.editparts;

import com.velmetia.diagrams.Multiplicity;
import com.velmetia.classdiagram.figure.AbstractPropertyFigure;
import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.obf.text.StringUtil;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

public abstract class PropertyDisplayEditPart extends com.velmetia.obf.graphical.AbstractNodeEditPart implements IPropertyChangeListener {

    @Override
    public void activate() {

        super.activate();

        DiagramsEditorPlugin.getDefault().getPreferenceStore().addPropertyChangeListener(this);
    }

    @Override
    public void deactivate() {

        // The listener is removed before super's deactivation, mirroring activate, which adds it
        // after super.
        DiagramsEditorPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(this);

        super.deactivate();
    }

    public void propertyChange(PropertyChangeEvent event) {
        // Only the display-mode key triggers a refresh; a change to the abbreviation length alone
        // does not.
        if ("com.velmetia.diagrams.editor.DisplayValuesPref".equals(event.getProperty())) {
            refreshValueLabel();
        }
    }

    protected abstract String getValueText();

    protected void refreshValueLabel() {

        AbstractPropertyFigure l_p = (AbstractPropertyFigure) getPrimaryFigure();
        String l_D = getValueText();
        IPreferenceStore l_r = DiagramsEditorPlugin.getDefault().getPreferenceStore();
        String p = l_r.getString("com.velmetia.diagrams.editor.DisplayValuesPref");

        // A null value or the hide setting removes the value figure. Any other setting shows the
        // value: ellipsis mode shows "...", abbreviate mode shows the normalised text cut to the
        // configured length, and any other value leaves the text unchanged.
        if (l_D != null
                && !"com.velmetia.diagrams.editor.DisplayValuesPrefHide".equals(p)) {

            if ("com.velmetia.diagrams.editor.DisplayValuesPrefEllipsis".equals(p)) {
                l_D = "...";
            }
            else
                if ("com.velmetia.diagrams.editor.DisplayValuesPrefAbbreviate".equals(p)) {
                    int l_n = l_r
                            .getInt("com.velmetia.diagrams.editor.DisplayNCharsForDefaultValues");
                    l_D = StringUtil.abbreviate(StringUtil.normalize(l_D), l_n);
                }

            // a multiplicity other than 1..1 needs the alternative layout
            int n = 0;
            if (getModel() instanceof com.velmetia.diagrams.MultiplicityOwner) {
                Multiplicity l_v = ((com.velmetia.diagrams.MultiplicityOwner) getModel()).getMultiplicity();
                // For example, 0..1 or 1..* sets n to 1, while 1..1 or a missing multiplicity
                // leaves it at 0.
                if (l_v != null && (l_v.getLower() != 1 || l_v.getUpper() != 1))
                    n += 1;
            }

            // The figure is added with that layout choice before its label text is set.
            l_p.addDefaultValueFigure(n);
            l_p.getDefaultValueLabel().setText(l_D);
        }
        else {
            // The text is cleared first, then the value figure is removed.
            l_p.getDefaultValueLabel().setText(null);
            l_p.removeDefaultValueFigure();
        }
    }
}
