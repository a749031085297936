package com.velmetia.obf.wizard.edit;

import com.velmetia.diagrams.classdiagram.api.ClassDiagramAPI;
import com.velmetia.diagrams.layout.LayoutPlugin;
import com.velmetia.obf.preferences.RouterPreferenceKeys;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.eclipse.core.internal.registry.ExtensionRegistry;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ContributorFactoryOSGi;
import org.eclipse.core.runtime.Platform;
import org.eclipse.draw2d.ConnectionLayer;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.editparts.LayerManager;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Installed into the running desktop program by LayoutCommandIT. It sets the Manhattan router in
 * the layout plug-in's preferences and opens a class diagram of shop.uml in the class diagram
 * editor, behind its licence check (ProbeEditor, the refused licence dialog closed as a user
 * would); it notes the router of the editor's connection layer, then sets the shortest path
 * router and notes the router again. It writes what it saw, then "done", to probe.txt in the
 * workspace.
 */
public class RouterProbe implements BundleActivator {

	private final List<String> lines = Collections.synchronizedList(new ArrayList<>());

	private volatile Object editor;

	@Override
	public void start(BundleContext context) {
		Thread thread = new Thread(() -> run(context), "router probe");
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void stop(BundleContext context) {
	}

	private void run(BundleContext context) {
		Display display = PlatformUI.getWorkbench().getDisplay();
		try {
			LayoutPlugin.getInstance().getPreferenceStore().setValue(RouterPreferenceKeys.ROUTER_PREFERENCE, RouterPreferenceKeys.MANHATTAN_ROUTER);
			editor = open(context, display, lines);
			lines.add("editor: " + editor.getClass().getSimpleName() + ", router " + router(display));
			display.syncExec(() -> LayoutPlugin.getInstance().getPreferenceStore().setValue(RouterPreferenceKeys.ROUTER_PREFERENCE,
					RouterPreferenceKeys.SHORTEST_PATH_ROUTER));
			waitFor(() -> false, display, lines);
			lines.add("changed: router " + router(display));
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
	 * Creates the class diagram shop.umlcd of shop.uml in the project "shop" through the class
	 * diagram API and opens it in ProbeEditor, behind its licence check; the licence dialog is
	 * noted in the lines and closed. Called off the display thread; returns the open editor.
	 */
	static ProbeEditor open(BundleContext context, Display display, List<String> lines) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("shop");
		if (!project.exists()) project.create(null);
		project.open(null);
		IFile diagram = project.getFile("shop.umlcd");
		display.syncExec(() -> ClassDiagramAPI.INSTANCE.createClassDiagram(diagram, project.getFile("shop.uml"), false));
		String xml = "<?xml version=\"1.0\"?><plugin><extension point=\"org.eclipse.ui.editors\"><editor id=\"" + EditClassDiagramProbe.EDITOR_ID
				+ "\" name=\"Class Diagram (probe)\" extensions=\"umlcd\" class=\"" + ProbeEditor.class.getName()
				+ "\" contributorClass=\"com.velmetia.editor.actions.EditorActionBarContributor\"/></extension></plugin>";
		ExtensionRegistry registry = (ExtensionRegistry) Platform.getExtensionRegistry();
		registry.addContribution(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), ContributorFactoryOSGi.createContributor(context.getBundle()),
				false, null, null, registry.getTemporaryUserToken());
		waitFor(() -> diagram.getLocation().toFile().exists() && PlatformUI.getWorkbench().getEditorRegistry().findEditor(EditClassDiagramProbe.EDITOR_ID) != null,
				display, lines);
		return open(diagram, display, lines);
	}

	/**
	 * Opens the class diagram in ProbeEditor, behind its licence check; the licence dialog is noted
	 * in the lines and closed. Called off the display thread; returns the open editor.
	 */
	static ProbeEditor open(IFile diagram, Display display, List<String> lines) throws Exception {
		Object[] editor = new Object[1];
		display.asyncExec(() -> {
			try {
				diagram.refreshLocal(IResource.DEPTH_ZERO, null);
				editor[0] = IDE.openEditor(PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage(), diagram, EditClassDiagramProbe.EDITOR_ID);
			} catch (Exception e) {
				editor[0] = e;
			}
		});
		waitFor(() -> editor[0] != null, display, lines);
		if (editor[0] instanceof Exception) throw (Exception) editor[0];
		return (ProbeEditor) editor[0];
	}

	/** The router of the connection layer of the open editor's viewer. */
	private String router(Display display) {
		String[] name = new String[1];
		display.syncExec(() -> {
			LayerManager layers = (LayerManager) ((ProbeEditor) editor).getGraphicalViewer().getEditPartRegistry().get(LayerManager.ID);
			name[0] = ((ConnectionLayer) layers.getLayer(LayerConstants.CONNECTION_LAYER)).getConnectionRouter().getClass().getSimpleName();
		});
		return name[0];
	}

	/** Waits up to 25 seconds for the condition, closing the dialogs (the licence request) meanwhile. */
	static void waitFor(Supplier<Boolean> condition, Display display, List<String> lines) throws InterruptedException {
		for (int i = 0; i < 10 || (i < 50 && !condition.get()); i++) {
			Thread.sleep(500);
			display.asyncExec(() -> {
				Shell window = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
				for (Shell shell : display.getShells())
					if (shell != window && shell.isVisible()) {
						lines.add("dialog: " + (shell.getData() == null ? shell.getText() : shell.getData().getClass().getSimpleName()));
						shell.close();
					}
			});
		}
	}
}
