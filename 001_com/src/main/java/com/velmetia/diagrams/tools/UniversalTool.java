/*
 * A GEF targeting tool that forwards mouse, key and feedback events to one delegate tool at a
 * time. The delegate is the panning selection tool by default, or a creation or connection
 * delegate reached through the subclass's create mode. On mouse down it keeps a copy of the event,
 * its location, the current selection and the part under the cursor. Once a drag passes a distance
 * threshold, resolveMouseAction picks a drag state and mode from the button and that part, and
 * mouseDrag replays the stored press to the delegate now active. On mouse up, an unmoved click
 * behaves like selection, while a moved release goes through handleStateMouseUp and the
 * per-gesture fields are cleared.
 */
package com.velmetia.diagrams.tools;

import com.velmetia.commands.BringToFrontCommand;
import com.velmetia.command.ConstraintHolder;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagrams.editparts.AbstractDiagramEditPart;
import com.velmetia.diagrams.editparts.AbstractModelElementEditPart;
import com.velmetia.diagrams.editparts.ShadowedEditPart;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.obf.layers.DiagramRootEditPart;
import com.velmetia.logging.StatusLog;
import com.velmetia.logging.LogMessage;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.obf.platform.ContextMenuSupport;
import com.velmetia.diagram.ui.DiagramUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.Handle;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.CreationFactory;
import org.eclipse.gef.tools.ConnectionCreationTool;
import org.eclipse.gef.tools.CreationTool;
import org.eclipse.gef.tools.PanningSelectionTool;
import org.eclipse.gef.tools.TargetingTool;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;

/**
 * The type parameter is the editor type that beginDragTracking casts the viewer's editor to and
 * that the drag tracker carries.
 */
