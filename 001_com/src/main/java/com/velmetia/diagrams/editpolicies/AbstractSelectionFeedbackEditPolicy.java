package com.velmetia.diagrams.editpolicies;

import org.eclipse.draw2d.AncestorListener;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.editpolicies.SelectionEditPolicy;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.graphics.Color;

import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.diagram.ui.ImageColorRegistry;

/**
 * @param <T>
 *                The type of {@link IFigure} being highlighted using this
 *                policy.
 */
public abstract class AbstractSelectionFeedbackEditPolicy<T extends IFigure> extends SelectionEditPolicy {

    /**
     * Initialized when the class loads, so the plugin's default instance must already exist by
     * then.
     */
    private static final ImageColorRegistry colorParser = DiagramsEditorPlugin.getDefault().getColorRegistry();
    private static final IPreferenceStore preferenceStore = DiagramsEditorPlugin.getDefault().getPreferenceStore();

    /**
     * A listener to track whenever an ancestor of the host figure is moved so
     * that the feedback figure can be updated accordingly.
     */
    private AncestorListener ancestorListener = new AncestorListener() {
        public void ancestorMoved(final IFigure ancestor) {
            // Keeps the feedback aligned when a parent figure moves or scrolls. Additions and
            // removals are ignored.
            refreshFeedback();
        }

        public void ancestorAdded(final IFigure ancestor) {
        }

        public void ancestorRemoved(final IFigure ancestor) {
        }
    };

    /**
     * The temporary feedback figure used to highlight the selection.
     */
    private T feedbackFigure = null;

    /**
     * The host figure, which is the figure being highlighted.
     * 
     * @return {@link #getHostFigure()} as the highlighted figure type.
     */
    @SuppressWarnings("unchecked")
    protected T getSelectionTarget() {
        return (T) getHostFigure();
    }

    /**
     * Get the figure used for selection target feedback.
     * 
     * @return The feedback.
     */
    protected T getFeedbackFigure() {
        return feedbackFigure;
    }

    /**
     * Hides the feedback figure by removing it from the feedback layer.
     */
    @Override
    protected void hideSelection() {
        // The guard makes repeated hides harmless. The listener is removed only if showSelection
        // added it.
        if (feedbackFigure != null) {
            removeFeedback(feedbackFigure);
            getSelectionTarget().removeAncestorListener(ancestorListener);
            feedbackFigure = null;
        }
    }

    /**
     * Shows the feedback figure by adding it to the internal feedback layer.
     */
    @Override
    protected void showSelection() {
        // Hiding first means a repeated show leaves neither a stale figure nor a second listener.
        hideSelection();
        feedbackFigure = createFeedbackFigure();
        feedbackFigure.setForegroundColor(getSelectionColor());
        // Must run after feedbackFigure is assigned, because subclasses reach it through
        // getFeedbackFigure().
        refreshFeedback();
        getSelectionTarget().addAncestorListener(ancestorListener);
        addFeedback(feedbackFigure);
    }

    /**
     * Get the selection color from the plugin preferences.
     * 
     * @return The color used when highlighting selected objects.
     */
    private Color getSelectionColor() {
        // Read on every show, so a changed preference applies at the next selection.
        final String colorName = preferenceStore.getString("com.velmetia.diagrams.editor.DefaultOuterSelectionColor"); //$NON-NLS-1$
        return colorParser.parseColor(colorName);
    }

    /**
     * Create the initial feedback figure.
     * 
     * @return The initial feedback figure.
     */
    protected abstract T createFeedbackFigure();

    /**
     * Update the feedback figure.
     */
    protected abstract void refreshFeedback();
}
