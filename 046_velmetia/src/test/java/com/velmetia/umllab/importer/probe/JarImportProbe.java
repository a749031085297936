package com.velmetia.umllab.importer.probe;

import com.velmetia.obf.importing.ImportProjectOperation;
import com.velmetia.umllab.importer.ProjectImportOperation;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.UmlCommand;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Installed by ProjectImportIT: copy-imports the archive shop.jar that lies beside the workspace,
 * whose .project is at its top level, and tells the project and its model file; then imports it
 * again, overwriting, through the other import operation. Writes its lines, then "done", to
 * probe.txt in the workspace.
 */
public class JarImportProbe implements BundleActivator {

	@Override
	public void start(BundleContext context) throws Exception {
		Path out = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile().toPath().resolve("probe.txt");
		new Thread(() -> probe(out)).start();
	}

	@Override
	public void stop(BundleContext context) {
	}

	private static void run(List<String> lines, String label, UmlCommand.UmlCommandArguments parameters) {
		try {
			OperationExecutor.getInstance().runOperation(parameters, null, null);
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("shop");
			lines.add(label + ": " + project.getName() + ", open " + project.isOpen() + ", model "
					+ project.getFile("model/shop.uml").exists());
		} catch (Throwable t) {
			lines.add(label + " failed: " + t);
			for (Throwable c = t.getCause(); c != null; c = c.getCause())
				lines.add("  cause: " + c);
		}
	}

	private static void probe(Path out) {
		List<String> lines = new ArrayList<>();
		URI jar = URI.create("jar:" + out.getParent().resolveSibling("shop.jar").toUri() + "!/");
		run(lines, "project", new ProjectImportOperation.Parameters(jar, true, false));
		run(lines, "again", new ImportProjectOperation.ImportProjectData(jar, true, true));
		lines.add("done");
		try {
			Files.write(out, lines);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