public abstract class UniversalTool<T extends DiagramEditor> extends
		TargetingTool {

	/**
	 * Null and the current mode are ignored. Otherwise the outgoing delegate is deactivated before
	 * applyMode swaps it and the incoming one is activated. currentMode reports NONE for every
	 * delegate other than the selection tool, so asking for ToolMode.NONE while any such delegate
	 * is active returns early.
	 */
	public void setMode(ModeType mode) {
		if (mode == null) {
			return;
		} else if (mode == currentMode()) {
			return;
		} else {
			activeTool.deactivate();
			applyMode(mode);
			activeTool.activate();
		}
	}

	/**
	 * Both ToolMode constants select the selection tool. A ModeType that is not a ToolMode passes
	 * through without any change here, so the subclass's create mode needs an override of this
	 * method to take effect.
	 */
	protected void applyMode(ModeType mode) {
		if (mode instanceof ToolMode) {
			ToolMode toolMode = (ToolMode) mode;
			switch (toolMode) {
			case SELECTION:
				activeTool = selectionTool;
				break;
			case NONE:
				activeTool = selectionTool;
				break;
			default:
				// Any other constant falls back to the selection tool and is logged with an
				// IllegalStateException, which carries a stack trace.
				activeTool = selectionTool;
				UmlLabLogger
						.getInstance()
						.log(
								EditorMessages.UniversalTool_0,
								new IllegalStateException(),
								new Object[] { mode });
			}
		}
	}

	/**
	 * Derived from which delegate is active rather than stored, so it cannot drift from
	 * activeTool.
	 */
	protected ModeType currentMode() {
		if (activeTool == selectionTool)
			return ToolMode.SELECTION;
		else
			return ToolMode.NONE;
	}

	@Override
	protected void setState(int state) {
		super.setState(state);
		// The state is mirrored into the delegate active now; setMode does not copy it to a
		// delegate chosen later.
		activeTool.setState(state);
	}

	/**
	 * The drag state is read by mouseDrag, which auto-selects only for CREATE_NODE, and by mouseUp
	 * through handleStateMouseUp.
	 */
	public void setDragState(DragStateType arg) {
		this.dragState = arg;
	}

	public DragStateType getDragState() {
		return dragState;
	}

	/**
	 * Identifies the state that the tool is in while the mouse is dragged.
	 */
	public interface DragStateType {
	};

	/**
	 * Set by resolveMouseAction once a drag passes the threshold: CREATE_NODE for a left drag on
	 * the diagram, CREATE_LINK for a right drag from a model element, CREATE_SHOWCONTEXTMENU for a
	 * right drag on the diagram.
	 */
	public static enum CreateAction implements DragStateType {
		CREATE_NODE, CREATE_LINK, CREATE_SHOWCONTEXTMENU;
	}

	/**
	 * INITIAL is set by the constructor and after a gesture ends, RESIZE when the press lands on a
	 * handle, and SELECTION when a drag falls back to the selection tool.
	 */
	public static enum DragState implements DragStateType {
		INITIAL, RESIZE, SELECTION
	}

	/**
	 * Identifies the tool that this tool currently delegates to.
	 */
	public interface ModeType {
	};

	public static enum ToolMode implements ModeType {
		SELECTION, NONE
	}

	/** Tool wraps selection tool **/
	private class SelectionTool2 extends PanningSelectionTool implements
			ActiveTool {
		/**
		 * Returned by getName, and so also by toString.
		 */
		private final String name;

		public SelectionTool2(String name) {
			this.name = name;
		}

		/**
		 * ActiveTool methods are public, so these overrides make protected AbstractTool hooks such
		 * as this one callable through the interface; they only call the superclass.
		 */
		@Override
		public void executeCurrentCommand() {
			super.executeCurrentCommand();
		}

		@Override
		public String getCommandName() {
			return super.getCommandName();
		}

		@Override
		public Command getCurrentCommand() {
			return super.getCurrentCommand();
		}

		@Override
		public String getName() {
			return this.name;
		}

		@Override
		public EditPart getTargetEditPart() {
			return super.getTargetEditPart();
		}

		@Override
		public Request getTargetRequest() {
			return super.getTargetRequest();
		}

		@Override
		public boolean handleButtonDown(
				int button) {
			return super.handleButtonDown(button);
		}

		@Override
		public void handleFinished() {
			// AbstractTool.reactivate deactivates and reactivates the tool, so it is reset for the
			// next press and never unloaded when a gesture finishes.
			reactivate();
		}

		@Override
		public void eraseTargetFeedback() {
			super.eraseTargetFeedback();
		}

		@Override
		public void showTargetFeedback() {
			super.showTargetFeedback();
		}

		@Override
		public void setState(int state) {
			super.setState(state);
		}

		@Override
		public void setTargetEditPart(EditPart editpart) {
			super.setTargetEditPart(editpart);
		}

		/**
		 * Returns the name of this tool.
		 */
		@Override
		public String toString() {
			return this.getName();
		}
	}

	/** Tool wraps ConnectionCreationTool **/
	public static class ConnectionTool extends ConnectionCreationTool
			implements ActiveTool {
		/**
		 * Returned by getName and toString.
		 */
		final String name;

		public ConnectionTool(String name, CreationFactory factory) {
			super(factory);
			setFlag(4, true);
			setUnloadWhenFinished(true);
			this.name = name;
		}

		/**
		 * Like the other plain overrides in this class, it only calls the superclass so that the
		 * public ActiveTool contract is met.
		 */
		@Override
		public void activate() {
			super.activate();
		}

		@Override
		public void deactivate() {
			super.deactivate();
		}

		@Override
		public void eraseTargetFeedback() {
			// Source feedback is erased as well, so leaving this delegate through
			// UniversalTool.deactivate removes what was drawn at the connection's source as well
			// as at the target.
			super.eraseSourceFeedback();
			super.eraseTargetFeedback();
		}

		@Override
		public void executeCurrentCommand() {
			super.executeCurrentCommand();
		}

		@Override
		public void focusGained(FocusEvent event, EditPartViewer viewer) {
			super.focusGained(event, viewer);
		}

		@Override
		public void focusLost(FocusEvent event, EditPartViewer viewer) {
			super.focusLost(event, viewer);
		}

		@Override
		public String getCommandName() {
			return super.getCommandName();
		}

		@Override
		public Command getCurrentCommand() {
			return super.getCurrentCommand();
		}

		@Override
		public String getName() {
			return this.name;
		}

		@Override
		public EditPart getTargetEditPart() {
			return super.getTargetEditPart();
		}

		@Override
		public Request getTargetRequest() {
			return super.getTargetRequest();
		}

		@Override
		public boolean handleButtonDown(
				int button) {
			// Button 3 is passed on as button 1, so a right-button press starts a connection the
			// same way a left press does. For example 3 becomes 1, while 2 stays 2.
			return super.handleButtonDown(button == 3 ? 1 : button);
		}

		@Override
		public void handleFinished() {
			// Always reactivates instead of the GEF default finish, so this delegate stays loaded
			// after a connection is made.
			reactivate();
		}

		@Override
		public void keyDown(org.eclipse.swt.events.KeyEvent event, EditPartViewer viewer) {
			super.keyDown(event, viewer);
		}

		@Override
		public void keyTraversed(TraverseEvent event, EditPartViewer viewer) {
			super.keyTraversed(event, viewer);
		}

		@Override
		public void keyUp(KeyEvent event, EditPartViewer viewer) {
			super.keyUp(event, viewer);
		}

		@Override
		public void mouseDoubleClick(MouseEvent event, EditPartViewer viewer) {
			super.mouseDoubleClick(event, viewer);
		}

		@Override
		public void mouseDown(MouseEvent event, EditPartViewer viewer) {
			super.mouseDown(event, viewer);
		}

		@Override
		public void mouseDrag(MouseEvent event, EditPartViewer viewer) {
			super.mouseDrag(event, viewer);
		}

		@Override
		public void mouseHover(MouseEvent event, EditPartViewer viewer) {
			super.mouseHover(event, viewer);
		}

		@Override
		public void mouseMove(MouseEvent event, EditPartViewer viewer) {
			super.mouseMove(event, viewer);
		}

		@Override
		public void mouseUp(MouseEvent event, EditPartViewer viewer) {
			super.mouseUp(event, viewer);
		}

		@Override
		public void nativeDragFinished(DragSourceEvent event, EditPartViewer viewer) {
			super.nativeDragFinished(event, viewer);
		}

		@Override
		public void nativeDragStarted(DragSourceEvent event, EditPartViewer viewer) {
			super.nativeDragStarted(event, viewer);
		}

		@Override
		public void showTargetFeedback() {
			super.showTargetFeedback();
		}

		@Override
		public void setEditDomain(EditDomain domain) {
			super.setEditDomain(domain);
		}

		@Override
		public void setProperties(Map p) {
			super.setProperties(p);
		}

		@Override
		public void setState(int state) {
			super.setState(state);
		}

		@Override
		public void setTargetEditPart(EditPart editpart) {
			super.setTargetEditPart(editpart);
		}

		@Override
		public void setViewer(EditPartViewer viewer) {
			super.setViewer(viewer);
		}

		@Override
		public void viewerEntered(MouseEvent event, EditPartViewer viewer) {
			super.viewerEntered(event, viewer);
		}

		@Override
		public void viewerExited(MouseEvent event, EditPartViewer viewer) {
			super.viewerExited(event, viewer);
		}

		/**
		 * Returns the name of this tool.
		 */
		@Override
		public String toString() {
			return this.getName();
		}
	}

	/** Tool wraps Creation Tool **/
	protected class CreationTool2 extends CreationTool implements ActiveTool {
		/**
		 * Returned by getName and toString. This class is an inner class, so each instance belongs
		 * to an enclosing UniversalTool.
		 */
		final String name;

		public CreationTool2(String name, CreationFactory factory) {
			super(factory);
			setFlag(4, true);
			this.name = name;
		}

		@Override
		public void activate() {
			super.activate();
		}

		@Override
		public void deactivate() {
			super.deactivate();
		}

		@Override
		public void eraseTargetFeedback() {
			super.eraseTargetFeedback();
		}

		@Override
		public void executeCurrentCommand() {
			super.executeCurrentCommand();
		}

		@Override
		public EditPart getTargetEditPart() {
			return super.getTargetEditPart();
		}

		@Override
		public void focusGained(org.eclipse.swt.events.FocusEvent event, EditPartViewer viewer) {
			super.focusGained(event, viewer);
		}

		@Override
		public void focusLost(org.eclipse.swt.events.FocusEvent event, EditPartViewer viewer) {
			super.focusLost(event, viewer);
		}

		@Override
		public String getCommandName() {
			return super.getCommandName();
		}

		@Override
		public Command getCurrentCommand() {
			return super.getCurrentCommand();
		}

		@Override
		public Request getTargetRequest() {
			return super.getTargetRequest();
		}

		@Override
		public String getName() {
			return this.name;
		}

		@Override
		public boolean handleButtonDown(
				int button) {
			// Maps button 3 to 1, as ConnectionTool does, so a right drag creates a node just as a
			// left drag would.
			return super.handleButtonDown(button == 3 ? 1 : button);
		}

		@Override
		public void handleFinished() {
			// Reactivates rather than unloading, so the creation delegate can be reused for the
			// next drag.
			reactivate();
		}

		@Override
		public void keyDown(org.eclipse.swt.events.KeyEvent event, EditPartViewer viewer) {
			super.keyDown(event, viewer);
		}

		@Override
		public void keyTraversed(TraverseEvent event, EditPartViewer viewer) {
			super.keyTraversed(event, viewer);
		}

		@Override
		public void keyUp(KeyEvent event, EditPartViewer viewer) {
			super.keyUp(event, viewer);
		}

		@Override
		public void mouseDoubleClick(MouseEvent event, EditPartViewer viewer) {
			super.mouseDoubleClick(event, viewer);
		}

		@Override
		public void mouseDown(MouseEvent event, EditPartViewer viewer) {
			super.mouseDown(event, viewer);
		}

		@Override
		public void mouseDrag(MouseEvent event, EditPartViewer viewer) {
			super.mouseDrag(event, viewer);
		}

		@Override
		public void mouseHover(MouseEvent event, EditPartViewer viewer) {
			super.mouseHover(event, viewer);
		}

		@Override
		public void mouseMove(MouseEvent event, EditPartViewer viewer) {
			super.mouseMove(event, viewer);
		}

		@Override
		public void mouseUp(MouseEvent event, EditPartViewer viewer) {
			super.mouseUp(event, viewer);
		}

		@Override
		public void nativeDragFinished(DragSourceEvent event, EditPartViewer viewer) {
			super.nativeDragFinished(event, viewer);
		}

		@Override
		public void nativeDragStarted(DragSourceEvent event, EditPartViewer viewer) {
			super.nativeDragStarted(event, viewer);
		}

		@Override
		public void showTargetFeedback() {
			super.showTargetFeedback();
		}

		@Override
		public void setEditDomain(EditDomain domain) {
			super.setEditDomain(domain);
		}

		@Override
		public void setProperties(Map p) {
			super.setProperties(p);
		}

		@Override
		public void setState(int state) {
			super.setState(state);
		}

		@Override
		public void setTargetEditPart(EditPart editpart) {
			super.setTargetEditPart(editpart);
		}

		@Override
		public void setViewer(EditPartViewer viewer) {
			super.setViewer(viewer);
		}

		@Override
		public void viewerEntered(MouseEvent event, EditPartViewer viewer) {
			super.viewerEntered(event, viewer);
		}

		@Override
		public void viewerExited(MouseEvent event, EditPartViewer viewer) {
			super.viewerExited(event, viewer);
		}

		/**
		 * Returns the name of this tool.
		 */
		@Override
		public String toString() {
			return this.getName();
		}
	}

	/**
	 * Common interface of the tools to which this tool delegates.
	 */
	public interface ActiveTool {
		/**
		 * The methods mirror AbstractTool's public entry points and some of its protected hooks,
		 * so UniversalTool can forward to whichever implementation is active without knowing its
		 * class.
		 */
		void activate();

		void deactivate();

		void eraseTargetFeedback();

		void executeCurrentCommand();

		void focusGained(org.eclipse.swt.events.FocusEvent event, EditPartViewer viewer);

		void focusLost(org.eclipse.swt.events.FocusEvent event, EditPartViewer viewer);

		String getCommandName();

		Command getCurrentCommand();

		String getName();

		EditPart getTargetEditPart();

		Request getTargetRequest();
		
		boolean handleButtonDown(
				int button);

		void handleFinished();

		void keyDown(org.eclipse.swt.events.KeyEvent event, EditPartViewer viewer);

		void keyTraversed(TraverseEvent event, EditPartViewer viewer);

		void keyUp(KeyEvent event, EditPartViewer viewer);

		void mouseDoubleClick(MouseEvent event, EditPartViewer viewer);

		void mouseDown(MouseEvent event, EditPartViewer viewer);

		void mouseDrag(MouseEvent event, EditPartViewer viewer);

		void mouseHover(MouseEvent event, EditPartViewer viewer);

		void mouseMove(MouseEvent event, EditPartViewer viewer);

		void mouseUp(MouseEvent event,
				EditPartViewer viewer);

		/**
		 * ConnectionTool and CreationTool2 do not override this; they meet it with the public
		 * method they inherit from AbstractTool.
		 */
		void mouseWheelScrolled(Event e,
				EditPartViewer viewer);

		void nativeDragFinished(DragSourceEvent event, EditPartViewer viewer);

		void nativeDragStarted(DragSourceEvent event, EditPartViewer viewer);

		void showTargetFeedback();

		void setEditDomain(EditDomain domain);

		/**
		 * Implementations declare a raw Map parameter, which matches this generic signature by
		 * erasure.
		 */
		void setProperties(Map<Object, Object> p);

		void setState(int state);

		void setTargetEditPart(EditPart editpart);
		
		void setViewer(EditPartViewer viewer);
		
		void viewerEntered(MouseEvent event, EditPartViewer viewer);
		
		void viewerExited(MouseEvent event, EditPartViewer viewer);
	}

	/**
	 * The selection tool is built before activeTool is assigned, so activeTool is never null once
	 * construction ends.
	 */
	public UniversalTool() {
		selectionTool = new SelectionTool2("selection tool");
		setDragState(DragState.INITIAL);
		activeTool = selectionTool;
	}

	/**
	 * The part under the last press. The diagram root is replaced by its diagram edit part.
	 * resolveMouseAction and beginDragTracking read it, and a moved mouse up clears it.
	 */
	protected EditPart targetPart;

	/**
	 * The last constraint taken from a ConstraintHolder command during the drag. finishResize
	 * reads it and may set its width and height to -1.
	 */
	protected Rectangle constraint;

	/**
	 * Used to measure the drag threshold and to tell a click from a moved release; a release at
	 * exactly this point counts as a click.
	 */
	private Point mouseDownLocation;
	private DragStateType dragState;
	/**
	 * A copy of the press, replayed in mouseDrag to a delegate that has not yet seen it.
	 */
	private MouseEvent mouseDownEvent;
	/**
	 * True once the stored press has been sent during the current drag; mouseUp resets it.
	 */
	private boolean mouseDownSent;
	protected ActiveTool activeTool;
	/**
	 * Taken from the viewer in setViewer and shown only after an unmoved right click.
	 */
	private Menu contextMenu;
	private UniversalTool<T>.SelectionTool2 selectionTool;
	/**
	 * Distance in pixels that a drag must exceed before resolveMouseAction runs. A distance of 20
	 * does not trigger it, 21 does.
	 */
	private static final int DRAG_THRESHOLD = 20;

	/**
	 * Parts this tool appended to the selection during the drag. The set rejects duplicates and
	 * keeps insertion order, and it is cleared after a moved mouse up.
	 */
	private final Collection<EditPart> autoSelected = new LinkedHashSet<EditPart>();

	/**
	 * A copy of the viewer's selection at the press, restored by updateAutoSelection when a node
	 * drag encloses no parts.
	 */
	protected Collection<EditPart> initialSelection;
	protected ToolInput<T> dragTracker;
	protected MouseEvent originalEvent;
	private static StatusLog logger = StatusLog.getInstance();

	/**
	 * The viewer's context menu is detached from its control and kept, so SWT does not pop it up
	 * by itself and mouseUp decides when it is shown.
	 */
	@Override
	public void setViewer(EditPartViewer viewer) {
		super.setViewer(viewer);
		if (ContextMenuSupport.isEnabled() && getCurrentViewer() != null) {
			if (viewer instanceof GraphicalViewer) {
				GraphicalViewer v = (GraphicalViewer) viewer;
				contextMenu = v.getContextMenu().getMenu();
				v.getControl().setMenu(null);
			}
		}
	}

	@Override
	public void deactivate() {
		// The delegate's feedback is removed before this tool deactivates, so no highlight stays
		// behind after a tool switch.
		activeTool.eraseTargetFeedback();
		super.deactivate();
	}

	@Override
	public String getCommandName() {
		// Fixed text, whichever delegate is active.
		return EditorMessages.UniversalTool_1;
	}

	@Override
	public void keyDown(KeyEvent event, EditPartViewer viewer) {
		// The Delete character always goes to the selection tool, even while a creation or
		// connection delegate is active.
		if (event.character == SWT.DEL) {
			this.selectionTool.keyDown(event, viewer);
		} else {
			activeTool.keyDown(event, viewer);
		}
	}

	@Override
	public void keyUp(KeyEvent event, EditPartViewer viewer) {
		activeTool.keyUp(event, viewer);
	}

	@Override
	public void mouseDoubleClick(MouseEvent event, EditPartViewer viewer) {
		activeTool.mouseDoubleClick(event, viewer);
	}

	/**
	 * Creates a copy of the given mouse event.
	 */
	protected static MouseEvent copyMouseEvent(MouseEvent mouseEvent) {
		Event e = new Event();
		e.button = mouseEvent.button;
		e.stateMask = mouseEvent.stateMask;
		e.x = mouseEvent.x;
		e.y = mouseEvent.y;
		e.count = mouseEvent.count;
		e.data = mouseEvent.data;
		e.display = mouseEvent.display;
		e.time = mouseEvent.time;
		e.widget = mouseEvent.widget;

		return new MouseEvent(e);
	}

	@Override
	public void mouseDown(MouseEvent event, EditPartViewer viewer) {
		// A copy is kept because mouseDrag may replay this press later to another delegate.
		this.mouseDownEvent = copyMouseEvent(event);
		this.mouseDownLocation = new Point(mouseDownEvent.x, mouseDownEvent.y);
		// Copied into a new list so later selection changes do not alter the snapshot.
		this.initialSelection = new ArrayList<EditPart>(viewer.getSelectedEditParts());

		// Other viewers which aren't graphical viewers don't have handles.
		if (viewer instanceof GraphicalViewer) {
			GraphicalViewer graphicalViewer = (GraphicalViewer) viewer;
			Handle handle = graphicalViewer.findHandleAt(new org.eclipse.draw2d.geometry.Point(event.x,
					event.y));

			// A handle hit goes straight to the selection tool in RESIZE state and returns early,
			// so targetPart keeps its previous value.
			if (handle != null) {
				setMode(ToolMode.SELECTION);
				selectionTool.mouseDown(event, viewer);
				setDragState(DragState.RESIZE);
				return;
			}
		}

		targetPart = viewer.findObjectAt(new Point(event.x, event.y));

		// The root edit part is replaced by its diagram edit part.
		if (targetPart instanceof DiagramRootEditPart) {
			// The root must have at least one child, and its first child must be a diagram edit
			// part; otherwise a RuntimeException is thrown.
			Object child = ((DiagramRootEditPart) targetPart).getChildren().get(0);
			if (child instanceof AbstractDiagramEditPart) {
				targetPart = (EditPart) child;
			} else
				throw new RuntimeException(EditorMessages.UniversalTool_2);
		}

		// A pending connection tool is replaced by the selection tool.
		if (activeTool instanceof ConnectionTool) {
			setMode(ToolMode.SELECTION);
		}

		activeTool.mouseDown(event, viewer);
	}

	/**
	 * Only in case the system supports the context menu can this return
	 * true. Otherwise, this always returns false!
	 */
	protected boolean isRightClick(org.eclipse.swt.events.MouseEvent event) {
		if (ContextMenuSupport.isEnabled()) {
			return (event.button == 3);
		} else {
			return false;
		}
	}

	/**
	 * Must fake out the left mouse drag so that we can get a target depending
	 * on the context of the mouse down location.
	 */
	@Override
	public void mouseDrag(MouseEvent event, EditPartViewer viewer) {
		// Selection in the editor stays off for the whole drag, and mouseUp turns it back on.
		DiagramEditor ec = DiagramUtils.getEditorOf(viewer.getRootEditPart());
		ec.setSelectionEnabled(false);

		org.eclipse.draw2d.geometry.Point p = new org.eclipse.draw2d.geometry.Point(event.x,
				event.y);
		ActiveTool lastActiveTool = this.activeTool;
		MouseEvent lastMouseEvent = this.mouseDownEvent;

		// A drag without a recorded press is only logged; the threshold step below is then
		// skipped, and lastMouseEvent stays null unless a press copy was recorded earlier.
		if (mouseDownLocation == null) {
			logger.log(new Status(IStatus.WARNING,
					"com.velmetia.diagrams.editor",
					"Universaltool: mouseDrag before mouseDown!",
					new Throwable()));
		}
		// Runs on every drag event past the threshold, not just the first one; setMode ignores a
		// mode that is already current. Example: press at (0,0), drag at (12,16) gives distance 20
		// and nothing happens, while (15,16) gives about 21.9 and the action is resolved.
		if ((mouseDownLocation != null) && Math.abs(mouseDownLocation.getDistance(p)) > DRAG_THRESHOLD) {
			lastMouseEvent = resolveMouseAction(lastMouseEvent);
		}

		/**
		 * Our main objective here is to make anything kind of like a "mouse down", even
		 * if we are a drag. This allows us to always have a tool that is currently "down"
		 * when the mouse up happens.
		 */
		if (lastActiveTool != this.activeTool || !mouseDownSent) {
			if (lastMouseEvent != null && viewer != null) {
				this.activeTool.mouseDown(lastMouseEvent, viewer);
				mouseDownSent = true;
			}
		}
		/**
		 * Forward the mouse drag to the active tool.
		 */
		activeTool.mouseDrag(event, viewer);

		// Only commands implementing ConstraintHolder supply the dragged rectangle.
		Command cmd = activeTool.getCurrentCommand();
		if (cmd instanceof ConstraintHolder) {
			ConstraintHolder ch = (ConstraintHolder) cmd;
			constraint = ch.getConstraint();

			// Requires at least 40 by 30. For example, 50 by 20 fails and only resets the cursor.
			if (isSizeValid(constraint, false)) {
				if (dragState == CreateAction.CREATE_NODE) {
					// Auto-select the edit parts inside the dragged area.
					List<EditPart> elementsCreated = findTargets(viewer,
							constraint);
					// If the area encloses parts, they become the selection; otherwise the
					// selection returns to the snapshot taken at the press.
					if (!elementsCreated.isEmpty()) {
						setCursor(getDefaultCursor());
						updateAutoSelection(viewer,
								elementsCreated);
					} else {
						updateAutoSelection(viewer,
								initialSelection);
					}

				}
			} else {
				setCursor(getDefaultCursor());
			}
		}
	}

	/**
	 * Must return a non-null list of the parts inside the rectangle, because mouseDrag and
	 * finishResize call isEmpty on the result.
	 */
	protected abstract List<EditPart> findTargets(EditPartViewer viewer,
			Rectangle constraint2);

	/**
	 * Chooses the drag state and the tool mode from the button of the
	 * mouse-down event and the edit part under it. Returns the event to
	 * forward to the tool, relabelled as a left click when a link is created.
	 */
	protected MouseEvent resolveMouseAction(MouseEvent ourMouseEvent) {
		// Unless a link is created, the same event is returned and mouseDrag replays it unchanged.
		MouseEvent ret = ourMouseEvent;
		
		if (ourMouseEvent.button == 3 || isRightClick(ourMouseEvent)) {
			// A right-button drag from a model element creates a link; the
			// event is relabelled as a left click for the creation tool.
			if (targetPart instanceof AbstractModelElementEditPart) {
				// Changing a copy keeps mouseDownEvent as pressed, so a later call still sees
				// button 3.
				ret = copyMouseEvent(ourMouseEvent);
				ret.button = 1;
				setDragState(CreateAction.CREATE_LINK);
				setMode(this.getCreateMode());

			} else if (targetPart instanceof AbstractDiagramEditPart) {
				// No relabelling here, so the create-mode delegate receives button 3 as it was
				// pressed.
				setDragState(CreateAction.CREATE_SHOWCONTEXTMENU);
				setMode(this.getCreateMode());
			} else {
				// Invalid creations revert to the selection tool.
				setDragState(DragState.SELECTION);
				setMode(ToolMode.SELECTION);
			}
		} else if (ourMouseEvent.button == 1) {
			// A left-button drag on the diagram creates a node; elsewhere the
			// selection tool is used.
			if (targetPart instanceof AbstractDiagramEditPart) {
				setDragState(CreateAction.CREATE_NODE);
				setMode(this.getCreateMode());
			} else {
				setDragState(DragState.SELECTION);
				setMode(ToolMode.SELECTION);
			}
		} else {
			// Other buttons, such as the middle one, switch to selection but leave the drag state
			// as it was.
			setMode(ToolMode.SELECTION);
		}
		return ret;
	}

	/**
	 * Returned for every creation drag state. It is passed to setMode, so the subclass's applyMode
	 * must recognise it.
	 */
	protected abstract ModeType getCreateMode();

	/**
	 * With forStat false the minimum is 40 by 30, and with true it is 120 by 90; both edges must
	 * reach it. For example, 100 by 80 is valid for false but not for true, 40 by 30 is valid for
	 * false, and null is never valid.
	 */
	public static boolean isSizeValid(org.eclipse.draw2d.geometry.Rectangle constraint,
			boolean forStat) {
		if (constraint == null)
			return false;
		int min = forStat ? 3 : 1;
		if (constraint.width < min * 40 || constraint.height < min * 30) {
			return false;
		} else
			return true;
	}

	@Override
	public void mouseHover(MouseEvent event, EditPartViewer viewer) {
		activeTool.mouseHover(event, viewer);
	}

	@Override
	public void mouseMove(MouseEvent event, EditPartViewer viewer) {
		activeTool.mouseMove(event, viewer);
	}

	@Override
	public void eraseTargetFeedback() {
		// The tracker's drag mode is the delegate that was active when beginDragTracking ran.
		// Without a tracker nothing is erased.
		if (dragTracker != null)
			dragTracker.getDragMode().eraseTargetFeedback();
	}

	protected boolean handleFocusLost() {
		eraseTargetFeedback();
		// Returns true to report the focus loss as handled after erasing feedback.
		return true;
	}

	public ToolInput<T> getDragTracker() {
		return dragTracker;
	}

	/**
	 * Forwards the finish to the active tool.
	 */
	public void handleFinished() {
		// Lets the active delegate decide how the gesture ends; the delegates shown here
		// reactivate themselves.
		activeTool.handleFinished();
	}

	/**
	 * Updates the selection of the viewer so that it matches the given edit
	 * parts, remembering which parts were selected automatically.
	 */
	public void updateAutoSelection(EditPartViewer viewer,
			Collection<EditPart> elementsCreated) {
		// A null viewer or collection leaves the selection as it is, for example when
		// initialSelection was never set.
		if (viewer == null || elementsCreated == null)
			return;

		List<EditPart> selectionBefore = viewer.getSelectedEditParts();
		Collection<EditPart> select = new LinkedHashSet<EditPart>();
		Collection<EditPart> deselect = new LinkedHashSet<EditPart>();

		// Parts already selected, or already added by this tool, are skipped, so only new parts
		// are appended.
		for (EditPart targets : elementsCreated) {
			if (this.autoSelected.contains(targets)
					|| selectionBefore.contains(targets))
				continue;
			select.add(targets);
		}

		// Example: selection {A, B} and collection {B, C} deselect A and append C, and C is
		// recorded in autoSelected. Both sets are built before the viewer is changed.
		for (EditPart part : selectionBefore) {
			if (!elementsCreated.contains(part))
				deselect.add(part);
		}

		// Deselection runs first, so a part leaves autoSelected before new parts are added.
		for (EditPart element : deselect) {
			viewer.deselect(element);
			autoSelected.remove(element);
		}

		for (EditPart element : select) {
			viewer.appendSelection(element);
			this.autoSelected.add(element);
		}
	}

	@Override
	public void mouseUp(MouseEvent event, EditPartViewer viewer) {
		// The mouse is up: clear the mouse-down flag and enable selection again.
		mouseDownSent = false;

		DiagramEditor ec = DiagramUtils.getEditorOf(viewer.getRootEditPart());
		// Pairs with mouseDrag turning selection off, so it is restored even when no drag
		// occurred.
		ec.setSelectionEnabled(true);

		// Defaults to true, so a release without a recorded press is logged and then treated as a
		// click.
		boolean equalPositions = true;
		if (this.mouseDownLocation != null) {
			equalPositions = this.mouseDownLocation
					.equals(new Point(event.x, event.y));
		} else {
			StatusLog
					.getCurrent()
					.log3(
							LogMessage.Severity.ERROR,
							EditorMessages.UniversalTool_3);
		}

		// The part under the release point, not the one under the press.
		EditPart part = viewer.findObjectAt(new Point(event.x, event.y));

		// Exact equality: a 1-pixel move, such as (10,10) to (11,10), takes the moved branch even
		// though it is below the drag threshold.
		if (equalPositions) {
			/**
			 * A click without dragging: selection works like in the selection tool.
			 */
			setMode(ToolMode.SELECTION);

			if (event.button != 3) {
				// The diagram part is selected only when no handle lies under the cursor.
				if (((GraphicalViewer) viewer)
						.findHandleAt(new org.eclipse.draw2d.geometry.Point(event.x,
								event.y)) == null
						&& part instanceof AbstractDiagramEditPart)
					viewer.select(part);
				// Clicking a non-diagram part removes the first diagram edit part found in the
				// selection, so the diagram is not selected together with its elements.
				if (!(part instanceof AbstractDiagramEditPart)) {
					// Remove the diagram edit part from the selection.
					IStructuredSelection selection = (IStructuredSelection) viewer
							.getSelection();
					Iterator<?> iterator = selection.iterator();
					while (iterator.hasNext()) {
						Object obj = iterator.next();
						if (obj instanceof AbstractDiagramEditPart) {
							viewer.deselect((EditPart) (obj));
							break;
						}
					}
				}
			} else {
				// Mouse button 3 forces a select on right-click.
				if (part instanceof AbstractDiagramEditPart)
					viewer.select(part);
			}

			/**
			 * Forward the mouse event to the active tool.
			 */
			activeTool.mouseUp(event, viewer);

			// An unmoved click always ends the gesture in the initial drag state.
			setDragState(DragState.INITIAL);

			// Shown only when support is enabled, the button is 3 and setViewer captured a menu.
			if ((event.button == 3 && ContextMenuSupport.isEnabled()) && contextMenu != null)
				contextMenu.setVisible(true);
		} else {
			// After the moved release is handled, the per-gesture fields are cleared so the next
			// press starts fresh; mouseDownLocation is left in place.
			handleStateMouseUp(this.dragState, event, viewer, part,
					equalPositions);
			initialSelection = null;
			autoSelected.clear();
			targetPart = null;
		}
	}

	private void bringToFront(EditPartViewer viewer) {
		// Does nothing while selection is disabled; mouseUp re-enables it before this runs.
		if (DiagramUtils.getEditorOf(viewer.getRootEditPart()).isSelectionEnabled()) {
			List<ShadowedEditPart> selectedShadows = new ArrayList<ShadowedEditPart>();
			for (Object next : viewer.getSelectedEditParts()) {
				if (next instanceof ShadowedEditPart)
					selectedShadows.add((ShadowedEditPart) next);
			}
			if (!selectedShadows.isEmpty()) {
				// Find the diagram edit part that contains the first selected part.
				EditPart parentPart = selectedShadows.get(0);
				// Only the first selected shadowed part is walked up. All selected shadowed parts
				// are then moved under the diagram part found for it, in one operation.
				while (parentPart != null && !(parentPart instanceof AbstractDiagramEditPart))
					parentPart = parentPart.getParent();

				if (parentPart instanceof AbstractDiagramEditPart) {
					AbstractDiagramEditPart diagramPart = (AbstractDiagramEditPart) parentPart;
					BringToFrontCommand.BringToFrontParameters makeFront = new BringToFrontCommand.BringToFrontParameters(
							diagramPart,
							selectedShadows.toArray(new ShadowedEditPart[selectedShadows.size()]));
					try {
						// A failed operation is logged as a warning and not rethrown, so mouseUp
						// still completes.
						OperationExecutor.getInstance().executeOperation(makeFront, null);
					} catch (OperationExecutor.OperationException e) {
						StatusLog
								.getInstance()
								.log(new Status(
										IStatus.WARNING,
										"com.velmetia.diagrams.editor", "Failed to bring elements to front",
										e));
					}
				} else {
					UmlLabLogger
							.getInstance()
							.warn(
									"Failed to obtain Diagram edit part - can not bring selected elements to front",
									new RuntimeException(),
									new Object[0]);
				}
			}
		}
	}

	/**
	 * Forwards the mouse up to the active tool. Unless a resize ends, the
	 * selected shadowed edit parts are also brought to front.
	 */
	protected void handleStateMouseUp(DragStateType mode,
			MouseEvent event,
			EditPartViewer viewer,
			EditPart part,
			boolean equalPositions) {
		// CreateAction states return here without forwarding the mouse up or changing the drag
		// state.
		if (!(mode instanceof DragState))
			return;

		switch ((DragState) mode) {
		case RESIZE:
			// A finished resize goes to the delegate and resets the state; nothing is brought to
			// front.
			activeTool.mouseUp(event, viewer);
			setDragState(DragState.INITIAL);
			break;
		default:
			// For INITIAL and SELECTION the release is forwarded, the selection is brought to
			// front, and the drag state is left unchanged.
			activeTool.mouseUp(event, viewer);
			bringToFront(viewer);
			break;
		}
	}

	@Override
	public void mouseWheelScrolled(Event e, EditPartViewer viewer) {
		// Goes to the GEF superclass, not to the active delegate.
		super.mouseWheelScrolled(e, viewer);
	}

	@Override
	public void viewerEntered(MouseEvent me, EditPartViewer viewer) {
		this.activeTool.viewerEntered(me, viewer);
	}

	@Override
	public void viewerExited(MouseEvent me, EditPartViewer viewer) {
		this.activeTool.viewerExited(me, viewer);
	}

	/**
	 * Sets the edit domain of this tool and of the selection tool.
	 */
	@Override
	public void setEditDomain(EditDomain domain) {
		super.setEditDomain(domain);
		// Only the selection tool receives the domain here; the creation and connection delegates
		// do not.
		this.selectionTool.setEditDomain(domain);
	}

	public MouseEvent getOriginalEvent() {
		// Set by beginDragTracking; null until a drag has been tracked.
		return originalEvent;
	}

	/**
	 * Selects the edit parts inside the dragged area, or lets the given mode's
	 * tool create an element when the area is large enough, and resets the
	 * tool to the selection mode afterwards.
	 */
	protected void finishResize(MouseEvent event, EditPartViewer viewer, ModeType targetedElement) {
		// Uses the constraint left by the last mouseDrag, and this list must not be null.
		List<EditPart> elementsCreated = findTargets(viewer, constraint);
		// If parts lie inside the area, they are selected and no element is created.
		if (!elementsCreated.isEmpty()) {
			this.updateAutoSelection(viewer, elementsCreated);
			setMode(ToolMode.SELECTION);
			setDragState(DragState.INITIAL);
			return;
		} else if (UniversalTool.isSizeValid(constraint, false)) {
			// Below the larger size the default size is used.
			if (UniversalTool.isSizeValid(constraint, false)
					&& !UniversalTool.isSizeValid(constraint, true)) {
				// Example: 100 by 80 passes 40 by 30 but not 120 by 90, so both sizes become -1
				// before the creation delegate gets the mouse up.
				constraint.width = -1;
				constraint.height = -1;
			}
			// The targeted mode's delegate receives only this release. An area below 40 by 30,
			// such as 30 by 20, skips creation and just resets.
			setMode(targetedElement);
			activeTool.mouseUp(event, viewer);
		}

		setDragState(DragState.INITIAL);
		setMode(ToolMode.SELECTION);
	}

	public abstract void contributeMenu(IMenuManager menuManager);

	/**
	 * Called only for right-click drags in beginDragTracking, after the tracker is filled in.
	 */
	protected abstract void setupDragTracker(T ddg, ToolInput<?> tracker);

	protected void beginDragTracking(MouseEvent event, EditPartViewer viewer,
			EditPart part) {
		// Releasing over the diagram itself only resets to selection; no tracker is created.
		if (part instanceof AbstractDiagramEditPart) {
			setMode(ToolMode.SELECTION);
			setDragState(DragState.INITIAL);
			return;
		}
		DiagramEditor ec = DiagramUtils.getEditorOf(viewer.getRootEditPart()); 
		/**
		 * Keep the original event so that the button of the drag can be
		 * looked up later.
		 */
		this.originalEvent = event;
		// A new tracker replaces any earlier one, so eraseTargetFeedback then uses this tracker's
		// delegate.
		dragTracker = new ToolInput<T>();
		// The editor found for the viewer must be of type T, because the cast is not checked here.
		dragTracker.setDiagram((T) ec);
		dragTracker.setDragMode(this.activeTool);
		dragTracker.setMouseEvent(event);
		// The source is the part under the press and the target is the part passed in.
		dragTracker.setSourcePart(this.targetPart);
		dragTracker.setTargetPart(part);
		dragTracker.setActiveTool(this);
		dragTracker.setViewer(viewer);

		// A right click with menu support goes to the subclass's setup; otherwise the editor
		// receives the tracker as its selection objects.
		if (isRightClick(event)) {
			setupDragTracker((T) ec, dragTracker);
		} else {
			ec.setSelectionObjects(dragTracker);

			/**
			 * Select the diagram edit part containing the target and forward
			 * the mouse up to the active tool.
			 */
			EditPart curPart = targetPart;

			// Walks up from the pressed part to its enclosing diagram edit part; if there is none,
			// the RuntimeException below is thrown.
			while (!(curPart instanceof AbstractDiagramEditPart)
					&& curPart != null) {
				curPart = curPart
						.getParent();
			}
			if (curPart == null)
				throw new RuntimeException(EditorMessages.UniversalTool_4);
			viewer.select(curPart);
			activeTool.mouseUp(event, viewer);
		}
	}
}
