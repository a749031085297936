package com.velmetia.diagrams.editpolicies;

import java.util.Collection;
import java.util.Iterator;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartListener;
import org.eclipse.gef.Tool;
import org.eclipse.gef.editpolicies.GraphicalEditPolicy;
import org.eclipse.gef.tools.SelectionTool;
import org.eclipse.jface.preference.IPreferenceStore;

import com.velmetia.obf.decorations.AnimationController;
import com.velmetia.obf.decorations.DecorationFigure;
import com.velmetia.diagrams.editparts.AbstractCommentableEditPart;
import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.diagrams.tools.UniversalTool;

/**
 * A base class for hiding and displaying handles based on mouse location and
 * selection, and managing mouseover animation effects. This class will only
 * show handles if the active tool is the SelectionTool, or an instance of
 * UniversalTool.
 */
public abstract class AbstractHandlePolicy<T extends DecorationFigure>
		extends GraphicalEditPolicy {

	/**
	 * Inner class of the editpart listener used by the policy
	 */
	private class SelectionListener extends EditPartListener.Stub {
		/**
		 * Handles appear fully opaque (alpha 255) only when the host has some selection and
		 * shouldShowHandles allows it; any other change, including deselection, hides them.
		 */
		public void selectedStateChanged(EditPart part) {
			if (part.getSelected() != EditPart.SELECTED_NONE && shouldShowHandles()) {
				showHandles(255);
			} else {
				hideHandles();
			}
		}
	}
	
	/**
	 * Visibility lifecycle; showHandles and hideHandles pass through the ABOUT_TO_ states while
	 * they add or remove handle figures.
	 */
	protected enum VisibilityState {HIDDEN, ABOUT_TO_SHOW, ABOUT_TO_HIDE, VISIBLE};

	private VisibilityState state = VisibilityState.HIDDEN;

	private AnimationController<? extends DecorationFigure> animation;
	private Collection<T> handles;
	private EditPartListener selectionListener;
	private MouseMotionListener mouseMotionListener;
	private Point mouseLocation;

	public void activate(){
		super.activate();
		getHost().addEditPartListener(getSelectionListener());
	}

	/**
	 * Handles are hidden before the listener goes, so no handle stays in a layer or the visual
	 * part map after deactivation. The listener is dropped so the next activate builds a new one.
	 */
	public void deactivate() {
		hideHandles();
		getHost().removeEditPartListener(getSelectionListener());
		setSelectionListener(null);
		super.deactivate();
	}

	private EditPartListener getSelectionListener() {
		if (selectionListener == null) {
			selectionListener = new SelectionListener();
		}
		return selectionListener;
	}

	private void setSelectionListener(EditPartListener selectionListener) {
		this.selectionListener = selectionListener;
	}

	protected boolean isSelectionToolActive(){
		Tool activeTool = getHost().getViewer().getEditDomain().getActiveTool();
		if (activeTool instanceof SelectionTool
				|| activeTool instanceof UniversalTool)
		return true;
		return false;
	}

	/**
	 * Cancels any in-progress animation.
	 */
	private void cancelAnimation(){
		if (animation != null) {
			animation.cancelAnimation();
			animation = null;
		}
	}

	/**
	 * Runs only from HIDDEN or ABOUT_TO_SHOW. A second call while VISIBLE does nothing, so
	 * repeated selection events never add handles twice.
	 */
	private void showHandles(int alpha) {
		if (getState() != VisibilityState.HIDDEN
				&& getState() != VisibilityState.ABOUT_TO_SHOW)
			return;
		setState(VisibilityState.ABOUT_TO_SHOW);
		addHandles(alpha);
		setState(VisibilityState.VISIBLE);
	}

	/**
	 * Saves the mouse location
	 * @param location - The mouse location
	 */
	protected void setMouseLocation(Point location){
		mouseLocation = location;
	}
	
	/**
	 * Retrieves the stored mouse location.
	 * @return The last mouse position
	 */
	protected Point getMouseLocation() {
		return mouseLocation;
	}

	/**
	 * Gets the figure that that will receive all handles and connections
	 * @return The host figure
	 */
	protected IFigure getHandleHostFigure() {
		if (getHost() instanceof AbstractCommentableEditPart) {
			return ((AbstractCommentableEditPart) getHost()).getContentFigure();
		} else {
			return getHostFigure();
		}
	}

	/**
	 * Runs only from VISIBLE or ABOUT_TO_HIDE, so calling it while hidden is harmless.
	 */
	protected void hideHandles() {
		if (getState() != VisibilityState.VISIBLE
				&& getState() != VisibilityState.ABOUT_TO_HIDE)
			return;
		setState(VisibilityState.ABOUT_TO_HIDE);
		removeHandles();
		// Cleared after removeHandles, so subclasses can still read getHandles while removing. The
		// next show calls createHandles again.
		handles = null;
		setState(VisibilityState.HIDDEN);
	}

	protected void removeHandles() {
		if (handles != null) {
			for (DecorationFigure handle : handles){
				// Must resolve to the same layer addHandles used, or the remove misses the figure.
				IFigure layer = getHandleLayer((T) handle);
				handle.removeMouseMotionListener(getMouseMotionListener());
				layer.remove(handle);
				getHost().getViewer().getVisualPartMap().remove(handle);
			}
		}
	}

	/**
	 * lazily instantiated MouseMotionListener for all handles and
	 * connections - cancels the mouseover animation and shows all handles
	 * if the mouse moves over any handles to prevent the policy from
	 * hiding handles if the mouse moves out of the host figure while
	 * still over a handle.
	 * @return The mouse motion listener
	 */
	private MouseMotionListener getMouseMotionListener() {
		if (mouseMotionListener == null) {
			mouseMotionListener = new MouseMotionListener.Stub() {
				public void mouseMoved(MouseEvent me) {
					// Moving over any handle stops the fade and makes every handle opaque. Handles
					// then stay up even when the pointer has left the host figure.
					cancelAnimation();
					if (handles != null) {
						for (Iterator iterator = handles.iterator(); iterator.hasNext();) {
							DecorationFigure handle = (DecorationFigure) iterator.next();
							handle.setAlpha(255);
						}
					}
					setState(VisibilityState.VISIBLE);
				}
			};
		}
		return mouseMotionListener;
	}

	/**
	 * Lazily creates the handles to display.
	 * @return The list of handles
	 */
	public Collection<T> getHandles() {
		if (handles == null) {
			handles = createHandles();
		}
		return handles;
	}

	/**
	 * Gets the layer used for this handle. Override if you want filters and
	 * connections on different layers.
	 * @param handle - The handle to target
	 * @return The layer the handle should go on
	 */
	protected IFigure getHandleLayer(T handle) {
		if (handle instanceof Connection){
			return getLayer("Connection Layer");
		} else {
			return getLayer("Handle Layer");
		}
	}

	/**
	 * Adds the visible, mouseable handles to the appropriate layer
	 * @param alpha - The controlled alpha value for each handle - this is used
	 * as the animation target.
	 */
	protected void addHandles(int alpha) {
		for (DecorationFigure handle : getHandles()) {
			IFigure layer = getHandleLayer((T) handle);
			handle.setAlpha(alpha);
			handle.addMouseMotionListener(getMouseMotionListener());
			layer.add(handle);
			// Maps the handle to the host edit part, so hits on a handle resolve to the host in
			// the viewer.
			getHost().getViewer().getVisualPartMap().put(handle, getHost());
		}
	}

	/**
	 * Determines if selection in the host part should result in the
	 * handles appearing.
	 * @return true if the decorated figures should appear
	 */
	protected boolean shouldShowHandles() {
		if (isPreferenceEnabled() && isSelectionToolActive())
			return true;
		return false;

	}
	
	private boolean isPreferenceEnabled(){
		IPreferenceStore store = DiagramsEditorPlugin.getDefault().getPreferenceStore();
		if (!store.contains(getPreferenceKey())){
			store = DiagramsEditorPlugin.getDefault().getPreferenceStore();
		}
		// An unset key reads as the store default, which is false unless a default was registered.
		return store.getBoolean(getPreferenceKey());
	}

	/**
	 * Concrete subclasses must override this to indicate the preference
	 * key they use to determine whether the handles should be shown.
	 * @return The preference key to check.
	 */
	protected abstract String getPreferenceKey();

	protected String getToggleCommandId(){
		return null;
	}

	/**
	 * Concrete subclasses must override this to create the handles to
	 * display.
	 * @return The list of handles
	 */
	protected abstract Collection<T> createHandles();

	protected void setState(VisibilityState state){
		if (this.state != state)
			this.state  = state;
	}

	protected VisibilityState getState(){
		return state;
	}
}
