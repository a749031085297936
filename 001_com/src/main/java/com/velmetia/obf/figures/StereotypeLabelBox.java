/*
 * Figure that lays out stereotype labels in a row between guillemets. A preference decides whether
 * they are hidden, shown only as an ellipsis, or listed and cut off at a character budget. Figures
 * added from outside are not kept as direct children: they are recorded in a private list, and the
 * visible children are rebuilt from that list. A rebuild follows every add, every remove and,
 * while the box is attached, any change in the plugin preference store.
 */
package com.velmetia.obf.figures;

import com.velmetia.diagram.locators.ShrinkingToolbarLayout;
import com.velmetia.diagrams.NamedAttribute;
import com.velmetia.diagrams.editor.DiagramsEditorPlugin;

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

public class StereotypeLabelBox extends Figure implements IPropertyChangeListener {

    /**
     * When true, refresh() does nothing; add, remove and preference changes still trigger
     * rebuilds.
     */
    private final boolean singleLine;
    private final Label openGuillemet;
    private final Label closeGuillemet;
    private final Label ellipsisLabel;
    private final List<IFigure> stereotypeFigures;
    /**
     * Set only while rebuild runs removeAll, so remove() can tell internal clearing apart from a
     * caller removing a stereotype.
     */
    private boolean rebuilding;

    public StereotypeLabelBox(final boolean singleLine) {
        openGuillemet = new Label("\u00AB");
        closeGuillemet = new Label("\u00BB");
        ellipsisLabel = new Label("...");
        stereotypeFigures = new ArrayList<IFigure>();

        this.singleLine = singleLine;
        setLayoutManager(new ShrinkingToolbarLayout(true, true));
    }

    public void refresh() {
        if (singleLine) {
            return;
        } else {
            rebuild();
        }
    }

    /**
     * The constraint and index are ignored. The figure goes to the end of the list, and its
     * visible position comes from updateChildren.
     */
    @Override
    public void add(final IFigure figure, final Object constraint, final int index) {
        stereotypeFigures.add(figure);
        rebuild();
    }

    private void rebuild() {
        rebuilding = true;
        // removeAll calls remove for each child, and without the flag the override would treat
        // each call as removing a stereotype from the list.
        removeAll();
        rebuilding = false;
        updateChildren();
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // The listener is registered only while the box is in a figure hierarchy and is removed
        // again in removeNotify.
        DiagramsEditorPlugin.getDefault().getPreferenceStore().addPropertyChangeListener(this);
    }

    @Override
    public void removeNotify() {
        DiagramsEditorPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(this);
        super.removeNotify();
    }

    private void updateChildren() {
        final IPreferenceStore preferenceStore = DiagramsEditorPlugin.getDefault().getPreferenceStore();
        final String stereotypeVisabilityPreference = preferenceStore
                .getString("com.velmetia.diagrams.editor.StereotypeVisualizationPref");
        // With the hide setting, or with no stereotypes, the box stays empty and does not even
        // show guillemets.
        if ("com.velmetia.diagrams.editor.StereotypeVisualizationPrefHide".equals(stereotypeVisabilityPreference)) {
            return;
        } else if (!stereotypeFigures.isEmpty()) {
            super.add(openGuillemet, null, -1);
            if ("com.velmetia.diagrams.editor.StereotypeVisualizationPrefEllipsis".equals(stereotypeVisabilityPreference)) {
                super.add(ellipsisLabel, null, -1);
            } else if ("com.velmetia.diagrams.editor.StereotypeVisualizationPrefAbbreviate".equals(stereotypeVisabilityPreference)) {
                // A budget of 0 turns truncation off and lists every stereotype. Example with a
                // budget of 10 and names of 4, 5 and 3 characters: the totals 4 and 9 fit and 12
                // exceeds the budget, which gives «first,second,...».
                final int nbrCharToDisplay = preferenceStore.getInt("com.velmetia.diagrams.editor.DisplayNCharsForStereotypesOnPropertiesAndOperations");
                int nbrCharDisplayed = 0;
                for (final Iterator<IFigure> it = stereotypeFigures.iterator(); it.hasNext();) {
                    final IFigure figure = it.next();
                    if (nbrCharToDisplay != 0) {
                        nbrCharDisplayed += computeNameLength(figure);
                        if (nbrCharDisplayed > nbrCharToDisplay) {
                            super.add(ellipsisLabel, null, -1);
                            break;
                        }
                    }

                    super.add(figure, null, -1);
                    if (it.hasNext())
                        super.add(new org.eclipse.draw2d.Label(","), null, -1);
                }
            }

            super.add(closeGuillemet, null, -1);
        }
    }

    private int computeNameLength(final IFigure figure) {
        // For a stereotype shown as an overlay around a name label, the length is that of the
        // stereotype's EClass name, reached through the owner edit part's model.
        if (figure instanceof OverlayFigure) {
            final OverlayFigure overlayFigure = (OverlayFigure) figure;
            final IFigure contentFigure = overlayFigure.getContentFigure();
            if (contentFigure instanceof NameLabelFigure) {
                final NameLabelFigure nameLabelFigure = (NameLabelFigure) contentFigure;
                final GraphicalEditPart ownerEditPart = nameLabelFigure.getOwner();
                if (ownerEditPart != null) {
                    final Object model = ownerEditPart.getModel();
                    if (model instanceof NamedAttribute) {
                        final NamedAttribute stereotype = (NamedAttribute) model;
                        final EObject stereotipeEObject = stereotype.getModelElement();
                        if (stereotipeEObject instanceof DynamicEObjectImpl) {
                            final DynamicEObjectImpl stereotypeDynamic = (DynamicEObjectImpl) stereotipeEObject;
                            final EClass stereotypeEClass = stereotypeDynamic.eClass();
                            if (stereotypeEClass != null)
                                return stereotypeEClass.getName().length();
                        }
                    }
                }
            }
        }

        // Otherwise the length is this figure's text if it is a Label, plus the same measure
        // summed over all of its descendants.
        int textLength = 0;
        if (figure instanceof org.eclipse.draw2d.Label) {
            final org.eclipse.draw2d.Label label = (org.eclipse.draw2d.Label) figure;
            final String text = label.getText();
            textLength = text == null ? 0 : text.length();
        }
        final Iterator<?> iterator = figure.getChildren().iterator();
        while (iterator.hasNext()) {
            final Object next = iterator.next();
            if (next instanceof IFigure) {
                final IFigure child = (IFigure) next;
                textLength += computeNameLength(child);
            }
        }
        return textLength;
    }

    @Override
    public void remove(final IFigure figure) {
        // During internal clearing, the child is only detached.
        if (rebuilding) {
            super.remove(figure);
        } else {
            // A caller's removal drops the figure from the list. If the figure is shown, a
            // neighbor is also detached: the child before it, or at index 0 or 1 the child that
            // moves into its slot. Example: with children «, A, ',', B, », removing B at index 3
            // also removes the comma at index 2. The rebuild that follows then recomputes all
            // children.
            stereotypeFigures.remove(figure);
            if (getChildren().contains(figure)) {
                final int indexOf = getChildren().indexOf(figure);
                super.remove(figure);
                if (!stereotypeFigures.isEmpty()) {
                    final int index = indexOf > 1 ? indexOf - 1 : indexOf;
                    super.remove((IFigure) getChildren().get(index));
                }
            }
            rebuild();
        }
    }

    /**
     * Any preference change triggers a rebuild, not only changes to the stereotype settings.
     */
    public void propertyChange(final PropertyChangeEvent event) {
        rebuild();
    }
}
