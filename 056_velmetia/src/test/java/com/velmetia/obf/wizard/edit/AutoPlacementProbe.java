package com.velmetia.obf.wizard.edit;

import com.velmetia.diagrams.layout.LayoutPlugin;
import com.velmetia.obf.handlers.ToggleLayoutHandler;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.palette.PaletteContainer;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gef.requests.CreationFactory;
import org.eclipse.gef.tools.CreationTool;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISources;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Installed into the running desktop program by AutoPlacementIT. Behind the class diagram
 * editor's licence check (RouterProbe.open), it creates two classes with the class tool's command,
 * switches automatic layout off and on again with its toggle command as the editor's menu does,
 * then creates a third class with the class tool's command and notes where the new node stands,
 * whether any nodes overlap and whether the first two kept their bounds, then closes the editor
 * unsaved. It writes what it saw, then "done", to probe.txt in the workspace.
 */
public class AutoPlacementProbe implements BundleActivator {

	private final List<String> lines = Collections.synchronizedList(new ArrayList<>());

	private ProbeEditor editor;

	@Override
	public void start(BundleContext context) {
		Thread thread = new Thread(() -> run(context), "placement probe");
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void stop(BundleContext context) {
	}

	private void run(BundleContext context) {
		Display display = PlatformUI.getWorkbench().getDisplay();
		try {
			editor = RouterProbe.open(context, display, lines);
			display.syncExec(() -> {
				create(new Point(40, 40));
				create(new Point(300, 40));
				lines.add("automatic layout " + LayoutPlugin.isAutoLayoutEnabled(editor));
				toggle();
				lines.add("automatic layout " + LayoutPlugin.isAutoLayoutEnabled(editor));
				toggle();
				lines.add("automatic layout " + LayoutPlugin.isAutoLayoutEnabled(editor));
			});
			Thread.sleep(1000);
			List<Rectangle> before = new ArrayList<>();
			display.syncExec(() -> {
				for (GraphicalEditPart part : nodes())
					before.add(part.getFigure().getBounds().getCopy());
				create(new Point(160, 200));
			});
			// the editor refreshes the diagram after the command on the display's queue
			Thread.sleep(1000);
			display.syncExec(() -> {
				List<GraphicalEditPart> nodes = nodes();
				List<Rectangle> after = new ArrayList<>();
				for (GraphicalEditPart part : nodes)
					after.add(part.getFigure().getBounds().getCopy());
				boolean overlap = false;
				for (int i = 0; i < after.size(); i++)
					for (int j = i + 1; j < after.size(); j++)
						overlap |= after.get(i).intersects(after.get(j));
				Rectangle placed = after.get(after.size() - 1);
				lines.add("nodes " + before.size() + " then " + after.size() + ", new at " + placed.x + "," + placed.y + ", overlap " + overlap
						+ ", others kept " + after.subList(0, before.size()).equals(before) + " " + after);
				// closed unsaved, so that the program closes without asking
				editor.getSite().getPage().closeEditor(editor, false);
			});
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
	 * Runs the class tool's command for a click at the location on the editor's stack: the command
	 * that the diagram's layout policy gives behind the licence overlay.
	 */
	private void create(Point location) {
		CreateRequest request = new CreateRequest();
		for (Object container : editor.getEditorSupport().getPalette().getChildren())
			if (container instanceof PaletteContainer)
				for (Object entry : ((PaletteContainer) container).getChildren())
					if (entry instanceof ToolEntry && "Class".equals(((ToolEntry) entry).getLabel()))
						request.setFactory((CreationFactory) ((ToolEntry) entry).getToolProperty(CreationTool.PROPERTY_CREATION_FACTORY));
		request.setLocation(location);
		EditPart diagram = editor.getGraphicalViewer().getContents();
		editor.stack().execute(diagram.getEditPolicy(EditPolicy.LAYOUT_ROLE).getCommand(request));
		editor.getGraphicalViewer().flush();
	}

	/** The toggle command run through the program's handler service with the editor active. */
	private void toggle() {
		try {
			IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
			IEvaluationContext context = handlers.createContextSnapshot(false);
			context.addVariable(ISources.ACTIVE_EDITOR_NAME, editor);
			context.addVariable(ISources.ACTIVE_PART_NAME, editor);
			ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
			handlers.executeCommandInContext(new ParameterizedCommand(commands.getCommand(ToggleLayoutHandler.TOGGLE_COMMAND_ID), null), null, context);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private List<GraphicalEditPart> nodes() {
		editor.getGraphicalViewer().flush();
		List<GraphicalEditPart> nodes = new ArrayList<>();
		for (Object child : editor.getGraphicalViewer().getContents().getChildren())
			nodes.add((GraphicalEditPart) child);
		return nodes;
	}
}
