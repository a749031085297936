/*
 * Provides the root GEF edit part for a diagram graph. It paints a gradient background figure and
 * lays child figures into a separate content pane, which is added to the "Primary Layer". Its
 * model children are the visible items followed by the visible connections. activate attaches a
 * notifying adapter to the model, and deactivate detaches that adapter and discards it, so the
 * next activation builds a new one. Attribute changes reload the gradient colours, and every
 * notification refreshes the part while it still has a root viewer. Any colour the model style
 * leaves out is taken from the editor plugin's preferences.
 */
package com.velmetia.comments;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.DiagramGraph;
import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.TextElement;
import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagram.ui.NotifyingAdapter;
import com.velmetia.diagram.editpolicies.WatermarkEditPolicy;
import com.velmetia.diagrams.locators.ConstraintForwardingLayout;
import com.velmetia.obf.overlay.LicenseOverlayEditPolicy;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.AbstractBackground;
import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LayoutAnimator;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.SnapToGeometry;
import org.eclipse.gef.SnapToHelper;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.editpolicies.RootComponentEditPolicy;
import org.eclipse.gef.editpolicies.SnapFeedbackPolicy;
import org.eclipse.gef.tools.MarqueeDragTracker;
import org.eclipse.swt.graphics.Color;

/**
 * Root edit part for a DiagramGraph. Its children are the visible diagram items followed by the
 * visible connections, and it repaints when the model changes.
 */
public abstract class AbstractDiagramEditPart extends AbstractGraphicalEditPart {

	/**
	 * Created lazily by getModelAdapter and set back to null by detachFromModel, so each
	 * activation works with a fresh adapter.
	 */
	private NotifyingAdapter adapter;
	/**
	 * Built on the first getContentPane call. It is a different figure from the gradient figure,
	 * so child figures are laid out on the primary layer and not inside the background.
	 */
	private IFigure contentPane;

	/**
	 * A marquee tracker makes a drag on empty background rubber-band select items rather than move
	 * the root.
	 */
	@Override
	public DragTracker getDragTracker(Request request) {

		return new MarqueeDragTracker();
	}

	@Override
	public IFigure getContentPane() {

		// Built only once, so the layer receives the pane a single time and later calls return the
		// same instance.
		if (contentPane == null) {

			contentPane = new FreeformLayer();
			contentPane.setOpaque(false);
			contentPane.setLayoutManager(new ConstraintForwardingLayout());
			contentPane.addLayoutListener(LayoutAnimator.getDefault());
			// The 5-pixel margin on every side keeps laid-out children away from the pane edge.
			contentPane.setBorder(new MarginBorder(5));

			getLayer("Primary Layer").add(contentPane);
		}
		return contentPane;
	}

	public void reorderChild(EditPart child, int index) {
		super.reorderChild(child, index);

	}

	/**
	 * The figure is opaque so that paintFigure fills it. The preference colours set here are
	 * replaced by refreshVisuals once the model style is read.
	 */
	protected IFigure createFigure() {
		final GradientFigure figure = new GradientFigure();

		figure.setOpaque(true);
		figure.setLayoutManager(new ConstraintForwardingLayout());
		figure.addLayoutListener(LayoutAnimator.getDefault());
		figure.setBorder(new MarginBorder(5));

		figure.setStartColor(getPreferenceColor("com.velmetia.diagrams.editor.DefaultDiagramBackgroundColor"));
		figure.setEndColor(getPreferenceColor("com.velmetia.diagrams.editor.DefaultDiagramBackgroundEndColor"));

		return figure;
	}

	/**
	 * A freeform layer that fills itself with a vertical gradient, running from startColor as the
	 * foreground colour to endColor as the background colour.
	 */
	private final class GradientFigure extends FreeformLayer {

		private Color startColor;
		private Color endColor;

		public void setStartColor(Color startColor) {
			this.startColor = startColor;
		}

		public void setEndColor(Color endColor) {
			this.endColor = endColor;
		}

		@Override
		protected void paintFigure(Graphics graphics) {

			if (isOpaque()) {

				// When neither colour is set, the bounds get a plain fill in the Graphics' current
				// background colour.
				if (startColor == null && endColor == null) {
					graphics.fillRectangle(getBounds());
				} else {
					// pushState and popState restore the caller's colours after the gradient. If
					// only one colour is set, the other end of the gradient uses whatever colour
					// the Graphics already held.
					graphics.pushState();
					if (startColor != null)
						graphics.setForegroundColor(startColor);
					if (endColor != null)
						graphics.setBackgroundColor(endColor);
					// getContentPane here resolves to the enclosing edit part's pane. The fill
					// covers that pane's bounds grown by one pixel on each side, so pane bounds
					// (0,0,400,300) give a fill of (-1,-1,402,302).
					graphics.fillGradient(getContentPane().getBounds().expand(1, 1), true);
					graphics.popState();
				}

			}

			// A border that can paint a background draws it after the fill, with no insets.
			if (getBorder() instanceof AbstractBackground)
				((AbstractBackground) getBorder()).paintBackground(this, graphics, NO_INSETS);
		}

	}

