package com.velmetia.obf.wizard.edit;

import com.velmetia.diagrams.EdgeElement;
import com.velmetia.diagrams.EdgeGeometry;
import com.velmetia.diagrams.editpolicies.LicenseOverlayEditPolicy;
import com.velmetia.diagrams.layout.LayoutPlugin;
import com.velmetia.obf.preferences.RouterPreferenceKeys;
import com.velmetia.obf.request.DropRequest2;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.Function;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.ISources;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.uml2.uml.NamedElement;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Installed into the running desktop program by LayoutCommandIT. It picks the Manhattan router on
 * the router preference page and opens the class diagram of shop.uml in the class diagram editor
 * (RouterProbe.open): the editor asks for a licence that the program doesn't have, and the probe
 * begins behind that check, taking off the diagram's licence overlay, which answers every request
 * with a command that can't run. The model's four classes are dropped on the diagram at one place,
 * with their three associations; the probe runs the layout command through the
 * program's handler service with the editor active, then lays out a class moved onto another one
 * with "layout selection", and switches automatic layout with its toggle command; then it drops
 * three more classes whose generalizations span a layer, lays the diagram out, checks the routes
 * against the classes between and undoes and redoes the layout; under the Manhattan router it drags
 * a segment of a laid-out route, then a corner of one, a corner beside a segment of a few pixels,
 * a corner into its class and then another of that route, a corner beside it on each side, and
 * above and left of a class anchored on its bottom or right edge, with the mouse, each undone and
 * redone by Edit > Undo and Redo; it saves the diagram, undoes the last drag by Edit > Undo and
 * saves it with the workbench's Save command, closes it and opens it again. It writes what it
 * found (and what the program logs meanwhile), then "done", to probe.txt in the workspace.
 */
public class LayoutProbe implements BundleActivator {

	private final List<String> lines = Collections.synchronizedList(new ArrayList<>());

	private Display display;

	private ProbeEditor editor;