	/**
	 * A SnapToGeometry helper is returned only when the viewer's snap-enabled property is Boolean
	 * true. A missing property or false falls through to the default adapter lookup.
	 */
	public Object getAdapter(Class key) {
		if (key == SnapToHelper.class) {
			Object enabledValue = getViewer().getProperty(SnapToGeometry.PROPERTY_SNAP_ENABLED);
			if (enabledValue != null && ((Boolean) enabledValue).booleanValue()) {
				return new SnapToGeometry(this);
			}
		}
		return super.getAdapter(key);
	}

	/**
	 * The cast is unchecked, so a model that is not a DiagramGraph throws ClassCastException.
	 */
	public DiagramGraph getDiagramModel() {
		return (DiagramGraph) getModel();
	}

	/**
	 * Each end falls back on its own, so a style with a fill colour but no end colour still takes
	 * its end colour from preferences.
	 */
	protected void refreshVisuals() {
		final VisualStyle style = getDiagramModel().getStyle();
		// This cast holds because createFigure builds a GradientFigure. A subclass that overrides
		// createFigure must keep that type.
		final GradientFigure figure = (GradientFigure) getFigure();

		if (style != null) {
			final com.velmetia.diagrams.util.Color start = style.getFillColor();
			figure.setStartColor(start != null ? DiagramUtils.toColor(start) : getPreferenceColor("com.velmetia.diagrams.editor.DefaultDiagramBackgroundColor"));
			final com.velmetia.diagrams.util.Color end = style.getBackgroundEndColor();
			figure.setEndColor(end != null ? DiagramUtils.toColor(end) : getPreferenceColor("com.velmetia.diagrams.editor.DefaultDiagramBackgroundEndColor"));

		} else {
			figure.setStartColor(getPreferenceColor("com.velmetia.diagrams.editor.DefaultDiagramBackgroundColor"));
			figure.setEndColor(getPreferenceColor("com.velmetia.diagrams.editor.DefaultDiagramBackgroundEndColor"));
		}

	}

	public void activate() {
		super.activate();
		// The adapter is attached only after the part has been activated.
		attachToModel();
	}

	public void deactivate() {
		// remove model adapters from model
		detachFromModel();
		// The adapter is detached before the superclass deactivates, so no model notification
		// refreshes a part that is being torn down.
		super.deactivate();

	}

	protected void createEditPolicies() {
		installEditPolicy(EditPolicy.COMPONENT_ROLE, new RootComponentEditPolicy());
		// A null policy in the selection-feedback role means the root shows no selection feedback.
		installEditPolicy(EditPolicy.SELECTION_FEEDBACK_ROLE, null);
		installEditPolicy("SnapToGeometry", new SnapFeedbackPolicy());
		installEditPolicy("LICENSE_OVERLAY_EDITPOLICY", new LicenseOverlayEditPolicy("de.ixveza.feature.corediagrams"));
		installEditPolicy("WATERMARK_EDITPOLICY", new WatermarkEditPolicy());
	}

	protected void attachToModel() {
		getModelAdapter().attachTo(getDiagramModel());
	}

	protected void detachFromModel() {
		// Detaching from everything and then nulling the field makes the next getModelAdapter call
		// build a new adapter.
		getModelAdapter().detachFromAll();
		setModelAdapter(null);
	}

	/**
	 * Items come first and connections after, each group filtered by DiagramUtils.isVisible. For
	 * example, items [A, hidden B] and connections [c] give [A, c].
	 */
	protected List getModelChildren() {

				final List list = new ArrayList();
				
				//add all model items before the connections
				for (final DiagramObject model : getDiagramModel().getItems()) {

					if (DiagramUtils.isVisible(model))
						list.add(model);
				}
				
				//add all connections after the items
				for (final TextElement connection : getDiagramModel().getConnections())
					if (DiagramUtils.isVisible(connection))
						list.add(connection);
			
		return list;
	}
	

	/**
	 * onReattach attaches the adapter to the diagram model again through attachToModel.
	 */
	protected NotifyingAdapter getModelAdapter() {
		if (adapter == null)
			adapter = new NotifyingAdapter() {
				@Override
				public void onReattach() {
					attachToModel();
				}

				@Override
				public void handleNotification(Notification msg) {
					// Only a SET of an attribute reloads the colours. The other listed cases add
					// nothing, and every event type still reaches the refresh below.
					switch (msg.getEventType()) {
					case Notification.SET:
						// hasRootViewer keeps parts that are no longer in a viewer from
						// refreshing.
						if (msg.getFeature() instanceof EAttribute && DiagramUtils.hasRootViewer(AbstractDiagramEditPart.this)) {
							refreshVisuals();
						}
						break;
					case Notification.ADD:
						break;
					case Notification.ADD_MANY:
						break;
					case Notification.REMOVE:
						break;
					case Notification.REMOVE_MANY:
						break;
					case Notification.REMOVING_ADAPTER:
						break;
					}

					if (DiagramUtils.hasRootViewer(AbstractDiagramEditPart.this))
						refresh();
				}
			};
		return adapter;
	}

	protected void setModelAdapter(NotifyingAdapter adapter) {
		this.adapter = adapter;
	}

	/**
	 * The string read from the preference store is used as the lookup key in the plugin's colour
	 * registry.
	 */
	private Color getPreferenceColor(String colorPreference) {

		final String serializedColor = DiagramsEditorPlugin.getDefault().getPreferenceStore().getString(colorPreference);
		return DiagramsEditorPlugin.getDefault().getColorRegistry().getColor(serializedColor);
	}

}