	@Override
	public void start(BundleContext context) {
		display = PlatformUI.getWorkbench().getDisplay();
		Thread thread = new Thread(() -> run(context), "layout probe");
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void stop(BundleContext context) {
	}

	private void run(BundleContext context) {
		Platform.addLogListener((status, plugin) -> {
			lines.add("log: " + status);
			if (status.getException() != null)
				for (StackTraceElement e : status.getException().getStackTrace())
					lines.add("  at " + e);
		});
		try {
			display.syncExec(() -> {
				Shell window = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
				for (Shell shell : display.getShells())
					if (shell != window && shell.isVisible())
						shell.close();
				chooseRouter("Manhattan router (orthogonal lines)");
				lines.add("router " + LayoutPlugin.getInstance().getPreferenceStore().getString(RouterPreferenceKeys.ROUTER_PREFERENCE));
			});
			editor = RouterProbe.open(context, display, lines);
			display.syncExec(() -> {
				EditPart diagram = editor.getGraphicalViewer().getContents();
				diagram.removeEditPolicy(LicenseOverlayEditPolicy.KEY);
				// the model's classes dropped on the diagram, as a drag from the model hands them over: all land on the spot
				DropRequest2 drop = new DropRequest2();
				drop.setObjects(new ArrayList<>(editor.getResolvedPackage().getOwnedTypes().subList(0, 4)));
				drop.setLocation(new Point(100, 100));
				editor.stack().execute(diagram.getCommand(drop));
			});
			waitForLayout();
			display.syncExec(() -> {
				lines.add("before: " + state());
				execute("com.velmetia.diagrams.layout.layoutCommand", Map.of(), new StructuredSelection());
			});
			waitForLayout();
			List<Rectangle> laidOut = new ArrayList<>();
			display.syncExec(() -> {
				lines.add("after: " + state());
				for (GraphicalEditPart node : nodes())
					laidOut.add(node.getFigure().getBounds().getCopy());
				// the fourth class is dragged onto the first and laid out alone
				move(3, laidOut.get(0).getTopLeft().getTranslated(10, 10));
				execute("com.velmetia.diagrams.layout.layoutCommand", Map.of("partial", "true"), new StructuredSelection(nodes().get(3)));
			});
			waitForLayout();
			display.syncExec(() -> {
				boolean kept = true;
				for (int i = 0; i < 3; i++)
					kept &= nodes().get(i).getFigure().getBounds().equals(laidOut.get(i));
				lines.add("selection: others kept " + kept + ", " + state());
				lines.add("automatic layout " + LayoutPlugin.isAutoLayoutEnabled(editor));
				execute("com.velmetia.diagrams.layout.toggleEnableLayoutCommand", Map.of(), new StructuredSelection());
				lines.add("automatic layout " + LayoutPlugin.isAutoLayoutEnabled(editor));
			});
			longEdges();
			layoutRoutesDrawn();
			segmentDragged();
			cornerDragged();
			shortEndCornerDragged();
			cornerIntoItsClass();
			cornerDraggedAfterOneIntoItsClass();
			cornerBesideItsClass();
			cornerBesideItsClassAnchoredOnTheFarSide();
			reopened();
			// closed unsaved, so that the program closes without asking
			display.syncExec(() -> editor.getSite().getPage().closeEditor(editor, false));
		} catch (Throwable t) {
			lines.add("failed: " + t);
			for (StackTraceElement e : t.getStackTrace())
				lines.add("  at " + e);
		}
		lines.add("done");
		try {
			Files.write(Paths.get(ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString(), "probe.txt"), lines);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Vessel, Berth and Tanker dropped at the spot, with the generalizations of Ferry and Tanker to
	 * Vessel that span the layer of Berth, and the diagram laid out: no route runs through a class
	 * that is not its end; the layout undone and redone gives back the drawing before and after it.
	 */
	private void longEdges() throws InterruptedException {
		String[] before = new String[1], after = new String[1];
		display.syncExec(() -> {
			DropRequest2 drop = new DropRequest2();
			drop.setObjects(new ArrayList<>(editor.getResolvedPackage().getOwnedTypes().subList(4, 7)));
			drop.setLocation(new Point(100, 100));
			editor.stack().execute(editor.getGraphicalViewer().getContents().getCommand(drop));
		});
		waitForLayout();
		display.syncExec(() -> {
			before[0] = geometry();
			execute("com.velmetia.diagrams.layout.layoutCommand", Map.of(), new StructuredSelection());
		});
		waitForLayout();
		display.syncExec(() -> {
			after[0] = geometry();
			List<String> crossing = new ArrayList<>();
			int routes = 0;
			boolean orthogonal = true;
			EditPart diagram = editor.getGraphicalViewer().getContents();
			for (Object c : editor.getGraphicalViewer().getEditPartRegistry().values())
				if (c instanceof ConnectionEditPart connection && connection.isActive()) {
					routes++;
					PointList points = ((Connection) connection.getFigure()).getPoints();
					for (int p = 1; p < points.size(); p++)
						orthogonal &= points.getPoint(p - 1).x == points.getPoint(p).x || points.getPoint(p - 1).y == points.getPoint(p).y;
					for (Object child : diagram.getChildren()) {
						Rectangle box = ((GraphicalEditPart) child).getFigure().getBounds().getCopy().shrink(1, 1);
						boolean end = false;
						for (EditPart e : new EditPart[] { connection.getSource(), connection.getTarget() })
							for (; e != null; e = e.getParent())
								end |= e == child;
						for (int p = 1; p < points.size() && !end; p++) {
							Point a = points.getPoint(p - 1), b = points.getPoint(p);
							int n = Math.max(1, Math.max(Math.abs(b.x - a.x), Math.abs(b.y - a.y)));
							for (int k = 0; k <= n && !end; k++)
								if (box.contains(a.x + (b.x - a.x) * k / n, a.y + (b.y - a.y) * k / n))
									end = crossing.add(java.util.Arrays.toString(points.toIntArray()) + " through " + box);
						}
					}
				}
			lines.add("long edges: " + routes + " routes orthogonal " + orthogonal + ", crossing " + crossing);
		});
		undoneAndRedone(before[0], after[0], false);
	}

	/**
	 * The last command undone by Edit > Undo gives back the drawing before it (before), redone by
	 * Edit > Redo the drawing after it (after), each after the editor's refresh; undone again when
	 * asked, and refreshed.
	 */
	private void undoneAndRedone(String before, String after, boolean undoAgain) throws InterruptedException {
		display.syncExec(() -> editMenu(ActionFactory.UNDO));
		Thread.sleep(1000);
		display.syncExec(() -> {
			String undone = geometry();
			lines.add("undo exact " + undone.equals(before) + (undone.equals(before) ? "" : " " + before + " / " + undone));
			editMenu(ActionFactory.REDO);
		});
		Thread.sleep(1000);
		display.syncExec(() -> {
			String redone = geometry();
			lines.add("redo exact " + redone.equals(after) + (redone.equals(after) ? "" : " " + after + " / " + redone));
			if (undoAgain)
				editMenu(ActionFactory.UNDO);
		});
		if (undoAgain)
			Thread.sleep(1000);
	}

	/**
	 * The model's last classes dropped at the spot, one's generalization spanning the layer of the
	 * others, and Layout Diagram under the Manhattan router: each connection turns where the route
	 * that the layout gave it turns (its model's bendpoints, placed from its source anchor, between
	 * its anchors) and nowhere else, and runs through no class that is not its end.
	 */
	private void layoutRoutesDrawn() throws InterruptedException {
		display.syncExec(() -> {
			DropRequest2 drop = new DropRequest2();
			drop.setObjects(new ArrayList<>(editor.getResolvedPackage().getOwnedTypes().subList(10, editor.getResolvedPackage().getOwnedTypes().size())));
			drop.setLocation(new Point(100, 100));
			editor.stack().execute(editor.getGraphicalViewer().getContents().getCommand(drop));
		});
		waitForLayout();
		display.syncExec(() -> execute("com.velmetia.diagrams.layout.layoutCommand", Map.of(), new StructuredSelection()));
		waitForLayout();
		display.syncExec(() -> {
			geometry();
			int routes = 0, bent = 0;
			List<String> other = new ArrayList<>(), through = new ArrayList<>();
			for (Object c : editor.getGraphicalViewer().getEditPartRegistry().values())
				if (c instanceof ConnectionEditPart connection && connection.isActive()) {
					Connection figure = (Connection) connection.getFigure();
					Point source = figure.getSourceAnchor().getReferencePoint(), target = figure.getTargetAnchor().getReferencePoint();
					figure.translateToRelative(source);
					figure.translateToRelative(target);
					PointList laidOut = new PointList(), points = figure.getPoints();
					laidOut.addPoint(source);
					for (EdgeGeometry bend : ((EdgeElement) connection.getModel()).getGeometries())
						laidOut.addPoint(source.getTranslated(bend.getSourceX(), bend.getSourceY()));
					laidOut.addPoint(target);
					routes++;
					bent += corners(laidOut).size() > 0 ? 1 : 0;
					if (!java.util.Arrays.equals(corners(points).toIntArray(), corners(laidOut).toIntArray()))
						other.add(java.util.Arrays.toString(points.toIntArray()) + " for " + java.util.Arrays.toString(laidOut.toIntArray()));
					for (Object child : editor.getGraphicalViewer().getContents().getChildren())
						if (child != connection.getSource() && child != connection.getTarget())
							for (int p = 1; p < points.size(); p++)
								if (((GraphicalEditPart) child).getFigure().getBounds().getCopy().shrink(1, 1).intersects(new Rectangle(points.getPoint(p - 1), points.getPoint(p))))
									through.add(java.util.Arrays.toString(points.toIntArray()) + " through " + ((GraphicalEditPart) child).getFigure().getBounds());
				}
			lines.add("layout's routes drawn: " + routes + " routes, " + bent + " bent, other " + other + ", through a class " + through);
		});
	}

	/**
	 * Under the Manhattan router, on the laid-out diagram, the longest segment between two of a
	 * route's model bendpoints is dragged at its middle 20 pixels left or up: the model's new bendpoint
	 * stands where it was dropped, between the segment's; see dragged for the route.
	 */
	private void segmentDragged() throws InterruptedException {
		Object[] drag = new Object[4];
		display.syncExec(() -> {
			Object[] segment = longestSegment();
			Point a = (Point) segment[1], b = (Point) segment[2], from = new Point((a.x + b.x) / 2, (a.y + b.y) / 2);
			Point to = from.getTranslated(a.x == b.x ? -20 : 0, a.y == b.y ? -20 : 0);
			List<Point> expected = bends((ConnectionEditPart) segment[0]);
			expected.add(expected.indexOf(b), to);
			System.arraycopy(new Object[] { segment[0], from, to, expected }, 0, drag, 0, 4);
		});
		dragged("segment dragged", drag);
	}

	/**
	 * Under the Manhattan router, on the laid-out diagram, the second bendpoint of the longest
	 * segment between two of a route's model bendpoints is dragged 15 pixels left and up: that
	 * bendpoint of the model has moved where it was dropped and no other has; see dragged for the
	 * route.
	 */
	private void cornerDragged() throws InterruptedException {
		Object[] drag = new Object[4];
		display.syncExec(() -> {
			Object[] segment = longestSegment();
			Point from = (Point) segment[2];
			System.arraycopy(moved((ConnectionEditPart) segment[0], from, from.getTranslated(-15, -15)), 0, drag, 0, 4);
		});
		dragged("corner dragged", drag);
	}

	/**
	 * Under the Manhattan router, on the laid-out diagram, a model bendpoint followed by a segment
	 * of 1 to 5 pixels, whose creation handle lies on the corner, is dragged 25 pixels away from
	 * that segment's end and 20 aside, off the line between its model neighbours: that bendpoint of
	 * the model has moved where it was dropped, none is added and none deleted; see dragged for the
	 * route.
	 */
	private void shortEndCornerDragged() throws InterruptedException {
		Object[] drag = new Object[4];
		display.syncExec(() -> {
			geometry();
			for (Object c : editor.getGraphicalViewer().getEditPartRegistry().values())
				if (c instanceof ConnectionEditPart connection && connection.isActive()) {
					PointList points = ((Connection) connection.getFigure()).getPoints();
					for (int p = 1; p < points.size() - 1; p++) {
						Point from = points.getPoint(p), next = points.getPoint(p + 1);
						int length = from.getDistanceOrthogonal(next), x = from.x - next.x, y = from.y - next.y;
						if (length > 0 && length < 6 && bends(connection).contains(from) && drag[0] == null) {
							System.arraycopy(moved(connection, from, from.getTranslated((25 * x - 20 * y) / length, (25 * y - 20 * x) / length)), 0, drag, 0, 4);
						}
					}
				}
		});
		dragged("short end's corner dragged", drag);
	}

	/**
	 * Under the Manhattan router, on the laid-out diagram, the first model bendpoint of the route
	 * with the longest segment between two is dropped at the middle of its source's class, where
	 * the router can't turn: that bendpoint of the model stands where it was dropped; see dragged
	 * for the route.
	 */
	private void cornerIntoItsClass() throws InterruptedException {
		firstCornerDropped("corner into its class", Rectangle::getCenter);
	}

	/**
	 * Under the Manhattan router, on the laid-out diagram, the drop of a route's first corner into
	 * its class (cornerIntoItsClass) redone, then the second bendpoint of that route's longest
	 * segment between two of its model bendpoints dragged 15 pixels left and up: that bendpoint of
	 * the model has moved where it was dropped and no other has; see dragged for the route. The drop
	 * into the class is undone again.
	 */
	private void cornerDraggedAfterOneIntoItsClass() throws InterruptedException {
		Object[] segment = new Object[3], drag = new Object[4];
		display.syncExec(() -> {
			System.arraycopy(longestSegment(), 0, segment, 0, 3);
			editor.stack().redo();
		});
		Thread.sleep(1000);
		display.syncExec(() -> {
			geometry();
			System.arraycopy(moved((ConnectionEditPart) segment[0], (Point) segment[2], ((Point) segment[2]).getTranslated(-15, -15)), 0, drag, 0, 4);
		});
		dragged("corner dragged after one into its class", drag);
		display.syncExec(() -> editor.stack().undo());
		Thread.sleep(1000);
	}

	/**
	 * Under the Manhattan router, on the laid-out diagram, the first model bendpoint of the route
	 * with the longest segment between two is dropped 4 pixels left of, right of, above and below
	 * the middle of its source's class, in turn: the route begins on that side of the class and
	 * runs not through it; see dragged for the route.
	 */
	private void cornerBesideItsClass() throws InterruptedException {
		firstCornerDropped("corner left of its class", box -> box.getLeft().getTranslated(-4, 0));
		firstCornerDropped("corner right of its class", box -> box.getRight().getTranslated(4, 0));
		firstCornerDropped("corner above its class", box -> box.getTop().getTranslated(0, -4));
		firstCornerDropped("corner below its class", box -> box.getBottom().getTranslated(0, 4));
	}

	/**
	 * Under the Manhattan router, on the laid-out diagram, the first model bendpoint of the route
	 * with the longest segment between two, among those whose source anchor's reference point the
	 * layout left on its class's bottom edge, is dropped 5 pixels above the middle of the class;
	 * then that of such a route anchored on its class's right edge 4 pixels left of the middle: the
	 * route begins on that side of the class and runs not through it; see dragged for the route.
	 */
	private void cornerBesideItsClassAnchoredOnTheFarSide() throws InterruptedException {
		firstCornerDropped("corner above its class anchored on its bottom", (box, reference) -> reference.y == box.bottom(), box -> box.getTop().getTranslated(0, -5));
		firstCornerDropped("corner left of its class anchored on its right", (box, reference) -> reference.x == box.right(), box -> box.getLeft().getTranslated(-4, 0));
	}

	/** The first model bendpoint of the route with the longest segment between two dragged to the point given for its source's class; see dragged. */
	private void firstCornerDropped(String step, Function<Rectangle, Point> to) throws InterruptedException {
		firstCornerDropped(step, (box, reference) -> true, to);
	}

	/** As above, the route chosen among those whose source anchor's reference point passes the test with its class's box. */
	private void firstCornerDropped(String step, BiPredicate<Rectangle, Point> anchored, Function<Rectangle, Point> to) throws InterruptedException {
		Object[] drag = new Object[4];
		display.syncExec(() -> {
			ConnectionEditPart connection = (ConnectionEditPart) longestSegment(anchored)[0];
			System.arraycopy(moved(connection, bends(connection).get(0), to.apply(sourceBox((Connection) connection.getFigure()))), 0, drag, 0, 4);
		});
		dragged(step, drag);
	}

	/** The bounds of the class at the connection's source, as the connection sees them. */
	private static Rectangle sourceBox(Connection figure) {
		Rectangle box = figure.getSourceAnchor().getOwner().getBounds().getCopy();
		figure.getSourceAnchor().getOwner().translateToAbsolute(box);
		figure.translateToRelative(box);
		return box;
	}

	/**
	 * Under the Manhattan router, the laid-out diagram's last drag redone by Edit > Redo and saved
	 * with the workbench's Save command, then undone by Edit > Undo: the drawing is the one before
	 * the drag, the editor dirty and its part marked so (the title's '*' and Save follow the mark);
	 * the Save command saves it; closed and opened again, each route is drawn with the points it had
	 * before the drag, each class where it was.
	 */
	private void reopened() throws Exception {
		String[] before = new String[1];
		IFile diagram = ((IFileEditorInput) editor.getEditorInput()).getFile();
		display.syncExec(() -> {
			before[0] = geometry();
			editMenu(ActionFactory.REDO);
		});
		Thread.sleep(1000);
		display.syncExec(() -> execute("org.eclipse.ui.file.save", Map.of(), new StructuredSelection()));
		Thread.sleep(1000);
		display.syncExec(() -> {
			lines.add("saved: dirty " + editor.isDirty() + ", marked " + marked());
			editMenu(ActionFactory.UNDO);
		});
		Thread.sleep(1000);
		display.syncExec(() -> {
			lines.add("undone after the save: drawn as before " + geometry().equals(before[0]) + ", dirty " + editor.isDirty() + ", marked " + marked());
			execute("org.eclipse.ui.file.save", Map.of(), new StructuredSelection());
		});
		Thread.sleep(1000);
		display.syncExec(() -> {
			lines.add("saved again: dirty " + editor.isDirty() + ", marked " + marked());
			editor.getSite().getPage().closeEditor(editor, false);
		});
		editor = RouterProbe.open(diagram, display, lines);
		display.syncExec(() -> {
			String after = geometry();
			lines.add("reopened: routes as saved " + after.equals(before[0]) + (after.equals(before[0]) ? "" : " " + before[0] + " / " + after));
		});
	}

	/** Runs the Edit menu's item for the action, as the editor's global action handler. */
	private void editMenu(ActionFactory action) {
		editor.getEditorSite().getActionBars().getGlobalActionHandler(action.getId()).run();
	}

	/** Whether the editor's part is marked dirty, as its title's '*' and the Save command show it. */
	private boolean marked() {
		return editor.getSite().getService(MPart.class).isDirty();
	}

	private static String name(EditPart part) {
		return ((NamedElement) ((com.velmetia.obf.editparts.ClassifierEditPart) part).getUmlElement()).getName();
	}

	/** The drag of the connection's model bendpoint from one point to another, for dragged: that bendpoint moved, the others kept. */
	private Object[] moved(ConnectionEditPart connection, Point from, Point to) {
		List<Point> expected = bends(connection);
		expected.set(expected.indexOf(from), to);
		return new Object[] { connection, from, to, expected };
	}

	/** The connection with the longest segment between two of its model bendpoints, and the segment's start and end. */
	private Object[] longestSegment() {
		return longestSegment((box, reference) -> true);
	}

	/** As above, among the connections whose source anchor's reference point passes the test with the box of its class. */
	private Object[] longestSegment(BiPredicate<Rectangle, Point> anchored) {
		geometry();
		Object[] longest = new Object[3];
		int length = 0;
		for (Object c : editor.getGraphicalViewer().getEditPartRegistry().values())
			if (c instanceof ConnectionEditPart connection && connection.isActive()) {
				Connection figure = (Connection) connection.getFigure();
				PointList points = figure.getPoints();
				Point reference = figure.getSourceAnchor().getReferencePoint();
				figure.translateToRelative(reference);
				if (!anchored.test(sourceBox(figure), reference))
					continue;
				for (int p = 1; p < points.size(); p++)
					if (points.getPoint(p - 1).getDistanceOrthogonal(points.getPoint(p)) > length && bends(connection).contains(points.getPoint(p - 1))
							&& bends(connection).contains(points.getPoint(p))) {
						longest = new Object[] { connection, points.getPoint(p - 1), points.getPoint(p) };
						length = points.getPoint(p - 1).getDistanceOrthogonal(points.getPoint(p));
					}
			}
		return longest;
	}

	/**
	 * The connection (drag[0]) selected and dragged with the mouse through the editor's edit domain
	 * from one point (drag[1]) through the middle to another (drag[2]): its model's bendpoints are
	 * those expected (drag[3]); the route turns at the point dropped, stays orthogonal, begins and
	 * ends on the outlines of its classes and runs through neither; the feedback while dragging is
	 * the route dropped; undo and redo give back the drawing before and after, and the drag is undone
	 * again.
	 */
	private void dragged(String step, Object[] drag) throws InterruptedException {
		String[] before = new String[1], after = new String[1];
		ConnectionEditPart connection = (ConnectionEditPart) drag[0];
		Connection figure = (Connection) connection.getFigure();
		GraphicalViewer viewer = editor.getGraphicalViewer();
		PointList[] feedback = new PointList[1];
		display.syncExec(() -> {
			before[0] = geometry();
			// selected, with its handles laid out on the route
			viewer.select(connection);
			geometry();
			editor.domain().mouseDown(new MouseEvent(event(figure, (Point) drag[1])), viewer);
			editor.domain().mouseDrag(new MouseEvent(event(figure, new Rectangle((Point) drag[1], (Point) drag[2]).getCenter())), viewer);
			editor.domain().mouseDrag(new MouseEvent(event(figure, (Point) drag[2])), viewer);
			geometry();
			feedback[0] = figure.getPoints().getCopy();
			editor.domain().mouseUp(new MouseEvent(event(figure, (Point) drag[2])), viewer);
		});
		// the editor refreshes the diagram after each command on its stack
		Thread.sleep(1000);
		display.syncExec(() -> {
			after[0] = geometry();
			PointList points = figure.getPoints();
			boolean orthogonal = true, ends = true, turns = false;
			List<String> through = new ArrayList<>();
			for (int p = 0; p < corners(points).size(); p++)
				turns |= corners(points).getPoint(p).equals(drag[2]);
			for (int p = 1; p < points.size(); p++)
				orthogonal &= points.getPoint(p - 1).x == points.getPoint(p).x || points.getPoint(p - 1).y == points.getPoint(p).y;
			for (ConnectionAnchor anchor : new ConnectionAnchor[] { figure.getSourceAnchor(), figure.getTargetAnchor() }) {
				Rectangle box = anchor.getOwner().getBounds().getCopy();
				anchor.getOwner().translateToAbsolute(box);
				figure.translateToRelative(box);
				Point end = anchor == figure.getSourceAnchor() ? points.getFirstPoint() : points.getLastPoint();
				ends &= box.getCopy().expand(1, 1).contains(end) && !box.getCopy().shrink(1, 1).contains(end);
				for (int p = 1; p < points.size(); p++)
					if (box.getCopy().shrink(1, 1).intersects(new Rectangle(points.getPoint(p - 1), points.getPoint(p))))
						through.add(java.util.Arrays.toString(points.toIntArray()) + " through " + box);
			}
			lines.add(step + ": bendpoints as dropped " + bends(connection).equals(drag[3]) + ", turns there " + turns
					+ ", orthogonal " + orthogonal + ", ends on its classes " + ends
					+ ", through its classes " + through + ", feedback as dropped "
					+ java.util.Arrays.equals(feedback[0].toIntArray(), points.toIntArray()));
			viewer.deselectAll();
		});
		undoneAndRedone(before[0], after[0], true);
	}

	/** The model bendpoints of the connection, placed from its source anchor's reference point. */
	private static List<Point> bends(ConnectionEditPart connection) {
		Connection figure = (Connection) connection.getFigure();
		Point source = figure.getSourceAnchor().getReferencePoint();
		figure.translateToRelative(source);
		List<Point> bends = new ArrayList<>();
		for (EdgeGeometry bend : ((EdgeElement) connection.getModel()).getGeometries())
			bends.add(source.getTranslated(bend.getSourceX(), bend.getSourceY()));
		return bends;
	}

	/** A press of the first mouse button at the point of the connection's figure, on the diagram's canvas. */
	private Event event(Connection figure, Point point) {
		Point at = point.getCopy();
		figure.translateToAbsolute(at);
		Event event = new Event();
		event.widget = editor.getGraphicalViewer().getControl();
		event.display = display;
		event.x = at.x;
		event.y = at.y;
		event.button = 1;
		event.stateMask = SWT.BUTTON1;
		event.count = 1;
		return event;
	}

	/** The points where the route turns, its ends and the points on a line with their neighbours left out. */
	private static PointList corners(PointList route) {
		PointList points = new PointList(), corners = new PointList();
		for (int p = 0; p < route.size(); p++)
			if (points.size() == 0 || !points.getLastPoint().equals(route.getPoint(p)))
				points.addPoint(route.getPoint(p));
		for (int p = 1; p < points.size() - 1; p++) {
			Point a = points.getPoint(p - 1), b = points.getPoint(p), d = points.getPoint(p + 1);
			if (!(a.x == b.x && b.x == d.x || a.y == b.y && b.y == d.y))
				corners.addPoint(b);
		}
		return corners;
	}

	/** The bounds of the drawn classes and the points of the routes, under their classes' names, in a fixed order. */
	private String geometry() {
		editor.getGraphicalViewer().flush();
		((GraphicalEditPart) editor.getGraphicalViewer().getContents()).getFigure().getUpdateManager().performValidation();
		List<String> geometry = new ArrayList<>();
		for (Object part : editor.getGraphicalViewer().getEditPartRegistry().values())
			if (part instanceof ConnectionEditPart connection && connection.isActive())
				geometry.add(name(connection.getSource()) + "-" + name(connection.getTarget()) + " " + java.util.Arrays.toString(((Connection) connection.getFigure()).getPoints().toIntArray()));
			else if (part instanceof GraphicalEditPart node && node.getParent() == editor.getGraphicalViewer().getContents())
				geometry.add(name(node) + " " + node.getFigure().getBounds());
		Collections.sort(geometry);
		return geometry.toString();
	}

	/** The drawn classes, in the model's order. */
	private List<GraphicalEditPart> nodes() {
		editor.getGraphicalViewer().flush();
		List<GraphicalEditPart> nodes = new ArrayList<>();
		for (Object type : editor.getResolvedPackage().getOwnedTypes().subList(0, 4))
			for (Object child : editor.getGraphicalViewer().getContents().getChildren())
				if (((com.velmetia.obf.editparts.ClassifierEditPart) child).getUmlElement() == type)
					nodes.add((GraphicalEditPart) child);
		return nodes;
	}

	/** The class moved to the place on the editor's stack, by the command its part gives for a drag there. */
	private void move(int i, Point to) {
		GraphicalEditPart node = nodes().get(i);
		ChangeBoundsRequest request = new ChangeBoundsRequest(RequestConstants.REQ_MOVE);
		request.setEditParts(node);
		request.setMoveDelta(to.getTranslated(node.getFigure().getBounds().getTopLeft().getNegated()));
		editor.stack().execute(node.getCommand(request));
	}

	/** Window > Preferences on the router page: the router's button is chosen, and OK. */
	private void chooseRouter(String label) {
		Shell window = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(window, "com.velmetia.diagrams.layout.RouterPreferencePage", null, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		FieldEditorPreferencePage page = (FieldEditorPreferencePage) dialog.getSelectedPage();
		Button radio = find(page.getControl(), label);
		for (Button other : buttons(radio.getParent()))
			other.setSelection(other == radio);
		radio.notifyListeners(SWT.Selection, null);
		page.performOk();
		dialog.close();
	}

	private static Button find(Control control, String label) {
		if (control instanceof Button button && label.equals(button.getText()))
			return button;
		if (control instanceof Composite composite)
			for (Control child : composite.getChildren()) {
				Button found = find(child, label);
				if (found != null)
					return found;
			}
		return null;
	}

	private static List<Button> buttons(Composite parent) {
		List<Button> result = new ArrayList<>();
		for (Control child : parent.getChildren())
			if (child instanceof Button button)
				result.add(button);
		return result;
	}

	/** Runs the command as the workbench runs it for a menu item, with the probe's editor active. */
	private void execute(String commandId, Map<String, String> parameters, ISelection selection) {
		try {
			IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
			ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
			IEvaluationContext context = handlers.createContextSnapshot(false);
			context.addVariable(ISources.ACTIVE_EDITOR_NAME, editor);
			context.addVariable(ISources.ACTIVE_PART_NAME, editor);
			context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, selection);
			handlers.executeCommandInContext(ParameterizedCommand.generateCommand(commands.getCommand(commandId), parameters), null, context);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Waits until the layout job and the model job that applies its command have ended. */
	private static void waitForLayout() throws InterruptedException {
		for (int i = 0; i < 150; i++) {
			Thread.sleep(200);
			boolean running = false;
			for (Job job : Job.getJobManager().find(null))
				running |= job.getName().startsWith("Layout");
			if (!running && i > 5)
				return;
		}
	}

	/** Whether two classes overlap, and whether the associations' routes are orthogonal. */
	private String state() {
		List<Rectangle> bounds = new ArrayList<>();
		boolean orthogonal = true;
		int routes = 0;
		for (GraphicalEditPart part : nodes())
			bounds.add(part.getFigure().getBounds().getCopy());
		for (Object c : editor.getGraphicalViewer().getEditPartRegistry().values())
			if (c instanceof ConnectionEditPart && ((EditPart) c).isActive()) {
				PointList points = ((Connection) ((ConnectionEditPart) c).getFigure()).getPoints();
				routes++;
				for (int p = 1; p < points.size(); p++) {
					Point a = points.getPoint(p - 1), b = points.getPoint(p);
					orthogonal &= a.x == b.x || a.y == b.y;
				}
			}
		boolean overlap = false;
		for (int i = 0; i < bounds.size(); i++)
			for (int j = i + 1; j < bounds.size(); j++)
				overlap |= bounds.get(i).intersects(bounds.get(j));
		return "overlap " + overlap + ", " + routes + " routes orthogonal " + orthogonal + " " + bounds;
	}
}
